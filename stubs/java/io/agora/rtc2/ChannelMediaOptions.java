// Stand-in for the Agora RTC SDK (io.agora.rtc2.ChannelMediaOptions); the real SDK loads native
// libraries that do not exist on this JVM.
package io.agora.rtc2;

/**
 * Channel media options. A null field means "leave as it is", so an update that sets one field
 * changes only that one.
 */
public class ChannelMediaOptions {
    public Integer channelProfile;
    public Integer clientRoleType;
    public Boolean publishMicrophoneTrack;
    public Boolean publishCameraTrack;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
}
