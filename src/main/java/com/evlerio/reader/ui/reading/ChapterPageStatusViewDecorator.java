/*
 * Styles an inflated chapter status view to match the current document's layout and render
 * settings. decorateView pads the container vertically and colors an optional divider, then hands
 * the name and tip text views to two helpers.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.view.View;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.readercore.R;

public class ChapterPageStatusViewDecorator {
    public void decorateView(Context context, ReadingFeature readingFeature, View statusView, String chapterName, int chapterNameColor, int contentColor, int backgroundColor) {
        // Page padding drives every inset. If the top padding is 40px and 10dp converts to 20px,
        // the container's top padding becomes 60px; its horizontal padding stays 0 and goes on the
        // text views instead.
        DocLayoutParams docLayoutParams = readingFeature.getDocument().getLayoutParams();
        DocRenderParams docRenderParams = readingFeature.getDocument().getRenderParams();
        // 上下边距取页面边距再加10dp
        statusView.setPadding(0, docLayoutParams.getPagePadding().top  + UiUtils.dip2px(context, 10), 0, docLayoutParams.getPagePadding().bottom + UiUtils.dip2px(context, 10));

        View divider = statusView.findViewById(R.id.reading__chapter_not_purchased_view__divider);
        // The divider may be absent from the layout, so it is colored only when found; the name
        // and tip views have no such check and must exist.
        if (divider != null) {
            divider.setBackgroundColor(backgroundColor);
        }

        // 设置章节名称信息
        DkTextView nameView = statusView.findViewById(R.id.reading__chapter_not_purchased_view__name);
        initNameView(nameView, docLayoutParams, docRenderParams, chapterName, chapterNameColor);

        // 预览内容信息
        DkTextView previewTextView = statusView.findViewById(R.id.reading__chapter_not_purchased_view__tip);
        initPreviewText(previewTextView, docLayoutParams, docRenderParams, contentColor);

    }

    // 设置名字显示text
    private void initNameView(DkTextView nameView, DocLayoutParams layoutParams, DocRenderParams docRenderParams, String chapterName, int color) {
        // Left and right page padding align the name with the page body text.
        nameView.setPadding(layoutParams.getPagePadding().left, 0, layoutParams.getPagePadding().right, 0);
        nameView.setChsToChtChars(docRenderParams.mChsToChtChars);
        nameView.setText(chapterName);
        nameView.setTextColor(color);
    }

    // 预览内容初始化设置
    private void initPreviewText(DkTextView previewTextView, DocLayoutParams layoutParams, DocRenderParams docRenderParams, int color) {
        // Only styling is applied here and no text is set; the line gap follows the document's
        // mLineGap, and mChsToChtChars is copied from the render params as for the name.
        previewTextView.setPadding(layoutParams.getPagePadding().left, 0, layoutParams.getPagePadding().right, 0);
        previewTextView.setChsToChtChars(docRenderParams.mChsToChtChars);
        previewTextView.setFirstLineIndent(2);
        previewTextView.setLineGap(layoutParams.mLineGap);
        previewTextView.setTextColor(color);
    }
}
