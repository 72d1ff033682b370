package com.evlerio.reader.domain.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;

/**
 * The read-aloud service of the app: it owns the text-to-speech engine (the system's) and hands the
 * reading screen its voice, speed and the speaking of text.
 */
public class TtsManager implements Singleton {
    private static final SingletonWrapper<TtsManager> sWrapper = new SingletonWrapper<TtsManager>();

    /**
     * A voice: its engine name and the name shown to the reader.
     */
    public static class TtsSpeaker {
        public String mName;
        public String mNickname = "";
        public String mEngineType = "";
        public String mField = "";

        public TtsSpeaker(String name) {
            mName = name == null ? "" : name;
        }
    }

    private final Context mContext;
    private TtsEngine mEngine = null;

    protected TtsManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void startup(Context context) {
        sWrapper.set(new TtsManager(context));
    }

    /**
     * The manager of the app; made on first use when nobody started it.
     */
    public static TtsManager get() {
        TtsManager manager = sWrapper.get();
        if (manager == null) {
            synchronized (TtsManager.class) {
                manager = sWrapper.get();
                if (manager == null) {
                    manager = new TtsManager(com.evlerio.reader.DkApp.get());
                    sWrapper.set(manager);
                }
            }
        }
        return manager;
    }

    /**
     * The engine, made on first use: the system engine the device prefers (a dedicated voice engine
     * when one is installed, else the default engine).
     */
    public synchronized TtsEngine getEngine() {
        if (mEngine == null) {
            TtsEngineSystemImpl engine = TtsEngineSystemImpl.createEngineSystemImpl(mContext);
            if (engine == null) {
                TextToSpeech.EngineInfo info = new TextToSpeech.EngineInfo();
                TextToSpeech probe = new TextToSpeech(mContext, (TextToSpeech.OnInitListener) null);
                info.name = probe.getDefaultEngine() == null ? "" : probe.getDefaultEngine();
                probe.shutdown();
                engine = new TtsEngineSystemImpl(mContext, info);
            }
            mEngine = engine;
        }
        return mEngine;
    }

    public TtsSpeaker getCurrentSpeaker() {
        return getEngine().getSpeaker();
    }

    public void setCurrentSpeaker(TtsSpeaker speaker) {
        getEngine().setSpeaker(speaker);
    }

    public float getSpeed() {
        return getEngine().getSpeed();
    }

    public void setSpeed(float speed) {
        getEngine().setSpeed(speed);
    }

    public boolean isSpeaking() {
        return mEngine != null && mEngine.isSpeaking();
    }

    public boolean speak(String text, SpeakingListener listener) {
        return getEngine().startSpeaking(text, listener);
    }

    public void pause() {
        if (mEngine != null) {
            mEngine.pauseSpeaking();
        }
    }

    public void resume() {
        if (mEngine != null) {
            mEngine.resumeSpeaking();
        }
    }

    public void stop() {
        if (mEngine != null) {
            mEngine.stopSpeaking();
        }
    }
}
