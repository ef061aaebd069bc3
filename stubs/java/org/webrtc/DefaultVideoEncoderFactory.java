// Stand-in for WebRTC (org.webrtc.DefaultVideoEncoderFactory); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** Video encoders. The stand-in's codecs are fixed (opus, VP8), so nothing is read from it. */
public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
