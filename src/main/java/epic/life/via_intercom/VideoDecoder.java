/*
 * Decodes a video stream onto a Surface with MediaCodec, fed one sample at a time by a
 * DecoderListener. Callers set the surface and media format, call initDecoder to create and
 * configure the codec, then startDecoder, which starts the codec and runs the decode loop on a new
 * thread. Each pass fills one input buffer from the listener and renders one output buffer, until
 * isDecoding is cleared or the listener returns -1. Shutdown stops and releases the codec, blanks
 * the surface through EGL, and notifies the listener and the plugin.
 */
package epic.life.via_intercom;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder implements Runnable {
    private static final String TAG = "VideoDecoder";
    private static final boolean DEBUG = false;

    /**
     * Dequeue timeout in microseconds, so each wait lasts at most 10 ms and the loop rechecks
     * isDecoding at least that often.
     */
    private static final long TIMEOUT = 10000;

    private Surface mSurface;
    private MediaCodec mMediaDecoder;
    private MediaFormat mMediaFormat;
    private ByteBuffer[] mInputBuffers;
    private ByteBuffer[] mOutputBuffers;
    private int inCount = 0;
    private int outCount = 0;
    private boolean isFirstFrame = true;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    /**
     * Cleared from another thread by stopDecoder; volatile, so the loop sees the change on its
     * next check.
     */
    public volatile boolean isDecoding = false;
    /**
     * The thread that startDecoder started last.
     */
    private volatile Thread mDecodeThread = null;

    private DecoderListener mDecoderListener;

    public VideoDecoder(DecoderListener decoderListener){
        mDecoderListener = decoderListener;
    }

    @Override
    public void run() {
        boolean stopped = false;
        try {
            while (isDecoding){
                // 1. Queue Buffer Pool
                int inIndex = mMediaDecoder.dequeueInputBuffer(TIMEOUT);
                if(inIndex >= 0){
                    ByteBuffer byteBuffer = mMediaDecoder.getInputBuffer(inIndex);
                    // The listener writes one sample into the codec buffer and returns its
                    // presentation time, with -1 meaning no more data. The sample length is read
                    // from the buffer's position afterwards, so the listener must leave position
                    // at the end of what it wrote.
                    long presentationTime = mDecoderListener.onQueueBuffer(byteBuffer);
                    // A stop may have been requested while the listener was filling the buffer, in
                    // which case the buffer is not queued.
                    if(!isDecoding) {
                        break;
                    }
                    if (presentationTime == -1){
                        Log.d(TAG,"#2 Queue Buffer, BUFFER_FLAG_END_OF_STREAM");
                        break;  // break to stop.
                    }
                    int sampleSize = byteBuffer.position();
                    // Offset 0 and flags 0. For example, a 1500-byte write leaves position at
                    // 1500, so 1500 bytes are queued.
                    mMediaDecoder.queueInputBuffer(inIndex, 0, sampleSize, presentationTime,0);
                }

                // 3. Dequeue Buffer Pool and Render to Surface
                if(isDecoding){
                    // Output is drained even when no input buffer was free, so the codec can keep
                    // making progress.
                    processDequeueBuffer();
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d(TAG,"#4 Output Buffer, BUFFER_FLAG_END_OF_STREAM, Break to Stop ...");
                    }
                }
            }
            // Reached only when the loop exits without an exception: by stopDecoder, by the -1
            // presentation time, or by the stop check after filling.
            stop();
            stopped = true;
        }catch (IllegalStateException e){
            Log.e(TAG,"Decoder throws IllegalStateException.");
        }catch (NullPointerException e) {
            Log.e(TAG,"Decoder throws NullPointerException");
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // The finally block runs on every exit; the listener receives onError(-1) only when
            // the decoder did not stop through stop().
            Log.e(TAG,"Decode error, Stop decoder! isDecoding: "+isDecoding);
            isDecoding = false;
            if(mMediaDecoder != null) {
                mMediaDecoder.release();
            }
            if (!stopped)
                mDecoderListener.onError(-1);
        }
    }

    /**
     * Builds a temporary EGL display, RGBA8888 ES2 config, context and window surface on the given
     * Surface. It clears to opaque black and swaps once, so the last decoded frame does not stay
     * on screen, then tears everything down. It is called only after the codec is released, so the
     * Surface is free for EGL.
     */
    private void clearSurface(Surface surface){
        EGLDisplay mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // EGL版本
        int[] version = new int[2];
        // 初始化EGL
        EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1);
        int[] feature = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE, 0,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        // 确定配置规格
        EGL14.eglChooseConfig(mEGLDisplay, feature,
                0,configs, 0, 1,new int[1],0);
        EGLConfig mEGLConfig = configs[0];

        // 创建EGL上下文
        EGLContext mEGLContext = EGL14.eglCreateContext(
                mEGLDisplay,  // 显示屏
                mEGLConfig, // 上下文配置
                EGL14.EGL_NO_CONTEXT,  // 共享上下文，EGL_NO_CONTEXT表示不共享
                new int[]{
                        // EGL14.EGL_CONTEXT_CLIENT_VERSION值决定了返回值是ES1.1或ES2.0等
                        EGL14.EGL_CONTEXT_CLIENT_VERSION,
                        2,
                        EGL14.EGL_NONE
                },
                0
        );

        EGLSurface mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig,surface,new int[]{EGL14.EGL_NONE},0);

        // Binds the context to this thread so the GLES20 calls below draw to the window surface.
        EGL14.eglMakeCurrent(mEGLDisplay,mEGLSurface,mEGLSurface,mEGLContext);

        GLES20.glClearColor(0, 0, 0, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        EGL14.eglSwapBuffers(mEGLDisplay,mEGLSurface);

        EGL14.eglDestroySurface(mEGLDisplay,mEGLSurface);
        // Unbinding the context before destroying it lets EGL free it right away instead of
        // deferring until it is no longer current.
        EGL14.eglMakeCurrent(mEGLDisplay,EGL14.EGL_NO_SURFACE,EGL14.EGL_NO_SURFACE,EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext(mEGLDisplay,mEGLContext);
        EGL14.eglTerminate(mEGLDisplay);
    }

    /**
     * Runs on the decode thread after the loop ends. Because mMediaFormat is cleared here,
     * setMediaFormat must be called again before the next initDecoder.
     */
    private void stop(){
        Log.w(TAG, "# Stop VideoDecoder, isDecoding: "+isDecoding+", "+mMediaDecoder);
        if(mMediaDecoder != null){
            mMediaDecoder.stop();
            mMediaDecoder.release();
            clearSurface(mSurface);
        }
        mMediaDecoder = null;
        mDecoderListener.onStop();
        isDecoding = false;
        mMediaFormat = null;
        ViaIntercomPlugin.sendMessage("monitor_stop");
    }

    /**
     * Waits up to TIMEOUT for one output event. A non-negative index is a decoded frame, released
     * with render=true so it is drawn to the Surface given in initDecoder. Negative values are
     * status codes.
     */
    private void processDequeueBuffer(){
        int outIndex = mMediaDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT);
        switch (outIndex){
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                MediaFormat newFormat = mMediaDecoder.getOutputFormat();
                Log.d(TAG, "#3 Output Buffer, >>>>>> New format " + newFormat);
                mDecoderListener.onFormatChanged();
                break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d(TAG, "#3 Output Buffer, INFO_OUTPUT_BUFFERS_CHANGED");
                mOutputBuffers = mMediaDecoder.getOutputBuffers();
                break;
            default:
                mMediaDecoder.releaseOutputBuffer(outIndex, true);
                break;
        }
    }

    public void setSurface(Surface surface){
        mSurface = surface;
    }

    /**
     * After stopDecoder the decode thread still releases the codec and clears the format when it
     * ends, so a restart waits for it first.
     */
    public void setMediaFormat(MediaFormat mediaFormat){
        if (!isDecoding)
            joinDecoder();
        mMediaFormat = mediaFormat;
    }
    public MediaFormat getMediaFormat(){
        return mMediaFormat;
    }

    /**
     * Returns false without creating a codec if decoding is already running, no surface is set, or
     * the MIME type is not video. The format must be set first, because its MIME type is read
     * before any check.
     */
    public boolean initDecoder() throws IOException {
        if(isDecoding){
            return false;
        }

        String mime = mMediaFormat.getString(MediaFormat.KEY_MIME);

        Log.d(TAG,"# initDecoder, mMediaFormat = "+mMediaFormat);
        if(mSurface == null) {
            Log.e(TAG,"mSurface is null. Init video decoder failed. ");
            return false;
        }
        if(mime.startsWith("video/")) {
            mMediaDecoder = MediaCodec.createDecoderByType(mime);
            mMediaDecoder.configure(mMediaFormat, mSurface, null, 0);
        }else {
            return false;
        }
        return true;
    }

    /**
     * Requires a successful initDecoder. isDecoding is set before the thread starts so the loop
     * condition holds on entry; a failed codec start returns false and leaves it false.
     */
    public boolean startDecoder(){
        if(isDecoding){
            return false;
        }

        if(null == mMediaDecoder){
            return false;
        }

        try {
            mMediaDecoder.start();
        }catch (Exception e){
            isDecoding = false;
            return false;
        }

        isDecoding = true;
        mDecodeThread = new Thread(this);
        mDecodeThread.start();

        return true;
    }

    /**
     * Only signals the loop. The codec is stopped and released later on the decode thread, after
     * the current dequeue wait or the listener's onQueueBuffer call returns.
     */
    public void stopDecoder(){
        Log.w(TAG,"# Stop VideoDecoder, only set isDecoding = false");
        isDecoding = false;
    }

    /**
     * Called after stopDecoder: waits until the decode thread has ended; returns at once when none
     * was started.
     */
    public void joinDecoder(){
        Thread thread = mDecodeThread;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


}
