/*
 * Captures microphone audio and streams it to a speech engine for recognition only. A process-wide
 * singleton holds the engine given by init, and start and stop do nothing until init has supplied
 * one. startAudioInput interrupts engine work, stops and joins any previous capture thread, and
 * posts a Recognize event with TTS and NLP disabled. It then starts a thread that reads 16 kHz
 * mono 16-bit PCM and posts it as little-endian bytes. stopAudioInput interrupts that thread and
 * posts a stream-finished event carrying the Recognize event's id. Start and stop are serialized
 * on the instance lock.
 */
package com.evlerio.xiaoai;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.xiaomi.ai.android.core.Engine;
import com.xiaomi.ai.api.Execution;
import com.xiaomi.ai.api.SpeechRecognizer;
import com.xiaomi.ai.api.common.APIUtils;
import com.xiaomi.ai.api.common.Event;
import com.xiaomi.ai.log.Logger;

import java.util.LinkedList;
import java.util.List;

public class DkSpeechRecognizerManager {
    private static final String TAG = DkSpeechRecognizerManager.class.getSimpleName();

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static final DkSpeechRecognizerManager ourInstance = new DkSpeechRecognizerManager();

    /**
     * Id of the last successfully posted Recognize event, passed as the id argument of the finish
     * event in stopAudioInput.
     */
    private String mEventId;
    private Engine mEngine;
    /**
     * Current capture thread, or null when none is running. It is replaced only while holding the
     * instance lock.
     */
    private AudioRecordThread mAudioRecordThread;

    public static DkSpeechRecognizerManager getInstance() {
        return ourInstance;
    }

    private DkSpeechRecognizerManager() {
    }

    public void init(Engine engine) {
        synchronized (this) {
            mEngine = engine;
        }
    }

    public void startAudioInput() {
        synchronized (this) {
            if (mEngine != null) {
                mEngine.interrupt();
                if (mAudioRecordThread != null) {
                    mAudioRecordThread.interrupt();
                    try {
                        // Joining waits for the old thread's finally block to release its
                        // AudioRecord before a new recorder is created.
                        mAudioRecordThread.join();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag. The new session then starts without waiting
                        // for the old thread to finish.
                        Thread.currentThread().interrupt();
                    }
                    mAudioRecordThread = null;
                }
                // If the Recognize event cannot be posted, no capture thread starts and
                // mAudioRecordThread stays null.
                if (!startAsrOnly()) {
                    return;
                }
                mAudioRecordThread = new AudioRecordThread();
                mAudioRecordThread.start();
            }
        }
    }

    public void stopAudioInput() {
        synchronized (this) {
            if (mEngine != null && mAudioRecordThread != null) {
                // Unlike start, this does not join. The thread sees the interrupt at its next loop
                // check, then stops and releases the recorder and posts the final chunk itself.
                mAudioRecordThread.interrupt();
                mAudioRecordThread = null;
                Event event = APIUtils
                        .buildEvent(new SpeechRecognizer.RecognizeStreamFinished(), null, mEventId);
                mEngine.postEvent(event);
            }
        }
    }

    private boolean startAsrOnly() {
        // TTS and NLP are listed as disabled in a RequestControl context attached to the Recognize
        // event.
        List<Execution.RequestControlType> requestControlTypeList = new LinkedList<>();
        requestControlTypeList.add(Execution.RequestControlType.TTS);
        requestControlTypeList.add(Execution.RequestControlType.NLP);
        Execution.RequestControl requestControl = new Execution.RequestControl();
        requestControl.setDisabled(requestControlTypeList);
        Event event = APIUtils.buildEvent(new SpeechRecognizer.Recognize());
        event.addContext(APIUtils.buildContext(requestControl));
        // On failure the session ends before any recording, and mEventId keeps its previous value.
        if (!mEngine.postEvent(event)) {
            Log.e(TAG, "startAsrTtsNlp: postEvent failed");
            return false;
        }
        mEventId = event.getId();
        return true;
    }

    class AudioRecordThread extends Thread {
        /**
         * At 16000 samples per second of 16-bit mono, one second of audio becomes 32000 bytes
         * after conversion.
         */
        private static final int SAMPLE_RATE = 16000;
        /**
         * Owned by this thread: it is created in run, then released and nulled in the finally
         * block.
         */
        AudioRecord mAudioRecord;

        @Override
        public void run() {
            try {
                Logger.d(TAG, "AudioRecordThread: begin");
                int minBufferSize = AudioRecord
                        .getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT);
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

                // An uninitialized recorder ends the thread. The finally block still releases it
                // and posts the final empty chunk.
                if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Logger.e(TAG, "AudioRecordThread: invalid AudioRecord state=" + mAudioRecord
                            .getState());
                    return;
                }

                mAudioRecord.startRecording();
                short[] audioData = new short[minBufferSize];
                while (true) {
                    // interrupted() clears the flag. It is checked both before and after the
                    // blocking read, so a stop that arrives during a read discards that buffer.
                    if (interrupted()) {
                        break;
                    }
                    int readSize = mAudioRecord.read(audioData, 0, minBufferSize);//读取audioData长度的采样数据
                    if (readSize > 0) {
                        if ((interrupted())) {
                            break;
                        }
                        byte[] data = toByteArray(audioData, readSize);
                        // The false flag marks a non-final chunk. A failed post ends capture.
                        if (!mEngine.postData(data, 0, data.length, false)) {
                            Logger.e(TAG, "AudioRecordThread: postData failed");
                            break;
                        }
                    } else {
                        Logger.e(TAG, "AudioRecordThread: read size <=0");
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit once a recorder exists, including interrupt, read error, post
                // failure and exception. stop throws IllegalStateException on an uninitialized
                // recorder, hence the catch. The last postData call, with the flag true, closes
                // the data stream.
                if (mAudioRecord != null) {
                    try {
                        mAudioRecord.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    mAudioRecord.release();//释放资源
                    mAudioRecord = null;
                    mEngine.postData(null, 0, 0, true);
                }
                Logger.d(TAG, "AudioRecordThread: end");
            }
        }

        // 16位PCM采样转为小端字节序
        private byte[] toByteArray(short[] data, int length) {
            // Each sample becomes two bytes, low byte first. For example, 0x1234 gives 0x34, 0x12,
            // and -2 (0xFFFE) gives 0xFE, 0xFF. Only the first length samples are converted.
            byte[] bytes = new byte[length * 2];
            for (int i = 0; i < length; i++) {
                bytes[i * 2 + 1] = (byte) (data[i] >> 8);
                bytes[i * 2] = (byte) (data[i] >> 0);
            }
            return bytes;
        }
    }
}
