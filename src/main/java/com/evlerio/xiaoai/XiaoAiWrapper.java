/*
 * Builds and owns the speech engine, exposes voice capture through XiaoAiInterface, and relays
 * engine events to the caller's callback. The constructor configures and creates the engine and
 * registers instruction, error and connection handlers, which all post to one main-looper handler.
 * It then gives the engine to DkSpeechRecognizerManager and starts it on a background thread.
 * startAudioInput either begins capture at once or parks it until the engine has started. The
 * handler delivers begin, text, end and error to the stored callback and stops capture on end or
 * error. startup stores the instance that get returns.
 */
package com.evlerio.xiaoai;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.sys.MainThread;
import com.xiaomi.ai.android.capability.ConnectionCapability;
import com.xiaomi.ai.android.capability.ErrorCapability;
import com.xiaomi.ai.android.capability.InstructionCapability;
import com.xiaomi.ai.android.core.Engine;
import com.xiaomi.ai.api.Settings;
import com.xiaomi.ai.api.SpeechRecognizer;
import com.xiaomi.ai.api.common.Instruction;
import com.xiaomi.ai.core.AivsConfig;
import com.xiaomi.ai.error.AivsError;

import java.util.List;

public class XiaoAiWrapper implements XiaoAiInterface,Singleton {

    private static final String TAG = InstructionCapabilityImpl.class.getSimpleName();
    /**
     * Field initializers run before the constructor body, so the handler exists when the
     * capabilities are registered with it.
     */
    private SpeechHandler mSpeechHandler = new SpeechHandler();
    static SingletonWrapper<XiaoAiWrapper> mSingleton = new SingletonWrapper<XiaoAiWrapper>();

    private Engine mEngine;
    /**
     * Callback of the current or parked session. It is cleared after end or error, so later
     * messages for that session reach nobody.
     */
    private XiaoAiSpeechCallback mCallBack=null;
    private static final String APP_OAUTH_CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * mEnginInitFlag becomes true after the first successful start and is never reset.
     * mEnginInitError marks a failed start so that the next startAudioInput retries.
     */
    private boolean mEnginInitFlag = false;
    private boolean mEnginInitError = false;
    /**
     * Session parked while the engine has not started. It is handed to the main thread after a
     * successful start and dropped on failure.
     */
    private Runnable mDelayRunnable = null;

    public XiaoAiWrapper(Context context) {
        AivsConfig config = new AivsConfig();
        //环境变量
        config.putInt("aivs.env", 0);
        config.putInt("asr.vad_type", 1);
        config.putString("asr.codec", "OPUS");

        config.putInt("connection.keep_alive_type", 1);
        config.putInt("auth.req_token_mode", 0);
        //CLIENT ID
        config.putString("auth.client_id", APP_OAUTH_CLIENT_ID);
        //客户端发起验证签名使用的key，调试包与正式包不同
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
            config.putString("auth.anonymous.api_key", "YOUR_DEBUG_API_KEY");
        } else {
            config.putString("auth.anonymous.api_key", "YOUR_RELEASE_API_KEY");
        }
        //客户端发起验证签名使用的密钥
        config.putString("auth.anonymous.sign_secret", "YOUR_SIGN_SECRET");
        Settings.ClientInfo clientInfo = new Settings.ClientInfo();
        mEngine = Engine.create(context, config, clientInfo, 5);

        mEngine.registerCapability(new InstructionCapabilityImpl(mSpeechHandler));
        mEngine.registerCapability(new ErrorCapabilityImpl(mSpeechHandler));
        mEngine.registerCapability(new ConnectionCapabilityImpl(mSpeechHandler));

        // startEngine returns before the engine is up, so capture requests that arrive first are
        // parked in mDelayRunnable.
        DkSpeechRecognizerManager.getInstance().init(mEngine);
        startEngine();
    }

    public static void startup(Context context){
        // Each call builds a new wrapper, and with it a new engine and start thread.
        mSingleton.set(new XiaoAiWrapper(context));
    }

    public static XiaoAiInterface get() {
        return mSingleton.get();
    }

    /**
     * Work runs on the main thread. A previous start failure triggers a retry. If the engine is
     * not started yet, the session is parked in mDelayRunnable and run after a successful start; a
     * newer request overwrites an older pending one. The callback is stored when the session
     * begins or is parked.
     */
    @Override
    public void startAudioInput(XiaoAiSpeechCallback callback) {

        MainThread.run(new Runnable() {
            @Override
            public void run() {

                if (mEnginInitError) {
                    mEnginInitError = false;
                    startEngine();
                }
                Runnable innerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mCallBack = callback;
                        DkSpeechRecognizerManager.getInstance().startAudioInput();
                    }
                };
                if (mEnginInitFlag) {
                    innerRunnable.run();
                } else {
                    mCallBack = callback;
                    mDelayRunnable = innerRunnable;
                }
            }
        });
    }

    @Override
    public void endAudioInput() {
        // Runs on the caller's thread. The recognizer manager's lock orders it against
        // startAudioInput.
        DkSpeechRecognizerManager.getInstance().stopAudioInput();
    }

    /**
     * Engine.start runs on a new thread. The synchronized modifier covers only creating that
     * thread, not the start itself.
     */
    private synchronized void startEngine() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!mEngine.start()) {
                    Log.e("XiaoAi", "Engine start failed, retry");
                    mEnginInitError = true;
                    mDelayRunnable = null;
                    // A caller whose session was parked already has its callback stored, so it
                    // receives this error. Its next startAudioInput retries the start.
                    mSpeechHandler.obtainMessage(SpeechHandler.ERROR_OCCUR, "Engine init error").sendToTarget();
                } else {
                    mEnginInitError = false;
                    mEnginInitFlag = true;
                    // Hands the parked session to the main thread. The field itself is not cleared
                    // here.
                    MainThread.run(mDelayRunnable);
                }
            }
        }).start();
    }

    static public class ConnectionCapabilityImpl extends ConnectionCapability {
        private final SpeechHandler mSpeechHandler;

        public ConnectionCapabilityImpl(@NonNull SpeechHandler speechHandler) {
            mSpeechHandler = speechHandler;
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
            // A disconnect is reported as an error, which also clears the callback and stops
            // capture.
            mSpeechHandler.obtainMessage(SpeechHandler.ERROR_OCCUR, "Connection error").sendToTarget();
        }

        @Override
        public String onGetSSID() {
            return null;
        }
    }

    static public class ErrorCapabilityImpl extends ErrorCapability {
        private final SpeechHandler mSpeechHandler;

        public ErrorCapabilityImpl(@NonNull SpeechHandler speechHandler) {
            mSpeechHandler = speechHandler;
        }

        @Override
        public void onError(AivsError aivsError) {
            // The engine's error message text becomes the argument of the callback's error method.
            mSpeechHandler.obtainMessage(SpeechHandler.ERROR_OCCUR, aivsError.getErrorMessage()).sendToTarget();
        }
    }

    static public class InstructionCapabilityImpl extends InstructionCapability {
        private final SpeechHandler mSpeechHandler;
        public InstructionCapabilityImpl(@NonNull SpeechHandler speechHandler) {
            mSpeechHandler = speechHandler;
        }

        @Override
        public boolean process(Instruction instruction) {
            String namespace = instruction.getNamespace();
            // Only the SpeechRecognizer namespace is forwarded. Other instructions are ignored,
            // and every instruction gets false.
            switch (namespace) {
                case "SpeechRecognizer":
                    processSpeechRecognizer(instruction);
                    break;
            }
            return false;
        }

        private void processSpeechRecognizer(Instruction instruction) {
            // Every SpeechRecognizer instruction, whatever its name, first sends
            // START_SPEECH_DETECTED. So speechBegin fires once per partial result, not once per
            // session.
            mSpeechHandler.obtainMessage(SpeechHandler.START_SPEECH_DETECTED, instruction.getNamespace() + ":" + instruction.getName()).sendToTarget();
            String name = instruction.getFullName();
            switch (name) {
                case "SpeechRecognizer.RecognizeResult":
                    SpeechRecognizer.RecognizeResult payload = (SpeechRecognizer.RecognizeResult) instruction.getPayload();
                    List<SpeechRecognizer.RecognizeResultItem> results = payload.getResults();

                    // Partial and final results both send the top result's text. A final result
                    // also sends END_SPEECH_DETECTED. For a final "hello", the handler calls
                    // callback("hello") and then speechEnd, because both messages are queued in
                    // order from one thread.
                    if (results.size() > 0) {
                        String asr = results.get(0).getText();
                        mSpeechHandler.obtainMessage(SpeechHandler.RECEIVE_SPEECH_TO_TEXT, asr).sendToTarget();
                    }
                    if (payload.isFinal()) {

                        String noae = results.size() > 0 ? results.get(0).getText() : null;
                        mSpeechHandler.obtainMessage(SpeechHandler.END_SPEECH_DETECTED, noae).sendToTarget();
                    }
                    break;
                default:
                    Log.d(TAG, "processSpeechRecognizer: unhandled name:" + name);
                    break;
            }
        }
    }

    /**
     * Non-static so it can read and clear the wrapper's mCallBack. It is bound to the main looper,
     * so every callback method runs on the main thread, where startAudioInput also sets mCallBack.
     */
    public class SpeechHandler extends Handler {
        public static final int START_SPEECH_DETECTED = 1;
        public static final int RECEIVE_SPEECH_TO_TEXT = 2;
        public static final int END_SPEECH_DETECTED = 3;
        public static final int ERROR_OCCUR = -1;

        public SpeechHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Error and end each notify the callback once, drop it, and stop capture even when
                // no callback is set.
                case ERROR_OCCUR:
                    if (mCallBack != null) {
                        mCallBack.error((String) msg.obj);
                        mCallBack = null;
                    }
                    DkSpeechRecognizerManager.getInstance().stopAudioInput();
                    break;
                case START_SPEECH_DETECTED:
                    if (mCallBack != null) {
                        mCallBack.speechBegin();
                    }
                    break;

                case RECEIVE_SPEECH_TO_TEXT:
                    String asr = (String) msg.obj;
                    if (mCallBack != null) {
                        mCallBack.callback(asr);
                    }

                    break;

                case END_SPEECH_DETECTED:
                    if (mCallBack != null) {
                        mCallBack.speechEnd();
                        mCallBack = null;
                    }
                    DkSpeechRecognizerManager.getInstance().stopAudioInput();
                    break;

            }
        }
    }



}
