/*
 * Wraps a native software video frame. Its format is read synchronously. sendFrame hands one, two
 * or three ByteBuffer planes plus a timestamp to native code on a background thread, and completes
 * a future with the resulting FrameConfirmation.
 */
package com.azure.android.communication.calling;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.concurrent.CompletableFuture;
import java9.util.function.Supplier;

public final class SoftwareBasedVideoFrame extends MediaFrameSender {
	SoftwareBasedVideoFrame(long nativeHandle, boolean released) {
		super(nativeHandle, released);
	}
	@Override
	long getHandle() {
		return this.handle;
	}
	public VideoFormat getVideoFormat() {
		Out<Long> value = new Out<Long>();
		NativeLibraryHelpers.checkStatus(this.handle, NativeLibrary.sam_software_based_video_frame_get_video_format(this.handle, value));
		// Zero from native code means no format and yields null.
		return (value.value != 0) ? ProjectedObjectCache.getOrCreate(value.value, ModelClass.VideoFormat, VideoFormat.class, true) : null;
	}
	/**
	 * One cached thread pool shared by every frame instance; threads are created on demand and
	 * reused, so concurrent sends run in parallel rather than queueing.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	public CompletableFuture<FrameConfirmation> sendFrame(ByteBuffer plane1, int timestamp) {
		// The handle is copied before the task is queued, so the background call uses the handle
		// as it was when sendFrame was called.
		final long nativeHandle = this.handle;
		return CompletableFuture.supplyAsync(new Supplier<FrameConfirmation>() {
				@Override
				public FrameConfirmation get() {
					Out<Long> value = new Out<Long>();
					// Runs on a pool thread; if the status check throws, the returned future
					// completes exceptionally instead of throwing to the caller.
					NativeLibraryHelpers.checkStatus(nativeHandle, NativeLibrary.sam_software_based_video_frame_send_frame_memory_buffer_android_plane1_int32_timestamp(nativeHandle, plane1, timestamp, value));
					// The confirmation handle is wrapped with true as the final flag, the same as
					// the getters.
					return ProjectedObjectCache.getOrCreate(value.value, ModelClass.FrameConfirmation, FrameConfirmation.class, true);
				}
			},
			executor);
	}
	/**
	 * Same flow with two planes; the buffers go to native code as given, with no size or null
	 * checks here.
	 */
	public CompletableFuture<FrameConfirmation> sendFrame(ByteBuffer plane1, ByteBuffer plane2, int timestamp) {
		final long nativeHandle = this.handle;
		return CompletableFuture.supplyAsync(new Supplier<FrameConfirmation>() {
				@Override
				public FrameConfirmation get() {
					Out<Long> value = new Out<Long>();
					NativeLibraryHelpers.checkStatus(nativeHandle, NativeLibrary.sam_software_based_video_frame_send_frame_memory_buffer_android_plane1_memory_buffer_android_plane2_int32_timestamp(nativeHandle, plane1, plane2, timestamp, value));
					return ProjectedObjectCache.getOrCreate(value.value, ModelClass.FrameConfirmation, FrameConfirmation.class, true);
				}
			},
			executor);
	}
	/**
	 * Three-plane form of the same flow, again returning at once with the future while the pool
	 * thread does the native send.
	 */
	public CompletableFuture<FrameConfirmation> sendFrame(ByteBuffer plane1, ByteBuffer plane2, ByteBuffer plane3, int timestamp) {
		final long nativeHandle = this.handle;
		return CompletableFuture.supplyAsync(new Supplier<FrameConfirmation>() {
				@Override
				public FrameConfirmation get() {
					Out<Long> value = new Out<Long>();
					NativeLibraryHelpers.checkStatus(nativeHandle, NativeLibrary.sam_software_based_video_frame_send_frame_memory_buffer_android_plane1_memory_buffer_android_plane2_memory_buffer_android_plane3_int32_timestamp(nativeHandle, plane1, plane2, plane3, timestamp, value));
					return ProjectedObjectCache.getOrCreate(value.value, ModelClass.FrameConfirmation, FrameConfirmation.class, true);
				}
			},
			executor);
	}
}
