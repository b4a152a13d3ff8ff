/*
 * STAND-IN for the unserved sound-wave Wi-Fi setup library "voice.encoder" (VoicePlayerListener).
 * Only the callbacks the app's LinkWiFiConfigApi implements.
 */
package voice.encoder;

/**
 * Told when a {@link VoicePlayer} starts sending a message and when it has sent it completely
 * (all its repeats and the pause after them). Both calls come from the player's own thread. A
 * play cut short by {@link VoicePlayer#stop()} reports no end.
 */
public interface VoicePlayerListener {
    void onPlayStart(VoicePlayer player);

    void onPlayEnd(VoicePlayer player);
}
