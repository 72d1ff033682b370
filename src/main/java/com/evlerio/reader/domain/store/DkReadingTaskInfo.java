package com.evlerio.reader.domain.store;

import android.graphics.Bitmap;

/**
 * The reading task's answer to an upload of reading time: when to report next (seconds) and the
 * task finished by it, if any.
 */
public class DkReadingTaskInfo {
    public int nextTime = 0;
    public FinishInfo finishInfo = null;

    public DkReadingTaskInfo() {
    }

    public static class FinishInfo {
        public String name = "";
        public String detail = "";
        public String desc = "";
        public String actionUrl = "";
        public Bitmap icon = null;

        public FinishInfo() {
        }
    }
}
