package com.google.glass.bluetooth.headset;

import android.media.AudioManager;

/**
 * Class for managing the volume received from the phone. The volume is exchanged with the phone
 * on a Bluetooth scale from 0-15, while the local voice call stream uses some other scale, so this
 * class handles the scaling.
 */
class VolumeControl {

  /**
   * The maximum volume sent by the Bluetooth headset profile
   */
  private static final double MAX_BLUETOOTH_VOLUME = 15.0;
  private final AudioManager audioManager;
  /**
   * Read once, at construction.
   */
  private final int maxStreamVolume;

  public VolumeControl(AudioManager audioManager) {
    this.audioManager = audioManager;
    maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
  }

  /**
   * Maps the stream volume to 0-15; for example, 3 of a maximum of 5 gives round(15*3/5) = 9. A
   * zero maximum would divide by zero, so 0 is returned.
   */
  public int getVolume() {
    if (maxStreamVolume == 0) {
      return 0;
    }

    int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    return (int) Math.round(MAX_BLUETOOTH_VOLUME * volume / maxStreamVolume);
  }

  public void setVolume(int volume) {
    // Inverse of getVolume().

    // Don't allow volume values outside of the Bluetooth range
    if (volume < 0) {
      volume = 0;
    } else if (volume > MAX_BLUETOOTH_VOLUME) {
      volume = (int) MAX_BLUETOOTH_VOLUME;
    }

    // Scale from the Bluetooth volume range to the stream's volume range
    volume = (int) Math.round(maxStreamVolume * volume / MAX_BLUETOOTH_VOLUME);

    // FLAG_PLAY_SOUND plays a feedback tone at the new level.
    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
        volume,
        AudioManager.FLAG_PLAY_SOUND);
  }

  /**
   * We return the max possible value of the microphone, since there is no way to modify it locally
   * (bluetooth does not support it). TODO: This should be plumbed to the audio recorder to
   * attenuate the level or set the precision. This will likely happen as part of audio processing
   * rather than in this class.
   */
  public int getMicrophoneVolume() {
    return (int) MAX_BLUETOOTH_VOLUME;
  }
}
