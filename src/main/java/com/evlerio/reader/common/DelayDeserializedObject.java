package com.evlerio.reader.common;

/** 表示延迟反序列化数据的对象。
 * <p>
 * 在超大量数据展示时，因部分数据无需立刻使用，
 * 所以基类可以不解析具体数据，在需要时再解析。
 * </p>
 */
public abstract class DelayDeserializedObject {
    /** {@code true} 表示已经反序列化 */
    private boolean mDeserialized = false;
    /** 需要反序列化的文本 */
    protected String mSerializedText;

    /**
     * 构造延迟反序列化对象。
     *
     * @param serializedText 未反序列化的文本
     */
    protected DelayDeserializedObject(String serializedText) {
        mSerializedText = serializedText;
    }

    /**
     * 反序列化对象。
     */
    public final void deserialize() {
        // The flag is set before onDeserialize runs, so a call back into deserialize from it does
        // nothing.
        if (!mDeserialized) {
            mDeserialized = true;
            onDeserialize();
            // The text is dropped once parsed, so subclasses may read mSerializedText only inside
            // onDeserialize.
            mSerializedText = null;
        }
    }

    /**
     * 继承此方法，用于处理具体的反序列化操作。
     */
    protected abstract void onDeserialize();
}
