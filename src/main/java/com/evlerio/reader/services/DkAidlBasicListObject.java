/*
 * Carries a list of Parcelables across Binder by storing the marshalled list in a shared MMKV
 * under a generated key, so the parcel itself holds only the key, the element class name and the
 * MMKV handle. The sender builds the object with an MMKV, calls setValue, and lets writeToParcel
 * store the bytes. The receiving CREATOR rebuilds the MMKV from its handle, decodes and unmarshals
 * the bytes, finds the element CREATOR by reflection, and then deletes the key.
 */
package com.evlerio.reader.services;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.ParcelableMMKV;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.LinkedList;
import java.util.List;

public class DkAidlBasicListObject<T extends Parcelable> implements Parcelable {
    public static final Creator<DkAidlBasicListObject> CREATOR = new Creator<DkAidlBasicListObject>() {
        @Override
        public DkAidlBasicListObject createFromParcel(Parcel source) {
            return new DkAidlBasicListObject(source);
        }

        @Override
        public DkAidlBasicListObject[] newArray(int size) {
            return new DkAidlBasicListObject[size];
        }
    };
    /**
     * Class-wide counter appended to every key; it is incremented under the class lock.
     */
    private static       int               indexNum;
    private              List<T>           mListValue;
    private              String            mValueClassName;
    private MMKV mAshmemMMKV;
    private              List<ParcelableMMKV> _result;
    private              String               mmkvKey;


    /**
     * Reads in the order writeToParcel writes: key, class name, then MMKV handle. Any failure is
     * swallowed and leaves an empty list, never null.
     */
    private <T extends Parcelable> DkAidlBasicListObject(Parcel parcel) {
        mListValue = new LinkedList<>();
        mmkvKey = parcel.readString();
        Parcel p = Parcel.obtain();

        try{
            mValueClassName = parcel.readString();
            ParcelableMMKV parcelableMMKV = parcel.readParcelable(ParcelableMMKV.class.getClassLoader());
            MMKV readMMKV = parcelableMMKV.toMMKV();
            byte[] data = readMMKV.decodeBytes(mmkvKey);
            p.unmarshall(data, 0, data.length);
            p.setDataPosition(0);
            // The class name must name a class with a public static CREATOR field; otherwise
            // getField throws and the list stays empty.
            Field creatorField = Class.forName(mValueClassName).getField("CREATOR");
            try{
                AbstractList list = p.createTypedArrayList((Creator) creatorField.get(null));
                mListValue = list == null ? new LinkedList<>() : list;
            }catch(Exception e){
                mListValue = new LinkedList<>();
            }

            // The key is deleted after reading, so each stored payload is decoded once and does
            // not stay in the shared MMKV.
            readMMKV.remove(mmkvKey);

        }catch (Exception e){

        }finally {
            p.recycle();
        }
    }



    public DkAidlBasicListObject(MMKV mmkv){
        mListValue = new LinkedList<>();
        mAshmemMMKV = mmkv;
        int index;
        synchronized (DkAidlBasicListObject.class) {
            index = ++indexNum;
        }
        // The key combines the current millis with the counter, so two objects built in the same
        // millisecond (say, counters 4 and 5) still get distinct keys ending in _4 and _5.
        mmkvKey = String.valueOf(System.currentTimeMillis()) + "_" + index;
    }

    /**
     * className travels in the parcel and is passed to Class.forName on the receiver, so it must
     * be the element type's binary name.
     */
    public void setValue(List<T> listValue, String className) {
        mListValue = listValue;
        mValueClassName = className;
    }

    public List<T> getListValue(){
        return mListValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mmkvKey);

        if (mListValue != null) {
            Parcel p = Parcel.obtain();
            try {
                // writeTypedList pairs with createTypedArrayList on the reading side; the bytes
                // hold only the elements, not their class.
                p.writeTypedList(mListValue);
                byte[] data = p.marshall();
                if(mAshmemMMKV != null) {
                    mAshmemMMKV.encode(mmkvKey,data);
                }
            } finally {
                p.recycle();
            }
        }
        dest.writeString(mValueClassName);

        if (mAshmemMMKV != null) {
            ParcelableMMKV result = null;
            result = new ParcelableMMKV(mAshmemMMKV);
            dest.writeParcelable(result, 0);
        }
    }


}
