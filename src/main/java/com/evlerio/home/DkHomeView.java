/*
 * Home screen shell with two frames, one for the current main page and one for the tab bar, and
 * each frame holds at most one view. Setting a new view removes the previous one first, and
 * passing the view already shown changes nothing.
 */
package com.evlerio.home;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.reader.common.ui.DkDecorView;

public class DkHomeView extends DkDecorView{
    private final FrameLayout mContentView;
    private final FrameLayout mTabbarContentView;

    private View mTabbarView = null;
    private View mTopicPage = null;


    public DkHomeView(Activity activity) {
        super(activity);
        // Inflated without attaching, so the view is handed to setContentView on its own.
        setContentView(LayoutInflater.from(getContext()).inflate(R.layout.home__main_view, this ,false));
        mContentView = (FrameLayout)findViewById(R.id.home__content__view);
        mTabbarContentView = (FrameLayout)findViewById(R.id.home__main_view__tabbar_content_view);
    }

    /**
     * A null view is ignored and the current tab bar stays in place.
     */
    public void setTabbarView(View view){
        if(view!=null && view != mTabbarView){
            mTabbarContentView.removeView(mTabbarView);
            mTabbarView = view;
            mTabbarContentView.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    void addMainView(View view){
        if(view==mTopicPage)
            return;

        if(mTopicPage!=null)
            mContentView.removeView(mTopicPage);
        mContentView.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTopicPage = view;
    }

}
