/*
 * ImageView that acts as a two-state check box. XML attributes give the starting state and one
 * background drawable for each state. A click flips the state, swaps the background and notifies
 * the OnCheckStateChangedListener. Clicks reach changeState through the wrapper that the
 * overridden setOnClickListener puts around any caller listener, so toggling keeps working
 * whatever listener is set later.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.evlerio.readercore.R;

/**
 * 可在选中和未选中状态间切换的ImageView
 */
public class ImageViewCheckBox extends ImageView {

    /**
     * State codes stored in mDefaultBackground and matched against the default_state XML integer.
     */
    public static final int CHECK_STATE_CHECKED = 2;
    public static final int CHECK_STATE_UNCHECKED = 1;

    public interface OnCheckStateChangedListener{
        void onCheckStateChanged(boolean checked);
    }

    /**
     * Current check state, 1 or 2, read from default_state and flipped by changeState.
     */
    @DrawableRes
    private int mCheckBackground;
    @DrawableRes private int mUnCheckBackground;
    @DrawableRes private int mDefaultBackground;

    private OnCheckStateChangedListener checkStateChangedListener;


    public ImageViewCheckBox(Context context) {
        this(context, null);
    }

    public ImageViewCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs){
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,R.styleable.ImageViewCheckBox);
        mDefaultBackground = typedArray.getInteger(R.styleable.ImageViewCheckBox_default_state,CHECK_STATE_UNCHECKED);
        // A missing drawable attribute yields id 0, and setBackgroundResource(0) clears the
        // background for that state.
        mCheckBackground = typedArray.getResourceId(R.styleable.ImageViewCheckBox_checked_state,0);
        mUnCheckBackground = typedArray.getResourceId(R.styleable.ImageViewCheckBox_unchecked_state,0);
        setBackgroundByCheckState();

        // Setting a no-op listener installs the toggling wrapper, so clicks flip the state even if
        // no caller ever sets a listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Returns the styled attributes to the framework; it must come after the last read from
        // typedArray.
        typedArray.recycle();
    }

    /**
     * 获取当前状态
     * @return CHECK_STATE_CHECKED or CHECK_STATE_UNCHECKED
     */
    public int getCurrentState(){
        return mDefaultBackground;
    }

    /**
     * 是否选中
     */
    public boolean isChecked(){
        return getCurrentState() == CHECK_STATE_CHECKED;
    }

    /**
     * 切换状态
     */
    public void changeState(){
        // A state other than 1 or 2 is left unchanged: the background then uses the checked
        // drawable, isChecked returns false and notifyListener reports nothing.
        if(mDefaultBackground == CHECK_STATE_UNCHECKED){
            mDefaultBackground = CHECK_STATE_CHECKED;
        }else if(mDefaultBackground == CHECK_STATE_CHECKED){
            mDefaultBackground = CHECK_STATE_UNCHECKED;
        }
        // The background is updated before the listener runs, so a listener already sees the new
        // look.
        setBackgroundByCheckState();
        notifyListener();
    }

    private void setBackgroundByCheckState(){
        if(mDefaultBackground == CHECK_STATE_UNCHECKED){
            setBackgroundResource(mUnCheckBackground);
        }else{
            setBackgroundResource(mCheckBackground);
        }
    }

    private void notifyListener(){
        if(checkStateChangedListener == null){
            return;
        }
        if(mDefaultBackground == CHECK_STATE_UNCHECKED){
            checkStateChangedListener.onCheckStateChanged(false);
        }else if(mDefaultBackground == CHECK_STATE_CHECKED){
            checkStateChangedListener.onCheckStateChanged(true);
        }
    }


    @Override
    public void setOnClickListener(@Nullable final OnClickListener listener) {
        // The caller's listener runs first and the state flips afterwards, so inside the caller's
        // onClick isChecked still returns the old state.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onClick(v);
                }
                changeState();
            }
        });
    }

    public void setOnCheckStateChangedListener(OnCheckStateChangedListener listener){
        checkStateChangedListener = listener;
    }
}
