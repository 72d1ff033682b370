package com.evlerio.reader.statistic;

import com.evlerio.core.diagnostic.Report;

import java.util.HashMap;

/**
 * A report that, when finished, is also recorded as one event of the analytics manager: the report's name
 * with its items as parameters.
 */
public class UmengReport extends Report {

    /**
     * Puts a number into the range it falls in, e.g. with bounds 100, 300: 50 gives "<100", 150 gives
     * "100-300" and 400 gives ">=300".
     */
    public static class ToRange implements Report.Converter {
        private final long[] mBounds;

        public ToRange(long... bounds) {
            mBounds = bounds;
        }

        @Override
        public String convert(Object value) {
            if (!(value instanceof Number)) {
                return String.valueOf(value);
            }
            long v = ((Number) value).longValue();
            if (mBounds.length == 0) {
                return String.valueOf(v);
            }
            if (v < mBounds[0]) {
                return "<" + mBounds[0];
            }
            for (int i = 1; i < mBounds.length; i++) {
                if (v < mBounds[i]) {
                    return mBounds[i - 1] + "-" + mBounds[i];
                }
            }
            return ">=" + mBounds[mBounds.length - 1];
        }
    }

    @Override
    protected void finish() {
        super.finish();
        UmengManager.get().onEvent(getReportName(), new HashMap<String, String>(getItems()));
    }
}
