/*
 * Holds the set of local video streams to send, as a native object built from the streams' native
 * handles. The public constructor rejects empty or null input, copies each stream's handle into a
 * long array and passes it to native code. getLocalVideoStreams reverses this, turning each
 * returned handle back into a LocalVideoStream wrapper through ProjectedObjectCache and returning
 * a read-only list.
 */
package com.azure.android.communication.calling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Video options holding the local video streams.
 */
public final class VideoOptions {
    long handle;

    VideoOptions(long handle, boolean fromInteropAPI) {
        this.handle = handle;
        if (!fromInteropAPI) {
            NativeLibrary.sam_video_options_addref(this.handle);
        }
        ProjectedObjectCache.add(this, this.handle);
    }

    long getHandle() {
        return this.handle;
    }

    /**
     * Native constructor for list of local video streams.
     */
    public VideoOptions(LocalVideoStream[] localVideoStreams) {
        // A null array, a zero-length array or a null first element throws
        // CallingCommunicationException before any native call, so no native object is created.
        if (localVideoStreams == null || localVideoStreams.length == 0 || localVideoStreams[0] == null) {
            throw new CallingCommunicationException(CallingCommunicationErrors.INVALID_LOCAL_VIDEO_STREAM_FOR_VIDEO_OPTIONS);
        }

        // Native code takes raw handles, so the streams are copied in order into a parallel array;
        // three streams give a three-element handle array and a count of 3.
        long[] localVideoStreamHandles = new long[localVideoStreams.length];
        for (int localVideoStreamsIndex = 0; localVideoStreamsIndex < localVideoStreams.length; ++localVideoStreamsIndex) {
            localVideoStreamHandles[localVideoStreamsIndex] = localVideoStreams[localVideoStreamsIndex].handle;
        }
        Out<Long> out_handle = new Out<Long>();

        status nativeAPIStatus = NativeLibrary.sam_video_options_create_local_video_streams(localVideoStreamHandles, localVideoStreams.length, out_handle);
        this.handle = out_handle.value;
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        ProjectedObjectCache.add(this, this.handle);
    }

    /**
     * Native destructor
     */
    @Override
    protected void finalize() {
        // Releases this wrapper's native reference and then clears the handle.
        status nativeAPIStatus = NativeLibrary.sam_video_options_release(this.handle);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        this.handle = 0;
    }

    /**
     * Gets the local video streams.
     *
     * @return the local video streams.
     */
    public List<LocalVideoStream> getLocalVideoStreams() {
        Out<long[]> out_value = new Out<long[]>();
        Out<Integer> out_size = new Out<Integer>();
        status nativeAPIStatus = NativeLibrary.sam_video_options_get_local_video_streams(this.handle, out_value, out_size);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        ArrayList<LocalVideoStream> managedList = new ArrayList<LocalVideoStream>();
        // Iterates over the returned array's length, resolving each handle to its wrapper through
        // the cache.
        for (int i = 0; i < out_value.value.length; i++) {
            long element = out_value.value[i];
            managedList.add(ProjectedObjectCache.<LocalVideoStream>getOrCreate(element, ModelClass.LocalVideoStream, LocalVideoStream.class, true));
        }
        // The list is read-only; adding or removing elements throws UnsupportedOperationException.
        return Collections.unmodifiableList(managedList);
    }
}
