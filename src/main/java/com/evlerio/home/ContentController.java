/*
 * Base for home scenes that wraps each scene's content view inside a DkDecorView. The decor view
 * goes to the parent as its home view, while getHomeView returns only the inner content view.
 */
package com.evlerio.home;

import android.view.LayoutInflater;
import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.common.ui.DkDecorView;

/**
 * 主页部分的场景管理基类
 */
public abstract class ContentController extends SceneController {
    private View mHomeView = null;
    /**
     * Field initializers run after super(context) returns, so getActivity() is already usable
     * here.
     */
    public final DkDecorView mDkDecorView = new DkDecorView(getActivity());

    public ContentController(ManagedContextBase context) {
        super(context);
        super.setHomeView(mDkDecorView);
    }

    @Override
    public View getHomeView() {
        return mHomeView;
    }

    @Override
    public void setHomeView(int resId) {
        setHomeView(LayoutInflater.from(getContext()).inflate(resId, mDkDecorView, false));
    }

    @Override
    public void setHomeView(View view) {
        mHomeView = view;
        mDkDecorView.addView(view);
    }
}
