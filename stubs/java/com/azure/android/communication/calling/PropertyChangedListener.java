/*
 * Stand-in for the calling SDK's property-changed listener (the SDK is not served here).
 */
package com.azure.android.communication.calling;

public interface PropertyChangedListener {
    void onPropertyChanged(PropertyChangedEvent event);
}
