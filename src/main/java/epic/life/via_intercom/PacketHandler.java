/*
 * Buffers incoming audio or video frames in one timestamp-ordered list shared by producer and
 * consumer threads. processPCMPacket and processH264Packet copy each frame and insert it in order.
 * dequeueBufferData hands video frames to a caller's ByteBuffer, while runAudioPlayThread drains
 * audio into an AudioTrack, speeding playback up as the backlog grows and dropping old frames when
 * it grows too far. start must be called before any consumer, since every dequeue first goes
 * through waitBufferFramePacket, which fails once stopped and calls stop itself after about ten
 * seconds without data.
 */
package epic.life.via_intercom;

import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PacketHandler {
    private static final boolean DEBUG = false;
    private String               TAG                  = "PacketHandler";

    private File                 mFileBufferDump;

    /**
     * Milliseconds of empty queue that waitBufferFramePacket tolerates; it polls in 10 ms steps
     * and gives up once sleepDuring exceeds this, i.e. after 1001 sleeps.
     */
    private static int           TIMEOUT              = 10 * 1000;

    private volatile boolean     isStarting           = false;
    private boolean              isFrameArrive        = false;
    private boolean              isAudio              = false;
    /**
     * Static, so the timestamp of the last dequeued video frame is visible to every handler,
     * including the audio one that logs its drift from it.
     */
    private static long          mVideoTimestamp      = 0;

    protected List<FramePacket> mBufferFramePacket = new ArrayList<FramePacket>();

    private final boolean bDataDump             = false;

    /**
     * Returns false if already started; dequeues fail until this has run.
     */
    public boolean start() {
        if (isStarting) {
            return false;
        }
        isStarting = true;
        return true;
    }

    /**
     * Consumers see the cleared flag on their next check and return -1 or null; the audio play
     * thread, if it waits on mAudioLock, is woken to see it.
     */
    public void stop() {
        isStarting = false;
        synchronized (mBufferFramePacket) {
            mBufferFramePacket.clear();
        }
        synchronized (mAudioLock) {
            mAudioLock.notifyAll();
        }
    }

    public PacketHandler(boolean audio) {
        this.isAudio = audio;
    }

    private FramePacket mNALUnit               = new FramePacket(1500);

    private final byte[] mDataLeft             = new byte[3];
    private int          mLeftSize             = 0;

    /**
     * Inserts the frame into the queue, keeping the queue ordered by timestamp.
     */
    private void queueBufferData(FramePacket frame, boolean bAudio) {
        if (frame.getData() == null || frame.getSize() <= 0)
           return;

        synchronized (mBufferFramePacket) {
            int i = 0;
            // Finds the first queued frame with a later timestamp and inserts before it, so equal
            // timestamps keep arrival order: with [10, 20, 30] a new 20 passes 10 and 20 and lands
            // at index 2. After an insert the list has grown, so i no longer equals the size and
            // the append below is skipped.
            while (i < mBufferFramePacket.size()) {
                if (frame.getTimestamp() >= mBufferFramePacket.get(i).getTimestamp()){
                    i++;
                } else {
                    Log.e("TAG", "queueBufferData, [Insert] timestamp: " + frame.getTimestamp()+ "<" + mBufferFramePacket.get(i).getTimestamp()+ " @" + i);
                    mBufferFramePacket.add(i, frame);
                    break;
                }
            }
            if (i == mBufferFramePacket.size()) {
                mBufferFramePacket.add(frame);
            }
        }
        if (!isFrameArrive) {
            isFrameArrive = true;
        }
    }
    // queues a PCM frame and wakes the audio play thread
    public int processPCMPacket(byte[] data, int length, long timestamp) {
       // The packet is sized exactly to length; afterwards the audio thread waiting on mAudioLock
       // is woken.
       FramePacket audioPacket = new FramePacket(length);
       audioPacket.setTimestamp(timestamp);
       audioPacket.addData(data, 0, length);
       queueBufferData(audioPacket, true);
       synchronized (mAudioLock) {
           mAudioLock.notifyAll();
       }
       return 0;
    }
    private final byte[] startCode = { 0x00, 0x00, 0x00, 0x01 };
    // queues an H264 frame; a missing start code is only logged
    public int processH264Packet(byte[] data, int length, long timestamp) {
        if (length <= 0){
            return 0;
        }
        // Whenever length is positive the first four bytes are read, so data must hold at least
        // four; a missing start code is logged, but the frame is still queued.
        if (data[0] != 0 || data[1] != 0 || data[2] != 0 || data[3] != 1){
            Log.e(TAG, "H264 StartCode Error (" + length + "):" + data[0] + " " + data[1] + " " + data[2] + " " + data[3]);
        }
        FramePacket frame = new FramePacket(length);
        frame.setTimestamp(timestamp);
        frame.addData(data, 0, length);
        queueBufferData(frame, false);
        return 0;
    }

    /**
     *  dequeueBufferData
     *
     * @param videoBuffer
     *            receives the oldest queued frame
     */
    public int dequeueBufferData(ByteBuffer videoBuffer) {
        if (waitBufferFramePacket() < 0){
            return -1;
        }
        synchronized (mBufferFramePacket) {
            // clear resets the position so the frame is written from offset 0; afterwards the
            // position equals the returned size, and the caller's buffer must hold at least that
            // many bytes.
            videoBuffer.clear();
            int dequeueSize = -1;
            if (mBufferFramePacket.size() > 0) {     //讲数据从FramePacket拆出来放在ByteBuffer中
                FramePacket feedPacket = mBufferFramePacket.get(0);
                dequeueSize = feedPacket.getSize();
                mVideoTimestamp = feedPacket.getTimestamp();
                videoBuffer.put(feedPacket.getData(), 0, dequeueSize);
                mBufferFramePacket.remove(0);
            }
            return dequeueSize;
        }
    }

    /**
     * Playback speed in percent: 100 is normal, 125 or 150 while catching up.
     */
    private int mAudioSpeed = 100;
    private final Object mAudioLock = new Object();

    public void runAudioPlayThread(final AudioTrack audioTrack) {
        Thread audioPlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A null packet means nothing was played, so while started the thread blocks on
                // mAudioLock until the next processPCMPacket or stop notifies it.
                while (isStarting) {
                    FramePacket audioFramePacket = dequeueBufferAudio(audioTrack);
                    if (audioFramePacket != null) {
                        audioTrack.write(audioFramePacket.getData(), 0, audioFramePacket.getSize());
                    } else {
                        synchronized (mAudioLock) {
                            try {
                                if (isStarting)
                                    mAudioLock.wait(0);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                Log.w(TAG, "# Stop AudioTrack");
            }
        });
        audioPlayThread.start();
    }
    //从书籍队列 拿数据
    public FramePacket dequeueBufferAudio(AudioTrack audioTrack) {
        if (waitBufferFramePacket() < 0)
            return null;

        synchronized (mBufferFramePacket) {
            if (isStarting) {
                if (mBufferFramePacket.size() > 0) {
                    FramePacket feedPacket = mBufferFramePacket.get(0);
                    long timestamp = feedPacket.getTimestamp();
                    long diff = timestamp - mVideoTimestamp;

                    // The head is removed before the backlog is measured, so leftSize counts only
                    // the frames behind it.
                    mBufferFramePacket.remove(0);

                    int leftSize = mBufferFramePacket.size();

                    // Past 25 frames only the newest 10 are kept and the head is discarded too: 30
                    // remaining drops indices 0 to 19. With 5 to 8 left the speed rises to 125 and
                    // with 9 or more to 150. It is raised only from 100 and returns to 100 only
                    // when the queue is empty.
                    if (leftSize > 25) {    //如果队列数据大于25 解码速度小于编码速度 将多余的数据remove掉
                        mBufferFramePacket.subList(0, leftSize - 10).clear();
                        Log.e(TAG, "<--------------Dequeue Audio, "+"discard, leftSize: "+leftSize+" -> "+mBufferFramePacket.size());
                        return null;
                    } else if (mAudioSpeed == 100 && leftSize > 4) { //如果队列数据大于 4 一这多倍速移除队列
                        mAudioSpeed = (leftSize > 8) ? 150 : 125;
                        Log.w(TAG, "<--------------Dequeue Audio "+"size("+feedPacket.getSize()+"), timestamp: "+timestamp+ " Diff: "+diff+ ", packet.leftSize: "+leftSize+ " ----> Quickly Play x" + mAudioSpeed);
                        PlaybackParams params = audioTrack.getPlaybackParams();
                        params.setSpeed(mAudioSpeed * 0.01f);
                        audioTrack.setPlaybackParams(params);
                    } else if (mAudioSpeed != 100 && leftSize == 0) {
                        Log.w(TAG, "<--------------Dequeue Audio "+"size("+feedPacket.getSize()+"), timestamp: "+timestamp+" Diff: "+diff+" ----> Resume Play Speed from "+mAudioSpeed);
                        mAudioSpeed = 100;
                        PlaybackParams params = audioTrack.getPlaybackParams();
                        params.setSpeed(mAudioSpeed * 0.01f);
                        audioTrack.setPlaybackParams(params);
                    }
                    return feedPacket;
                }
            }
        }
        return null;
    }

    private int waitBufferFramePacket() {
        int sleepDuring = 0;
        // Returns 0 once a frame is present, and -1 when stopped or after the timeout, which also
        // clears the queue through stop.
        while (isStarting && (mBufferFramePacket.size() == 0)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sleepDuring += 10;
            if (sleepDuring > TIMEOUT) {
                Log.e(TAG, "<--------------Check  Stop " + (!isAudio ? "Video" : "Audio") + " PacketHandler as no data timeout!");
                stop();
                return -1;
            }
        }
        if (!isStarting) {
            Log.w(TAG, "<--------------Check  " + (!isAudio ? "Video" : "Audio") + " !isStarting, BufferFramePacket.size: "+ mBufferFramePacket.size());
            return -1;
        }
        return 0;
    }
}
