package com.evlerio.kernel.epublib;

/**
 * A form of exercises in a chapter.
 */
public class DkeExerciseFormInfo {
    public String mFormId = "";
}
