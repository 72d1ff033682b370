/*
 * Describes one named, numbered step of app cold start: stages are ordered by number, flagged as
 * discardable or not, and turned into a reporter event stamped with the current time in
 * milliseconds. The private constructor means instances come from the createStage factories.
 */
package com.evlerio.reader.domain.statistics;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ColdStartStage {
    public static final int INIT_STAGE = 0;
    public static final int FIRST_STAGE = 1;
    public static final int SECOND_STAGE = 2;
    public static final int LAST_STAGE = 3;

    /**
     * Source-only annotation that lets lint check int arguments against the four stage constants.
     */
    @IntDef({INIT_STAGE, FIRST_STAGE, SECOND_STAGE, LAST_STAGE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface StageNumber {

    }

    private final String mName;
    private final int mStageNumber;
    private final boolean mDiscardable;

    private ColdStartStage(@NonNull String name, @StageNumber int stageNumber, boolean discardable) {
        this.mName = name;
        this.mStageNumber = stageNumber;
        this.mDiscardable = discardable;
    }

    /**
     * Strict comparison, so a stage is never after one with the same number.
     */
    public boolean after(@NonNull ColdStartStage beforeStage) {
        return this.mStageNumber > beforeStage.mStageNumber;
    }

    public boolean discardable() {
        return mDiscardable;
    }

    public static ColdStartStage createStage(@NonNull String name, @StageNumber int stageNumber, boolean discardable) {
        return new ColdStartStage(name, stageNumber, discardable);
    }

    /**
     * Discardable defaults to true.
     */
    public static ColdStartStage createStage(@NonNull String name, @StageNumber int stageNumber) {
        return new ColdStartStage(name, stageNumber, true);
    }

    public DkReporter.Event toEvent() {
        DkReporter.Event event = new DkReporter.Event();
        event.name = "m/cold_start/" + mName;
        // The timestamp is taken when toEvent runs, not when the stage was created.
        event.params = new String[]{"ts", "" + System.currentTimeMillis()};
        return event;
    }

    public boolean isLast() {
        return this.mStageNumber == LAST_STAGE;
    }
}
