package com.jalvivio.audio_player_plugin;

public final class StyleIds {
  public static final int audioPlayerStyle;

  static {
    // Set in a static block, so callers don't inline it.
    audioPlayerStyle = 2131820544;
  }
}
