/*
 * Plays a live intercom stream, taking H.264 video and 16 kHz mono PCM audio from the caller, with
 * a fallback that replays a local MP4 file for testing. In stream mode, onRecvData pushes packets
 * into two PacketHandler queues. The video decoder then pulls from its queue through the
 * listener's onQueueBuffer, and an audio play thread feeds the AudioTrack. In local mode, a shared
 * MediaExtractor paces samples by their presentation time. Both listeners share the isPlaying and
 * startMs fields with the player. start must run before onRecvData accepts data, and stop tears
 * down the decoder, queues and audio track.
 */
package epic.life.via_intercom;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class StreamPlayer {

    private static final String TAG = "StreamPlayer";
    private static final boolean DEBUG = false;
    private VideoDecoder mVideoDecoder;
    private AudioTrack mAudioTrack;
    private PacketHandler mVideoPacketHandler;
    private PacketHandler mAudioPacketHandler;
    private String audioFormat;
    /**
     * Decoder for the local file's audio track; it is only created by playLocal, so it is null in
     * stream mode.
     */
    private VideoDecoder localAudioDecoder;
    private MediaExtractor extractor = new MediaExtractor();
    /**
     * Wall-clock time when the first local sample was queued; later samples are held back until
     * their presentation time has passed relative to it.
     */
    private long startMs = 0;
    /**
     * Shared by start, onRecvData and both listeners: it gates incoming packets, and in local mode
     * it tells the first queue call apart from later ones.
     */
    private boolean isPlaying = false;
    /**
     * Set by playLocal and never cleared; it switches both listeners and stop from the packet
     * queues to the extractor.
     */
    private boolean localDebug = false;


    /**
     * The video decoder calls this listener to fill its input buffers and to report stop and
     * format changes.
     */
    private DecoderListener mVideoDecoderListener = new DecoderListener() {

        @Override
        public long onQueueBuffer(ByteBuffer buffer)
        {
            if (buffer == null)
                return -1;

            if (localDebug)
                return queueLocalBuffer(buffer);
            else
                return queueVideoStreamBuffer(buffer);
        }

        // Copies one queued H.264 packet into the decoder buffer. It returns the current
        // wall-clock millis as the sample time, or -1 if the queue gave a negative size or threw.
        private long queueVideoStreamBuffer(ByteBuffer buffer)
        {
            long sampleTime = -1;
            try {
                int bufSize = mVideoPacketHandler.dequeueBufferData(buffer);
                if (bufSize >= 0)
                    sampleTime = System.currentTimeMillis();
            }catch (Exception e)
            {
                e.getStackTrace();
            }

            return sampleTime;
        }

        // Hands the decoder one sample from the extractor and returns that sample's time in
        // microseconds, or -1 when the read gives no data.
        private long queueLocalBuffer(ByteBuffer buffer)
        {
            // On later calls, it waits until the sample handed over last time is due, then
            // advances. For example, a sample at 500000 µs is due 500 ms after startMs, so the
            // loop sleeps in 10 ms steps until then.
            if (isPlaying) {
                Log.d(TAG, "SampleTime: " + extractor.getSampleTime() + ", maxSize: " + mVideoDecoder.getMediaFormat().getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                // Wait until the sample's presentation time is reached
                while ((extractor.getSampleTime()/1000) > (System.currentTimeMillis() - startMs)) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                extractor.advance();
            }else {
                // The first call only sets the time base and reads the current sample without
                // advancing, so the first sample is never skipped.
                startMs = System.currentTimeMillis();
            }

            // A fresh heap buffer is sized to the track's max input size, so that array() can copy
            // the sample into the decoder's buffer.
            ByteBuffer inputBuffer = ByteBuffer.allocate(mVideoDecoder.getMediaFormat().getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            int sampleSize = extractor.readSampleData(inputBuffer, 0);
            Log.d(TAG, "readSampleData, size: " + sampleSize + ", sampleTime: " + extractor.getSampleTime());


            // A size of 0 or -1 (end of stream) queues nothing and reports -1.
            if (sampleSize > 0) {
                ((Buffer) buffer).clear();
                buffer.put(inputBuffer.array(),0,sampleSize);
                isPlaying = true;
                return extractor.getSampleTime();
            }
            return -1;
        }

        @Override
        public void onError(int errorType)
        {

        }


        // When the decoder stops, the player's resources are released: the extractor in local
        // mode, and the packet queues and audio track in every mode.
        @Override
        public void onStop()
        {
            if (localDebug)
                extractor.release();

            stopPacketHandler();
            if (mAudioTrack != null) {
                mAudioTrack.release();
                mAudioTrack = null;
            }
            isPlaying = false;
        }

        @Override
        public void onFormatChanged()
        {
            Log.d(TAG, "Video onFormatChanged.");
        }
    };


    /**
     * Listener for localAudioDecoder. Its local path shares the extractor, startMs and isPlaying
     * with the video listener.
     */
    private DecoderListener mAudioDecoderListener = new DecoderListener() {
        @Override
        public long onQueueBuffer(ByteBuffer buffer)
        {
            if (buffer == null)
                return -1;

            if (localDebug)
                return queueLocalBuffer(buffer);
            else
                return queueAudioStreamBuffer(buffer);
        }

        private long queueLocalBuffer(ByteBuffer buffer)
        {
            if (isPlaying) {
                // Wait until the sample's presentation time is reached
                while ((extractor.getSampleTime()/1000) > (System.currentTimeMillis() - startMs)) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                extractor.advance();
            }else {
                startMs = System.currentTimeMillis();
            }

            ByteBuffer inputBuffer = ByteBuffer.allocate(localAudioDecoder.getMediaFormat().getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            int sampleSize = extractor.readSampleData(inputBuffer, 0);

            if (sampleSize > 0) {
                ((Buffer) buffer).clear();
                buffer.put(inputBuffer.array(),0,sampleSize);
                isPlaying = true;
                return extractor.getSampleTime();
            }
            return -1;
        }

        // Stream-mode audio path. A negative size from the queue gives -1; otherwise, including
        // when the dequeue throws, it reports the current wall-clock millis.
        private long queueAudioStreamBuffer(ByteBuffer buffer)
        {
            if (buffer == null)
                return -1;

            try {
                int bufSize = mAudioPacketHandler.dequeueBufferData(buffer);
                if (bufSize < 0)
                    return -1;
            }catch (Exception e)
            {
                e.getStackTrace();
            }

            return System.currentTimeMillis();
        }

        @Override
        public void onFormatChanged()
        {
        }

        @Override
        public void onError(int errorType)
        {
            Log.e(TAG, "Audio Decoder error: " + errorType);
        }

        @Override
        public void onStop()
        {
            if (localDebug)
                extractor.release();

            isPlaying = false;
        }
    };

    /**
     * The video decoder is bound to the surface at construction, so the player is tied to one
     * surface for its whole life.
     */
    public StreamPlayer(Surface videoSurface) {
        this.mVideoDecoder = new VideoDecoder(mVideoDecoderListener);
        this.mVideoDecoder.setSurface(videoSurface);
    }

    /**
     * Calling it again while playing does nothing, so the handlers and the decoder are not set up
     * twice.
     */
    public void start()
    {
        if (isPlaying) {
            Log.e(TAG, "# Player start skip as is playing!");
            return;
        }

        // This is set before setup, so onRecvData starts accepting packets as soon as the handlers
        // exist.
        isPlaying = true;
        setupVideo();
        setupAudio();
    }

    /**
     * Routes a packet to the audio or video queue. It returns -1 when the player is not started, 0
     * when that queue does not exist, and otherwise whatever the handler's process call returns.
     */
    public int onRecvData(byte [] data, int dataSize, boolean isAudio, long timeStamp)
    {
        int ret = -1;

        if (!isPlaying) {
            return ret;
        }

        if (isAudio) {
            if (mAudioPacketHandler != null) {
                ret = mAudioPacketHandler.processPCMPacket(data, dataSize, timeStamp);
            } else {
                return 0;
            }
        } else {
            if (mVideoPacketHandler != null) {
                ret = mVideoPacketHandler.processH264Packet(data, dataSize, timeStamp);
            } else {
                return 0;
            }
        }

        return ret;
    }

    private void setupVideo()
    {
        // The video queue is reused across starts if it still exists. The audio queue below is
        // always stopped and replaced.
        if (mVideoPacketHandler == null) {
            mVideoPacketHandler = new PacketHandler(false);
        }
        mVideoPacketHandler.start();
        initVideoDecoder();
    }

    private void setupAudio()
    {
        // Fixed stream format of 16000 Hz, mono, 16-bit, which is 32000 bytes per second.
        int audio_sample_rate = 16000;
        int audio_min_buffer_size = AudioTrack.getMinBufferSize(audio_sample_rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        if (mAudioPacketHandler != null) {
            mAudioPacketHandler.stop();
        }

        mAudioPacketHandler = new PacketHandler(true);

        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }

        // The track buffer is 1.5 times the platform minimum. For example, a minimum of 1280 bytes
        // gives 1920.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audio_sample_rate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, (int) (audio_min_buffer_size * 1.5F), AudioTrack.MODE_STREAM);
        mAudioTrack.play();

        float maxVolume = AudioTrack.getMaxVolume();
        mAudioTrack.setStereoVolume(maxVolume, maxVolume);

        mAudioPacketHandler.start();
        // The track is already playing when the play thread receives it, so written PCM is heard
        // right away.
        mAudioPacketHandler.runAudioPlayThread(mAudioTrack);
    }

    private void initVideoDecoder() {
        // The stream's video format is fixed at AVC 1280x720. If init fails, only a log entry is
        // left and the decoder is not started.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);

        mVideoDecoder.setMediaFormat(format);
        try {
            if (mVideoDecoder.initDecoder()) {
                Log.d(TAG, "init video decoder success");
                mVideoDecoder.startDecoder();
            }else
                Log.e(TAG, "start video decoder failed.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopPacketHandler() {
        if (mVideoPacketHandler != null) {
            mVideoPacketHandler.stop();
            mVideoPacketHandler = null;
        }

        if (mAudioPacketHandler != null) {
            mAudioPacketHandler.stop();
            mAudioPacketHandler = null;
        }
    }

    /**
     * Keeps the decoder after stopping it, so a later start or playLocal runs it again. A local
     * replay's audio decoder is stopped too, and its thread releases its codec.
     */
    private void stopDecoder() {
        if (mVideoDecoder != null) {
            Log.w(TAG, "# Stop VideoDecoder by player");
            mVideoDecoder.stopDecoder();
        }
        if (localAudioDecoder != null)
            localAudioDecoder.stopDecoder();
    }

    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shuts down the decoder first, then either the extractor (local mode) or the queues and audio
     * track; in stream mode it then waits for the decode thread, which its stopped queue ends, so
     * that thread's onStop cannot reach a start that follows. It returns false in every path.
     */
    public boolean stop()
    {
        Log.w(TAG, "# Stop Player");
        stopDecoder();

        if (localDebug)
            extractor.release();
        else
        {
            stopPacketHandler();
            if (mAudioTrack != null) {
                mAudioTrack.release();
                mAudioTrack = null;
            }
            mVideoDecoder.joinDecoder();
        }

        isPlaying = false;
        return false;
    }

    /**
     * Replays test.mp4 from the external storage root through the same decoder and listeners
     * instead of network packets.
     */
    public void playLocal() {
        localDebug  = true;
        Log.d(TAG, "ExternalStorageDirectory: " + Environment.getExternalStorageDirectory());
        try {
            extractor.setDataSource(Environment.getExternalStorageDirectory() + "/test.mp4");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only the first video or audio track found is selected and started, because both branches
        // break out of the loop.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                extractor.selectTrack(i);
                mVideoDecoder.setMediaFormat(format);
                try {
                    if (mVideoDecoder.initDecoder()) {
                        mVideoDecoder.startDecoder();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            } else if (mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                // The audio track is decoded by a VideoDecoder instance driven by the audio
                // listener.
                localAudioDecoder = new VideoDecoder(mAudioDecoderListener);
                if (mAudioTrack != null) {
                    mAudioTrack.release();
                    mAudioTrack = null;
                }

                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE),
                        AudioTrack.MODE_STREAM);
                localAudioDecoder.setMediaFormat(format);
                try {
                    if (localAudioDecoder.initDecoder()) {
                        localAudioDecoder.startDecoder();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
