// Stand-in for the Glass platform's SoundManager, written from its callers: it plays a
// distinct system tone for each sound.
package com.google.glass.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/** Plays the user interface sounds. */
public class SoundManager {

  /** The sounds that can be played. */
  public enum SoundId {
    SUCCESS(ToneGenerator.TONE_PROP_ACK),
    ERROR(ToneGenerator.TONE_PROP_NACK);

    /** The ToneGenerator tone played for this sound. */
    public final int tone;

    SoundId(int tone) {
      this.tone = tone;
    }
  }

  private ToneGenerator toneGenerator;

  public SoundManager(Context context) {}

  /** Plays the tone of {@code soundId} once on the system stream. */
  public synchronized void playSound(SoundId soundId) {
    if (toneGenerator == null) {
      toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
    }
    toneGenerator.startTone(soundId.tone);
  }
}
