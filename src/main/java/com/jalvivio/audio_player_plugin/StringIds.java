/*
 * Holds one int constant, manage_audio, assigned once in a static initializer.
 */
package com.jalvivio.audio_player_plugin;

public final class StringIds {
  public static final int manage_audio;

  static {
    manage_audio = 2131951941;
  }
}
