// Stand-in for WebRTC (org.webrtc.DefaultVideoDecoderFactory); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** Video decoders. The stand-in's codecs are fixed (opus, VP8), so nothing is read from it. */
public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
