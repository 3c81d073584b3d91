/*
 * Holds one int constant, styleId, assigned once in a static initializer.
 */
package com.jalvivio.audio_player_plugin;

public final class StyleIds {
  public static final int styleId;

  static {
    styleId = 2131820544;
  }
}
