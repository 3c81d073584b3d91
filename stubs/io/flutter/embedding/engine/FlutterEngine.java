// Stand-in for the Flutter engine: no Dart VM, only the messenger stand-in and the plug-in
// registry that attaches plug-ins to the engine and to the host activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins;

    public FlutterEngine(Context context) {
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor.getBinaryMessenger()));
    }

    /** The plug-in registry. */
    public Plugins getPlugins() {
        return plugins;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public static class DartExecutor {
        private final BinaryMessenger messenger = new BinaryMessenger();

        public BinaryMessenger getBinaryMessenger() {
            return messenger;
        }
    }

    public static class Plugins {
        private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
        private final FlutterPlugin.FlutterPluginBinding binding;
        private ActivityPluginBinding activityBinding;

        Plugins(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        public boolean has(Class<?> pluginClass) {
            return plugins.containsKey(pluginClass);
        }

        public void add(FlutterPlugin plugin) {
            // A second plug-in of the same class replaces the first here without detaching it;
            // Flutter's registry keeps the first and ignores the new one.
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        /** The activity given, or null, is handed to every ActivityAware plug-in. */
        public void attachActivity(Activity activity) {
            activityBinding = activity == null ? null : new ActivityPluginBinding(activity);
            for (FlutterPlugin plugin : plugins.values()) {
                if (plugin instanceof ActivityAware) {
                    if (activityBinding != null) {
                        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
                    } else {
                        ((ActivityAware) plugin).onDetachedFromActivity();
                    }
                }
            }
        }

        /** The engine goes away: every plug-in is detached from it. */
        public void detachAll() {
            for (FlutterPlugin plugin : plugins.values()) {
                plugin.onDetachedFromEngine(binding);
            }
        }
    }
}
