package com.evlerio.reader.common;

/** 封装某一类型的对象，以方便使用。<br>
 * <p>
 * 常用于需要在匿名类对象中修改外部对象的情形。
 * </p>
 */
public class ObjectWrapper<T> {
    private T mValue = null;

    /**
     * 构造 objectWrapper。
     */
    public ObjectWrapper() {
        this(null);
    }

    /**
     * 构造对象。
     *
     * @param value 对象值
     */
    public ObjectWrapper(T value) {
        mValue = value;
    }

    /**
     * 表示是否存在过对象。注意，仅用此方法不能表示<code>null</code>也只是一个值。
     *
     * @return 若存在，则返回<code>true</code>
     */
    public boolean has() {
        // This cannot tell set(null) from never set; both return false.
        return mValue != null;
    }

    /**
     * 获取对象。
     *
     * @return 对象
     */
    public T get() {
        return mValue;
    }

    /**
     * 设置要封装的对象。
     *
     * @param value 结果对象
     */
    public void set(T value) {
        mValue = value;
    }

    /** 重置该对象，之后 {@link #has()} 返回 <code>false</code>。 */
    public void reset() {
        mValue = null;
    }
}
