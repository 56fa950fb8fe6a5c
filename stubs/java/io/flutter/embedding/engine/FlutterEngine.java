/*
 * Stand-in for the io.flutter embedding's FlutterEngine (the engine is not served here; no Dart
 * runs). Its Dart executor is the binary messenger the Dart side reaches the channels through;
 * its plug-ins are attached to it and to the activity that hosts it; its renderer hands out
 * textures backed by real SurfaceTextures.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Renderer renderer = new Renderer();
    private final Plugins plugins = new Plugins();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public static class DartExecutor {
        private final BinaryMessenger binaryMessenger = new BinaryMessenger();

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }

    public static class Renderer implements TextureRegistry {
        private long nextId = 0;

        @Override
        public synchronized SurfaceTextureEntry createSurfaceTexture() {
            long id = nextId++;
            SurfaceTexture texture = new SurfaceTexture(false);
            return new SurfaceTextureEntry() {
                @Override
                public SurfaceTexture surfaceTexture() {
                    return texture;
                }

                @Override
                public long id() {
                    return id;
                }

                @Override
                public void release() {
                    texture.release();
                }
            };
        }
    }

    /** The engine's plug-ins: each is attached to the engine when added, and to the activity while one hosts it. */
    public class Plugins {
        private final List<FlutterPlugin> added = new ArrayList<>();
        private ActivityPluginBinding activityBinding;

        public void add(FlutterPlugin plugin) {
            added.add(plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(FlutterEngine.this));
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public void attachToActivity(Activity activity) {
            activityBinding = () -> activity;
            for (FlutterPlugin plugin : added) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
                }
            }
        }

        /** Detaches every plug-in from the activity, then from the engine. */
        public void removeAll() {
            for (FlutterPlugin plugin : added) {
                if (activityBinding != null && plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
                plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(FlutterEngine.this));
            }
            added.clear();
            activityBinding = null;
        }
    }
}
