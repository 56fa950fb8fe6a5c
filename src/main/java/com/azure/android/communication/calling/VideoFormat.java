/*
 * Describes a video stream format: width, height, pixel format, media frame kind, frame rate and
 * three per-plane row strides, all stored in a native object reached through a handle. Every
 * getter and setter forwards to one NativeLibrary function and checks the returned status. Setters
 * return this so values can be chained, as in new VideoFormat().setWidth(1280).setHeight(720).
 * Both constructors register the wrapper in ProjectedObjectCache under its handle, and finalize
 * releases the native reference, so the handle is the only value kept in a Java field.
 */
package com.azure.android.communication.calling;

/**
 * Video format description.
 */
public final class VideoFormat {
    /**
     * Handle used for all NativeLibrary calls; it is set to 0 once finalize has released the
     * native object.
     */
    long handle;

    /**
     * Wraps a handle that already exists. A handle not obtained through the interop API gets an
     * extra native reference so that the release in finalize is balanced.
     */
    VideoFormat(long handle, boolean fromInteropAPI) {
        this.handle = handle;
        if (!fromInteropAPI) {
            NativeLibrary.sam_video_format_addref(this.handle);
        }
        ProjectedObjectCache.add(this, this.handle);
    }

    long getHandle() {
        return this.handle;
    }

    /**
     * Native constructor.
     */
    public VideoFormat() {
        // Creates a native format. The handle is assigned before the status check so the check
        // receives it, and only afterwards is the wrapper added to the cache.
        Out<Long> out_handle = new Out<Long>();
        status nativeAPIStatus = NativeLibrary.sam_video_format_create(out_handle);
        this.handle = out_handle.value;
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        ProjectedObjectCache.add(this, this.handle);
    }

    /**
     * Native destructor
     */
    @Override
    protected void finalize() {
        // Drops this wrapper's native reference; the handle is cleared afterwards.
        status nativeAPIStatus = NativeLibrary.sam_video_format_release(this.handle);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        this.handle = 0;
    }

    /**
     * Gets the width of the video stream.
     *
     * @return the width of the video stream.
     */
    public int getWidth() {
        // Nothing is cached in Java: each call reads the current native value through an Out
        // holder.
        Out<Integer> out_value = new Out<Integer>();
        status nativeAPIStatus = NativeLibrary.sam_video_format_get_width(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }

    /**
     * Sets the width of the video stream.
     *
     * @param property the width of the video stream.
     * @return itself
     */
    public VideoFormat setWidth(int property) {
        // The value goes to native code unchanged; no range check is done on the Java side.
        status nativeAPIStatus = NativeLibrary.sam_video_format_set_width(this.handle, property);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return this;
    }

    /**
     * Gets the height of the video stream.
     *
     * @return the height of the video stream.
     */
    public int getHeight() {
        Out<Integer> out_value = new Out<Integer>();
        status nativeAPIStatus = NativeLibrary.sam_video_format_get_height(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }

    /**
     * Sets the height of the video stream.
     *
     * @param property the height of the video stream.
     * @return itself
     */
    public VideoFormat setHeight(int property) {
        // Height is stored separately from width, so setting one never changes the other on the
        // Java side.
        status nativeAPIStatus = NativeLibrary.sam_video_format_set_height(this.handle, property);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return this;
    }

    /**
     * Gets the format in which the image pixel data is represented.
     *
     * @return the format in which the image pixel data is represented.
     */
    public PixelFormat getPixelFormat() {
        // Enum values cross the native boundary directly, through an Out holder of the enum type.
        Out<PixelFormat> out_value = new Out<PixelFormat>();
        status nativeAPIStatus = NativeLibrary.sam_video_format_get_pixel_format(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }

    /**
     * Sets the format in which the image pixel data is represented.
     *
     * @param property the format in which the image pixel data is represented.
     * @return itself
     */
    public VideoFormat setPixelFormat(PixelFormat property) {
        // The enum value is handed to native code as it is, with the status checked before this is
        // returned for chaining.
        status nativeAPIStatus = NativeLibrary.sam_video_format_set_pixel_format(this.handle, property);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return this;
    }

    /**
     * Gets the media frame kind of this video format.
     *
     * @return the media frame kind of this video format.
     */
    public MediaFrameKind getMediaFrameKind() {
        // Returns the frame kind held by the native object, read fresh on each call like every
        // other getter here.
        Out<MediaFrameKind> out_value = new Out<MediaFrameKind>();
        status nativeAPIStatus = NativeLibrary.sam_video_format_get_media_frame_kind(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }

    /**
     * Sets the media frame kind of this video format.
     *
     * @param property the media frame kind of this video format.
     * @return itself
     */
    public VideoFormat setMediaFrameKind(MediaFrameKind property) {
        status nativeAPIStatus = NativeLibrary.sam_video_format_set_media_frame_kind(this.handle, property);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return this;
    }

    /**
     * Gets the video stream frame rate.
     *
     * @return the video stream frame rate.
     */
    public float getFramesPerSecond() {
        // The frame rate is a float, so fractional rates are stored as they are rather than
        // rounded to whole frames.
        Out<Float> out_value = new Out<Float>();
        status nativeAPIStatus = NativeLibrary.sam_video_format_get_frames_per_second(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }

    /**
     * Sets the video stream frame rate.
     *
     * @param property the video stream frame rate.
     * @return itself
     */
    public VideoFormat setFramesPerSecond(float property) {
        // The value goes to native code unchanged, with no Java-side check for zero or negative
        // rates.
        status nativeAPIStatus = NativeLibrary.sam_video_format_set_frames_per_second(this.handle, property);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return this;
    }

    /**
     * Gets the length in bytes of a single row of pixels in the data buffer, which for some formats is different from width * the pixel stride length.
     *
     * @return the length in bytes of a single row of pixels in the data buffer, which for some formats is different from width * the pixel stride length.
     */
    public int getStride1() {
        // Stride1 describes the first plane. For example, 640 pixels of 4 bytes each give 2560
        // bytes, and stride1 equals that only when rows carry no padding.
        Out<Integer> out_value = new Out<Integer>();
        status nativeAPIStatus = NativeLibrary.sam_video_format_get_stride1(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }

    /**
     * Sets the length in bytes of a single row of pixels in the data buffer, which for some formats is different from width * the pixel stride length.
     *
     * @param property the length in bytes of a single row of pixels in the data buffer, which for some formats is different from width * the pixel stride length.
     * @return itself
     */
    public VideoFormat setStride1(int property) {
        // The stride is passed in bytes, not pixels; a width of 640 at 4 bytes per pixel needs at
        // least 2560.
        status nativeAPIStatus = NativeLibrary.sam_video_format_set_stride1(this.handle, property);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return this;
    }

    /**
     * Gets the length in bytes of a single row of pixels in the data buffer for the second plane.
     *
     * @return the length in bytes of a single row of pixels in the data buffer for the second plane.
     */
    public int getStride2() {
        // Stride2 gives the row length of the second plane, for formats whose pixel data is split
        // into planes.
        Out<Integer> out_value = new Out<Integer>();
        status nativeAPIStatus = NativeLibrary.sam_video_format_get_stride2(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }

    /**
     * Sets the length in bytes of a single row of pixels in the data buffer for the second plane.
     *
     * @param property the length in bytes of a single row of pixels in the data buffer for the second plane.
     * @return itself
     */
    public VideoFormat setStride2(int property) {
        // The value goes to native code unchanged, like the first-plane stride.
        status nativeAPIStatus = NativeLibrary.sam_video_format_set_stride2(this.handle, property);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return this;
    }

    /**
     * Gets the length in bytes of a single row of pixels in the data buffer for the third plane.
     *
     * @return the length in bytes of a single row of pixels in the data buffer for the third plane.
     */
    public int getStride3() {
        // Stride3 is read independently of stride2; each plane's row length has its own native
        // property.
        Out<Integer> out_value = new Out<Integer>();
        status nativeAPIStatus = NativeLibrary.sam_video_format_get_stride3(this.handle, out_value);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return out_value.value;
    }

    /**
     * Sets the length in bytes of a single row of pixels in the data buffer for the third plane.
     *
     * @param property the length in bytes of a single row of pixels in the data buffer for the third plane.
     * @return itself
     */
    public VideoFormat setStride3(int property) {
        // Set separately from stride2, so each plane's row length must be set on its own.
        status nativeAPIStatus = NativeLibrary.sam_video_format_set_stride3(this.handle, property);
        NativeLibraryHelpers.checkStatus(this.handle, nativeAPIStatus);
        return this;
    }
}
