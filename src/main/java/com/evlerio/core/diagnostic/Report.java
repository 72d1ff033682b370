package com.evlerio.core.diagnostic;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A record of something measured between {@link Debugger#startRecord} and
 * {@link Debugger#finishRecord}. Its items are its public {@link ReportItem} fields.
 */
public class Report {
    /**
     * Turns an item's value into the text reported.
     */
    public interface Converter {
        String convert(Object value);
    }

    public static class ReportItem<T> {
        private final String mName;
        private final Converter mConverter;
        private T mValue = null;
        private boolean mHasValue = false;

        public ReportItem(String name) {
            this(name, null);
        }

        public ReportItem(String name, Converter converter) {
            mName = name;
            mConverter = converter;
        }

        public String getName() {
            return mName;
        }

        public T getValue() {
            return mValue;
        }

        public void setValue(T value) {
            mValue = value;
            mHasValue = true;
        }

        public boolean hasValue() {
            return mHasValue;
        }

        public String formatValue() {
            if (mConverter != null) {
                return mConverter.convert(mValue);
            }
            return String.valueOf(mValue);
        }
    }

    /**
     * The key the report was started under.
     */
    public String key = "";
    public long startMillis = 0;
    /**
     * Milliseconds since the report was started, brought up to date before each fill.
     */
    public long elapsedMillis = 0;

    public Report() {
    }

    /**
     * The report's name: its {@link ReportConfig} name, else its class name.
     */
    public String getReportName() {
        ReportConfig config = getClass().getAnnotation(ReportConfig.class);
        return config != null ? config.name() : getClass().getSimpleName();
    }

    /**
     * The items holding a value, by their formatted names.
     */
    public Map<String, String> getItems() {
        LinkedHashMap<String, String> items = new LinkedHashMap<String, String>();
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !ReportItem.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    ReportItem<?> item = (ReportItem<?>) field.get(this);
                    if (item != null && item.hasValue()) {
                        items.put(formatItemName(item), item.formatValue());
                    }
                } catch (IllegalAccessException e) {
                    // not readable: left out
                }
            }
        }
        return items;
    }

    protected String formatItemName(ReportItem<?> item) {
        return item.getName();
    }

    /**
     * Called once the report is finished; by default it is written to the debug log.
     */
    protected void finish() {
        Debugger.get().printLine(LogLevel.EVENT, "report", "%s%s %s", getReportName(),
                key == null || key.isEmpty() ? "" : "(" + key + ")", getItems());
    }
}
