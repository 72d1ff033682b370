/*
 * Single-value counterpart of the list carrier. writeToParcel marshals the held Parcelable into
 * the shared MMKV under a generated key, then writes the key, the value's runtime class name and
 * the MMKV handle. The receiving constructor reverses this, rebuilding the value through that
 * class's CREATOR found by reflection.
 */
package com.evlerio.reader.services;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.ParcelableMMKV;

import java.lang.reflect.Field;

public class DkAidlBasicObject<T extends Parcelable> implements Parcelable {
    public static final  Creator<DkAidlBasicObject> CREATOR = new Creator<DkAidlBasicObject>() {
        @Override
        public DkAidlBasicObject createFromParcel(Parcel source) {
            return new DkAidlBasicObject(source);
        }

        @Override
        public DkAidlBasicObject[] newArray(int size) {
            return new DkAidlBasicObject[size];
        }
    };
    private static       int      indexNum;
    private              Parcelable mValue;
    MMKV                           tempMMKV;
    private              ParcelableMMKV parcelableMMKV;
    private              String         mmkvKey;

    public DkAidlBasicObject(MMKV mmkv) {
        tempMMKV = mmkv;
        // The handle is built once here and written by every writeToParcel call.
        parcelableMMKV = new ParcelableMMKV(tempMMKV);
        int index;
        synchronized (DkAidlBasicObject.class) {
            index = ++indexNum;
        }
        // Millis plus the class-wide counter, so objects made in the same millisecond still get
        // different keys.
        mmkvKey = String.valueOf(System.currentTimeMillis()) + "_" + index;
    }

    public void setValue(T value) {
        mValue = value;
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        return (T) mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Any failure is swallowed and leaves mValue null. This includes a null value, for which the
     * writer sent a null class name.
     */
    private <T extends Parcelable> DkAidlBasicObject(Parcel parcel) {
        mmkvKey = parcel.readString();
        Parcel p = Parcel.obtain();
        try {
            String valueClassName = parcel.readString();
            parcelableMMKV = parcel.readParcelable(ParcelableMMKV.class.getClassLoader());
            MMKV readMMKV = parcelableMMKV.toMMKV();

            byte[] data = readMMKV.decodeBytes(mmkvKey);
            // Removed before unmarshalling, so the entry is gone even when rebuilding the value
            // fails.
            readMMKV.removeValueForKey(mmkvKey);
            p.unmarshall(data, 0, data.length);
            p.setDataPosition(0);
            Field creatorField = Class.forName(valueClassName).getField("CREATOR");
            mValue = ((DkAidlBasicObject.Creator<T>) creatorField.get(null)).createFromParcel(p);
        } catch (Exception e) {

        } finally {
            p.recycle();
        }

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mmkvKey);

        if (mValue != null) {
            Parcel p = Parcel.obtain();
            try {
                mValue.writeToParcel(p, flags);
                byte[] data = p.marshall();
                tempMMKV.encode(mmkvKey, data);
            } finally {
                p.recycle();
            }
            // Runtime class name, so the receiver rebuilds the concrete type through its own
            // CREATOR.
            dest.writeString(mValue.getClass().getName());
        } else {
            dest.writeString(null);
        }
        dest.writeParcelable(parcelableMMKV, 0);
    }


}
