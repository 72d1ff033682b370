/*
 * Starts and ends a voice capture session whose begin, text, end and errors arrive through the
 * nested callback.
 */
package com.evlerio.xiaoai;

public interface XiaoAiInterface {

    void startAudioInput(XiaoAiSpeechCallback callback);

    void endAudioInput();

  public  interface XiaoAiSpeechCallback{
        void speechBegin();
        void speechEnd();
        void callback(String query);
        void error(String info);
    }
}
