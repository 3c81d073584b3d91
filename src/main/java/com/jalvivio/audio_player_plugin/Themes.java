/*
 * Holds a single int resource id, readable as Themes.castDialog.
 */
package com.jalvivio.audio_player_plugin;

public final class Themes {
  public static final int castDialog;

  static {
    // Set in a static block, so callers don't inline it.
    castDialog = 2131886080;
  }
}
