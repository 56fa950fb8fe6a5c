/*
 * Stand-in for the calling SDK's feature factory (the SDK is not served here): wraps a call
 * feature handle in the class of the feature the engine holds under it.
 */
package com.azure.android.communication.calling;

final class Factories {
    private Factories() {
    }

    static CallFeature CallFeatureFactory(long handle, boolean released) {
        return ProjectedObjectCache.getOrCreate(handle, NativeLibrary.kind(handle), CallFeature.class, released);
    }
}
