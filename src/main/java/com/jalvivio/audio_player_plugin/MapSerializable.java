/*
 * Declares toMap, which ValueConverter.toMapList calls on each entry it converts.
 */
package com.jalvivio.audio_player_plugin;

import java.util.Map;

public interface MapSerializable {
    Map<String,Object> toMap();
}
