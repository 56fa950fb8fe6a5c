/*
 * Stand-in for the io.flutter embedding's TextureRegistry (the embedding is not served here): hands
 * out textures, each a real SurfaceTexture with an id.
 */
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}
