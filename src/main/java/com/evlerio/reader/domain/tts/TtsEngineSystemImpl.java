/*
 * Drives Android's system TextToSpeech service through one installed engine chosen by
 * createEngineSystemImpl. Public calls to speak, pause, resume, stop and change speed go through
 * safeRun, which turns them into main-thread work. That work waits in a queue until the engine's
 * asynchronous init reports back, then runs in posting order. Each utterance is a SystemTtsTask
 * with a fresh numeric id. Engine progress callbacks are moved to the main thread and passed to
 * the current task, which forwards them to the caller's SpeakingListener only when the id matches
 * and the task is not discarded.
 */
package com.evlerio.reader.domain.tts;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.CurrentThread;
import com.evlerio.core.sys.MainThread;
import com.evlerio.readercore.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TtsEngineSystemImpl implements TtsEngine {
    private Context mContext;
    public static final int ERROR_NO_ENGINE_SUPPORT = -8;
    public static final String MI_TTS_NAME_FEAMENT = "mibrain";
    /**
     * True at start and after pause or stop, false while a task is meant to be playing;
     * applySettings reads it to decide whether a speed change must restart speech.
     */
    public boolean mPause;
    private SpeechSynthesizerListener mListener;
    private TextToSpeech mSpeechSynthesizer;
    /**
     * Work posted through safeRun before init completes; it is only read or written on the main
     * thread, so it needs no locking.
     */
    private final LinkedList<Runnable> mDelayedRunList;
    private boolean mInitDone;
    private TextToSpeech.EngineInfo mEngineInfo;
    private boolean mSetEngineError;
    private float mSpeed;
    /**
     * The task whose callbacks reach the caller. It stays set while paused, and after a task
     * finishes, so isSpeaking also returns true in those states; only startSpeaking, stopSpeaking
     * and the speed-restart path replace it.
     */
    private TtsEngineSystemImpl.SystemTtsTask mRunningTask;
    /**
     * Counter for utterance ids; it is pre-incremented, so the first task gets id "1" and every
     * pause, speed restart or new text gets a new id.
     */
    private int mLastTaskId;
    private static final float SYS_SPEED_SLOWEST = 0.5F;
    private static final float SYS_SPEED_FASTEST = 6.0F;

    public TtsEngineSystemImpl(Context context, TextToSpeech.EngineInfo engineInfo) {
        this.mPause = true;
        this.mLastTaskId = 0;
        this.mSpeed = 1.0F;
        this.mInitDone = false;
        this.mSetEngineError = false;
        this.mRunningTask = null;
        this.mDelayedRunList = new LinkedList<>();
        this.mEngineInfo = null;
        if(mContext == null) {
            synchronized(TtsEngineSystemImpl.class) {
                mContext = context.getApplicationContext();
            }
        }

        // The engine name is needed by startEngine on the next line, so it must be set before that
        // call.
        this.mEngineInfo = engineInfo;
        this.startEngine();
    }

    /**
     * Returns null when no engine is installed or none matches, so callers must check for null
     * before use.
     */
    public static TtsEngineSystemImpl createEngineSystemImpl(Context context) {
        // This instance is used only to list installed engines and is shut down at once; the real
        // synthesizer is created later in startEngine.
        TextToSpeech textToSpeech = new TextToSpeech(context, (TextToSpeech.OnInitListener)null);
        List engineList = textToSpeech.getEngines();
        textToSpeech.shutdown();
        if(engineList != null && engineList.size() != 0) {
            TextToSpeech.EngineInfo currentEngine = null;

            for(int i = 0; i < engineList.size(); ++i) {
                TextToSpeech.EngineInfo engineInfo = (TextToSpeech.EngineInfo)engineList.get(i);
                // The loop does not break, so if several engine names contain the marker, the last
                // one in the list wins.
                if(engineInfo.name.contains("mibrain")) {
                    currentEngine = engineInfo;
                }
            }

            if(currentEngine != null) {
                return new TtsEngineSystemImpl(context, currentEngine);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private void initSynthesizerFailed() {
        // Posted to the main thread so the init flags and the delayed queue change on the same
        // thread as all other safeRun work.
        MainThread.run(new Runnable() {
            public void run() {
                TtsEngineSystemImpl.this.initSynthesizerSuccess(false);
            }
        });
    }

    private void initSynthesizerSuccess(boolean engineLoaded) {
        // mInitDone is set before draining, so safeRun calls made by drained runnables run instead
        // of being queued again. On failure the queue is still drained, with mSetEngineError set,
        // so each queued startTask reports the engine error.
        this.mInitDone = true;
        this.mSetEngineError = !engineLoaded;

        while(!this.mDelayedRunList.isEmpty()) {
            this.mDelayedRunList.poll().run();
        }

    }

    public void startEngine() {
        if(this.mSpeechSynthesizer == null) {
            // Cleared so that safeRun keeps queueing until onInit answers; the synthesizer is
            // created only once while mSpeechSynthesizer is null.
            this.mInitDone = false;
            this.mSpeechSynthesizer = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    // Status 0 is TextToSpeech.SUCCESS; setLanguage results 0 and 1 are
                    // LANG_AVAILABLE and LANG_COUNTRY_AVAILABLE, and any other result is treated
                    // as an init failure.
                    if(status == 0) {
                        int languageStatus = TtsEngineSystemImpl.this.mSpeechSynthesizer.setLanguage(Locale.CHINESE);
                        if(languageStatus != 0 && languageStatus != 1) {
                            TtsEngineSystemImpl.this.initSynthesizerFailed();
                        } else {
                            MainThread.run(new Runnable() {
                                public void run() {
                                    // The progress listener is attached before the queue is
                                    // drained, so the first queued speak already has its callbacks
                                    // routed.
                                    TtsEngineSystemImpl.this.mListener = new TtsEngineSystemImpl.SpeechSynthesizerListener();
                                    TtsEngineSystemImpl.this.mSpeechSynthesizer.setOnUtteranceProgressListener(TtsEngineSystemImpl.this.mListener);
                                    TtsEngineSystemImpl.this.initSynthesizerSuccess(true);
                                    Debugger.get().printLine(LogLevel.EVENT, "tts", "success to create a engine" + TtsEngineSystemImpl.this.mEngineInfo.name);
                                }
                            });
                        }
                    } else {
                        TtsEngineSystemImpl.this.initSynthesizerFailed();
                    }

                }
            }, this.mEngineInfo.name);
        }

    }

    public boolean isSpeaking() {
        return this.mRunningTask != null;
    }

    public boolean startSpeaking(final String text, final SpeakingListener listener) {
        if(TextUtils.isEmpty(text)) {
            // Empty or null text finishes at once, synchronously, with an empty id, and nothing is
            // queued.
            listener.onSpeakingEnd("");
            return false;
        } else {
            this.safeRun(new Runnable() {
                public void run() {
                    // Marking the old task discarded drops its late callbacks; the QUEUE_FLUSH in
                    // startTask cuts off its audio.
                    if(TtsEngineSystemImpl.this.mRunningTask != null) {
                        TtsEngineSystemImpl.this.mRunningTask.discard = true;
                        TtsEngineSystemImpl.this.mRunningTask = null;
                    }

                    TtsEngineSystemImpl.SystemTtsTask t = new SystemTtsTask(text, TtsEngineSystemImpl.this.mSpeed, ++TtsEngineSystemImpl.this.mLastTaskId, listener);
                    TtsEngineSystemImpl.this.mRunningTask = t;
                    TtsEngineSystemImpl.this.mPause = false;
                    TtsEngineSystemImpl.this.startTask(t);
                }
            });
            // True means the request was accepted, not that speech has begun; before init it is
            // only queued.
            return true;
        }
    }

    public void pauseSpeaking() {
        this.safeRun(new Runnable() {
            public void run() {
                // Nothing happens when no task is held or the last one already finished.
                if(TtsEngineSystemImpl.this.mRunningTask != null && !TtsEngineSystemImpl.this.mRunningTask.playComplete) {
                    if(TtsEngineSystemImpl.this.mRunningTask.listener != null) {
                        TtsEngineSystemImpl.this.mRunningTask.listener.onSpeakingPaused(TtsEngineSystemImpl.this.mRunningTask.text);
                    }

                    TtsEngineSystemImpl.this.mPause = true;
                    TtsEngineSystemImpl.this.mRunningTask.discard = true;
                    // The paused task is replaced by a copy with a new id, so the stop() callbacks
                    // for the old id are ignored. Resume then speaks the whole text again from its
                    // start.
                    TtsEngineSystemImpl.this.mRunningTask = new SystemTtsTask(TtsEngineSystemImpl.this.mRunningTask, ++TtsEngineSystemImpl.this.mLastTaskId, TtsEngineSystemImpl.this.mSpeed);
                    TtsEngineSystemImpl.this.mSpeechSynthesizer.stop();
                }

            }
        });
    }

    public void resumeSpeaking() {
        this.safeRun(new Runnable() {
            public void run() {
                // Resume does nothing while the engine is still speaking; otherwise it clears both
                // flags so the held task's callbacks are delivered again.
                if(TtsEngineSystemImpl.this.mRunningTask != null && !TtsEngineSystemImpl.this.mSpeechSynthesizer.isSpeaking()) {
                    TtsEngineSystemImpl.this.mRunningTask.discard = false;
                    TtsEngineSystemImpl.this.mRunningTask.playComplete = false;
                    TtsEngineSystemImpl.this.mPause = false;
                    TtsEngineSystemImpl.this.startTask(TtsEngineSystemImpl.this.mRunningTask);
                }

            }
        });
    }

    public void stopSpeaking() {
        this.safeRun(new Runnable() {
            public void run() {
                if(TtsEngineSystemImpl.this.mRunningTask != null && !TtsEngineSystemImpl.this.mRunningTask.playComplete) {
                    // Cancel is reported with the task's utterance id before the task is dropped.
                    TtsEngineSystemImpl.this.mRunningTask.listener.onSpeakingCancel(TtsEngineSystemImpl.this.mRunningTask.mUtteranceId);
                    TtsEngineSystemImpl.this.mRunningTask.discard = true;
                    TtsEngineSystemImpl.this.mPause = true;
                    TtsEngineSystemImpl.this.mSpeechSynthesizer.stop();
                    TtsEngineSystemImpl.this.mRunningTask = null;
                }

            }
        });
    }

    public void setSpeed(float speed) {
        this.mSpeed = speed;
        this.applySettings();
    }

    public void setSpeaker(TtsManager.TtsSpeaker speaker) {
    }

    public float getSpeed() {
        return 0.0F;
    }

    public TtsManager.TtsSpeaker getSpeaker() {
        TtsManager.TtsSpeaker speaker = new TtsManager.TtsSpeaker("");
        if(this.mEngineInfo != null) {
            speaker.mName = this.mEngineInfo.name;
            speaker.mNickname = this.mContext.getString(R.string.reading__tts_view__title_xiaoai);
            speaker.mEngineType = "local";
            speaker.mField = "普通发音人";
        }

        return speaker;
    }

    private void applySettings() {
        this.safeRun(new Runnable() {
            public void run() {
                // With nothing actively playing, only the engine rate is changed, and it takes
                // effect on the next speak.
                if(TtsEngineSystemImpl.this.mRunningTask == null || TtsEngineSystemImpl.this.mPause || TtsEngineSystemImpl.this.mRunningTask.playComplete) {
                    TtsEngineSystemImpl.this.setupEngine(TtsEngineSystemImpl.this.mSpeed);
                } else if(Float.compare(TtsEngineSystemImpl.this.mRunningTask.speed, TtsEngineSystemImpl.this.mSpeed) != 0) {
                    TtsEngineSystemImpl.this.setupEngine(TtsEngineSystemImpl.this.mSpeed);
                    TtsEngineSystemImpl.this.mRunningTask.discard = true;
                    TtsEngineSystemImpl.this.mRunningTask.listener.onSpeakingCancel(TtsEngineSystemImpl.this.mRunningTask.mUtteranceId);
                    TtsEngineSystemImpl.this.mSpeechSynthesizer.stop();
                    TtsEngineSystemImpl.this.mRunningTask = new SystemTtsTask(TtsEngineSystemImpl.this.mRunningTask, ++TtsEngineSystemImpl.this.mLastTaskId, TtsEngineSystemImpl.this.mSpeed);
                    TtsEngineSystemImpl.this.mPause = false;
                    TtsEngineSystemImpl.this.startTask(TtsEngineSystemImpl.this.mRunningTask);
                }

            }
        });
    }

    private void setupEngine(float speed) {
        Debugger.get().assertMainThread();
        // Maps the reader speed linearly onto the system speech-rate range
        float newSpeed = (speed - 0.6F) / 1.4F;
        // Worked values: speed 0.6 gives 0.5, speed 1.0 gives 0.2857 × 5.5 + 0.5 ≈ 2.07, and speed
        // 2.0 gives 6.0; results are clamped to the range 0.5 to 6.0.
        float value = Math.max(0.5F, Math.min(SYS_SPEED_FASTEST, newSpeed * 5.5F + 0.5F));
        this.mSpeechSynthesizer.setSpeechRate(value);
    }

    private void startTask(final TtsEngineSystemImpl.SystemTtsTask task) {
        Debugger.get().assertMainThread();
        // Even though the caller is already on the main thread, the speak goes through safeRun
        // again and so runs as a later main-thread step.
        this.safeRun(new Runnable() {
            public void run() {
                if(TtsEngineSystemImpl.this.mSetEngineError) {
                    // -8 is ERROR_NO_ENGINE_SUPPORT, sent when init failed, so queued requests
                    // still end with a callback.
                    task.listener.onSpeakingError(-8, "no engine support");
                } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Before Lollipop the utterance id can only be passed through the params map
                    // under the "utteranceId" key; without it the progress listener gets no id to
                    // match.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("utteranceId", task.mUtteranceId);
                    // QUEUE_FLUSH drops anything the engine still had queued, so only this task's
                    // text plays.
                    TtsEngineSystemImpl.this.mSpeechSynthesizer.speak(task.text, TextToSpeech.QUEUE_FLUSH, params);
                } else {
                    TtsEngineSystemImpl.this.mSpeechSynthesizer.speak(task.text, TextToSpeech.QUEUE_FLUSH, null, task.mUtteranceId);
                }

            }
        });
    }

    /**
     * All engine work runs on the main thread. Until the synthesizer reports a successful init,
     * work is queued in mDelayedRunList and later replayed in posting order, so the list is only
     * touched on the main thread. If init fails, queued work still runs and reports the engine error.
     */
    private void safeRun(Runnable runnable) {
        MainThread.run(new Runnable() {
            public void run() {
                if(!TtsEngineSystemImpl.this.mInitDone) {
                    TtsEngineSystemImpl.this.mDelayedRunList.add(runnable);
                } else {
                    CurrentThread.run(runnable);
                }

            }
        });
    }

    /**
     * The engine calls these methods on its own thread. Each one moves to the main thread through
     * safeRun and passes the event to the task current at that moment, and that task then filters
     * by id.
     */
    private class SpeechSynthesizerListener extends UtteranceProgressListener {
        private SpeechSynthesizerListener() {
        }

        public void onStart(final String utteranceId) {
            TtsEngineSystemImpl.this.safeRun(new Runnable() {
                public void run() {
                    if(TtsEngineSystemImpl.this.mRunningTask != null) {
                        TtsEngineSystemImpl.this.mRunningTask.onStart(utteranceId);
                    }

                }
            });
        }

        public void onDone(final String utteranceId) {
            TtsEngineSystemImpl.this.safeRun(new Runnable() {
                public void run() {
                    if(TtsEngineSystemImpl.this.mRunningTask != null) {
                        TtsEngineSystemImpl.this.mRunningTask.onDone(utteranceId);
                    }

                }
            });
        }

        public void onError(final String utteranceId) {
            TtsEngineSystemImpl.this.safeRun(new Runnable() {
                public void run() {
                    if(TtsEngineSystemImpl.this.mRunningTask != null) {
                        TtsEngineSystemImpl.this.mRunningTask.onError(utteranceId);
                    }

                }
            });
        }

        public void onError(final String utteranceId, final int errorCode) {
            TtsEngineSystemImpl.this.safeRun(new Runnable() {
                public void run() {
                    if(TtsEngineSystemImpl.this.mRunningTask != null) {
                        TtsEngineSystemImpl.this.mRunningTask.onError(utteranceId, errorCode);
                    }

                }
            });
        }

        /**
         * The interrupted flag is dropped; the task only receives the id.
         */
        public void onStop(final String utteranceId, boolean interrupted) {
            TtsEngineSystemImpl.this.safeRun(new Runnable() {
                public void run() {
                    if(TtsEngineSystemImpl.this.mRunningTask != null) {
                        TtsEngineSystemImpl.this.mRunningTask.onStop(utteranceId);
                    }

                }
            });
        }
    }

    /**
     * One utterance. Its text and listener are shared by copies made for pause and speed restarts,
     * while each copy has its own id, speed and fresh flags.
     */
    private static class SystemTtsTask {
        public final String mUtteranceId;
        public final String text;
        public final float speed;
        public SpeakingListener listener = null;
        /**
         * Set when the task is superseded or stopped; its callbacks then reach no one, even if the
         * id still matches.
         */
        public boolean discard = false;
        /**
         * Set only by a matching, non-discarded onDone; pause, stop and applySettings read it to
         * treat the task as finished.
         */
        public boolean playComplete = false;

        public SystemTtsTask(String text, float speed, int taskId, SpeakingListener listener) {
            this.text = text;
            this.speed = speed;
            this.listener = listener;
            // The id is the decimal task number, and the engine's callbacks are matched against it
            // as a string.
            this.mUtteranceId = Integer.toString(taskId);
        }

        /**
         * The new copy starts with discard and playComplete false, so it is live as soon as it
         * becomes mRunningTask.
         */
        public SystemTtsTask(TtsEngineSystemImpl.SystemTtsTask oldTask, int taskId, float speed) {
            this.text = oldTask.text;
            this.speed = speed;
            this.listener = oldTask.listener;
            this.mUtteranceId = Integer.toString(taskId);
        }

        /**
         * Reports error code 0 with the utterance id as the message, since this callback has no
         * engine error code.
         */
        public void onError(final String utteranceId) {
            MainThread.run(new Runnable() {
                public void run() {
                    if(TextUtils.equals(SystemTtsTask.this.mUtteranceId, utteranceId)) {
                        if(!SystemTtsTask.this.discard) {
                            SystemTtsTask.this.listener.onSpeakingError(0, utteranceId);
                        }

                    }
                }
            });
        }

        /**
         * Here the engine's error code is passed through unchanged.
         */
        public void onError(final String utteranceId, final int tempErrorCode) {
            MainThread.run(new Runnable() {
                public void run() {
                    if(TextUtils.equals(SystemTtsTask.this.mUtteranceId, utteranceId)) {
                        if(!SystemTtsTask.this.discard) {
                            SystemTtsTask.this.listener.onSpeakingError(tempErrorCode, utteranceId);
                        }

                    }
                }
            });
        }

        public void onStart(final String utteranceId) {
            MainThread.run(new Runnable() {
                public void run() {
                    if(TextUtils.equals(SystemTtsTask.this.mUtteranceId, utteranceId)) {
                        if(!SystemTtsTask.this.discard) {
                            SystemTtsTask.this.listener.onSpeakingStart(utteranceId);
                        }

                    }
                }
            });
        }

        /**
         * Marking the task complete makes later pause and stop calls do nothing for it until a new
         * task is started.
         */
        public void onDone(final String utteranceId) {
            MainThread.run(new Runnable() {
                public void run() {
                    if(TextUtils.equals(SystemTtsTask.this.mUtteranceId, utteranceId)) {
                        if(!SystemTtsTask.this.discard) {
                            SystemTtsTask.this.playComplete = true;
                            SystemTtsTask.this.listener.onSpeakingEnd(utteranceId);
                        }

                    }
                }
            });
        }

        public void onStop(final String utteranceId) {
            MainThread.run(new Runnable() {
                public void run() {
                    if(TextUtils.equals(SystemTtsTask.this.mUtteranceId, utteranceId)) {
                        if(!SystemTtsTask.this.discard) {
                            ;
                        }
                    }
                }
            });
        }
    }
}
