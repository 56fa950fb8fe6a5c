/*
 * Stand-in for the calling SDK's call feature selector (the SDK is not served here): names the
 * feature class that Call.feature returns.
 */
package com.azure.android.communication.calling;

public interface CallFeatureFactory<T extends CallFeature> {
    Class<T> getCallFeatureImpl();
}
