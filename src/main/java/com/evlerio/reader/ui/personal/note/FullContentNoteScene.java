/*
 * Shows one note's text full screen, under a header whose back button closes the scene.
 */
package com.evlerio.reader.ui.personal.note;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.ui.general.DkListTextView;

public class FullContentNoteScene extends Scene<SimpleHeader> {
    public FullContentNoteScene(ManagedContextBase context, SceneContext sceneContext, String content) {
        super(context, sceneContext);
        FrameLayout view = new FrameLayout(getContext());
        int padding = UiUtils.dip2px(getContext(), 25f);
        // Sets 25dp padding on the left and right, 15dp on top and none at the bottom, converted
        // to pixels for the screen density.
        view.setPadding(padding, UiUtils.dip2px(getContext(), 15f), padding, 0);
        DkListTextView dkListTextView = new DkListTextView(getContext());
        dkListTextView.setText(content);
        // The text fills the padded frame.
        view.addView(dkListTextView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(view);
    }

    @Override
    public void updateHeader(SimpleHeader simpleHeader) {
        simpleHeader.mTitle.setText("我的想法");
        // Back closes this scene and returns to the scene that pushed it.
        simpleHeader.mBack.setOnClickListener((v -> {
            pop();
        }));
    }
}
