// Stand-in for the Xiaomi AI (XiaoAi speech) SDK engine. There is no speech service: a Recognize event opens a
// session, audio data is counted, and when the stream ends (last data, or RecognizeStreamFinished) the
// session answers one final SpeechRecognizer.RecognizeResult to the instruction capabilities. Its text is what
// setRecognizedText gave (the stand-in's "heard" words, e.g. set by a test); with none, the result has no
// items. Results come from a worker thread, as the SDK's do.
package com.xiaomi.ai.android.core;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.ai.android.capability.Capability;
import com.xiaomi.ai.android.capability.ConnectionCapability;
import com.xiaomi.ai.android.capability.InstructionCapability;
import com.xiaomi.ai.api.Settings;
import com.xiaomi.ai.api.SpeechRecognizer;
import com.xiaomi.ai.api.common.Event;
import com.xiaomi.ai.api.common.Instruction;
import com.xiaomi.ai.core.AivsConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Engine {
    private static volatile String sRecognizedText = null;

    private final Context mContext;
    private final AivsConfig mConfig;
    private final List<Capability> mCapabilities = new CopyOnWriteArrayList<Capability>();
    private final Environment mEnvironment = new Environment();
    private volatile boolean mStarted = false;
    private String mRecognizeId = null;
    private long mAudioBytes = 0;

    private Engine(Context context, AivsConfig config) {
        mContext = context;
        mConfig = config;
    }

    public static Engine create(Context context, AivsConfig config, Settings.ClientInfo clientInfo, int engineType) {
        return new Engine(context, config);
    }

    /**
     * Stand-in only: the words the next sessions "hear"; null or empty for silence.
     */
    public static void setRecognizedText(String text) {
        sRecognizedText = text;
    }

    public void registerCapability(Capability capability) {
        if (capability != null) {
            mCapabilities.add(capability);
        }
    }

    public <T extends Capability> T getCapability(Class<T> clazz) {
        for (Capability capability : mCapabilities) {
            if (clazz.isInstance(capability)) {
                return clazz.cast(capability);
            }
        }
        return null;
    }

    public boolean start() {
        mStarted = true;
        for (Capability capability : mCapabilities) {
            if (capability instanceof ConnectionCapability) {
                ((ConnectionCapability) capability).onConnected();
            }
        }
        return true;
    }

    public synchronized void interrupt() {
        mRecognizeId = null;
        mAudioBytes = 0;
    }

    public synchronized boolean postEvent(Event event) {
        if (!mStarted || event == null) {
            return false;
        }
        Object payload = event.getPayload();
        if (payload instanceof SpeechRecognizer.Recognize) {
            mRecognizeId = event.getId();
            mAudioBytes = 0;
            return true;
        }
        if (payload instanceof SpeechRecognizer.RecognizeStreamFinished) {
            if (mRecognizeId != null && TextUtils.equals(mRecognizeId, event.getId())) {
                finishSession();
            }
            return true;
        }
        return true;
    }

    public synchronized boolean postData(byte[] data, int offset, int length, boolean isFinal) {
        if (!mStarted || mRecognizeId == null) {
            return false;
        }
        mAudioBytes += Math.max(0, length);
        if (isFinal) {
            finishSession();
        }
        return true;
    }

    public AivsConfig getConfig() {
        return mConfig;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * No account is signed in to the speech service.
     */
    public String getAuthorization() {
        return null;
    }

    public Environment getEnvironment() {
        return mEnvironment;
    }

    private void finishSession() {
        mRecognizeId = null;
        final String text = sRecognizedText;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<SpeechRecognizer.RecognizeResultItem> items = new ArrayList<SpeechRecognizer.RecognizeResultItem>();
                if (!TextUtils.isEmpty(text)) {
                    items.add(new SpeechRecognizer.RecognizeResultItem(text));
                }
                Instruction<SpeechRecognizer.RecognizeResult> instruction = new Instruction<SpeechRecognizer.RecognizeResult>(
                        "SpeechRecognizer", "RecognizeResult", new SpeechRecognizer.RecognizeResult(items, true));
                for (Capability capability : mCapabilities) {
                    if (capability instanceof InstructionCapability) {
                        ((InstructionCapability) capability).process(instruction);
                    }
                }
            }
        }, "aivs-result").start();
    }

    public static class Environment {
        private final DeviceInfo mDeviceInfo = new DeviceInfo();

        public DeviceInfo getDeviceInfo() {
            return mDeviceInfo;
        }
    }

    public static class DeviceInfo {
        private final String mDeviceId = UUID.randomUUID().toString().replace("-", "");

        public Optional<String> getDeviceId() {
            return Optional.of(mDeviceId);
        }
    }
}
