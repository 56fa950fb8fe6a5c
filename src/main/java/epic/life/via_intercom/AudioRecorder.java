/*
 * Talk-back to the intercom: records the microphone as 16 kHz mono 16-bit PCM, the format the
 * intercom plays, and sends each 20 ms buffer on the P2P channel from a background thread, with
 * its position in microseconds as pts. Without RECORD_AUDIO, startRecord asks for it with
 * ViaIntercomPlugin.RequestCodeRecord and records nothing; once granted, the next startRecord
 * records. dumpPath is not used.
 */
package epic.life.via_intercom;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    private static final int SAMPLE_RATE = 16000;

    private final P2PMsgHelper mP2PHelper;
    private Thread mRecordThread = null;
    private volatile boolean isRecording = false;

    public AudioRecorder(P2PMsgHelper helper) {
        mP2PHelper = helper;
    }

    public void startRecord(Activity activity, String dumpPath) {
        if (isRecording)
            return;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, ViaIntercomPlugin.RequestCodeRecord);
            return;
        }

        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
        audioRecord.startRecording();
        isRecording = true;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[SAMPLE_RATE / 50 * 2];
                long samples = 0;
                while (isRecording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read <= 0)
                        continue;
                    P2PMsg p2pMsg = (mP2PHelper == null) ? null : mP2PHelper.getP2pMsg();
                    if (p2pMsg != null)
                        p2pMsg.p2pMsgChannelSendAudio(buffer, read, samples * 1000000 / SAMPLE_RATE);
                    samples += read / 2;
                }
                audioRecord.stop();
                audioRecord.release();
                Log.w(TAG, "# Stop AudioRecord");
            }
        });
        mRecordThread.start();
    }

    public void stopRecord() {
        isRecording = false;
        Thread thread = mRecordThread;
        mRecordThread = null;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
