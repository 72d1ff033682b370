// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: the speech recognizer's events and results.
package com.xiaomi.ai.api;

import java.util.ArrayList;
import java.util.List;

public class SpeechRecognizer {
    public static class Recognize {
    }

    public static class RecognizeStreamFinished {
    }

    public static class RecognizeResultItem {
        private final String mText;

        public RecognizeResultItem(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }
    }

    public static class RecognizeResult {
        private final List<RecognizeResultItem> mResults;
        private final boolean mIsFinal;

        public RecognizeResult(List<RecognizeResultItem> results, boolean isFinal) {
            mResults = results == null ? new ArrayList<RecognizeResultItem>() : results;
            mIsFinal = isFinal;
        }

        public List<RecognizeResultItem> getResults() {
            return mResults;
        }

        public boolean isFinal() {
            return mIsFinal;
        }
    }
}
