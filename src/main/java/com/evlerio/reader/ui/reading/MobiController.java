/*
 * Specialises ReadingController for MOBI documents by returning MOBI-specific parts from its
 * factory methods: the interaction controller, the view, the reading feature, and layout and
 * render parameters. The base class's init methods fill the layout and render parameters. Page
 * anchors for content entries come from the document's single-page anchor. Page percent positions
 * come from MobiDocument. Reading orientation is left unchanged, and the reading feature always
 * reports non-fixed mode.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.mobi.MobiDocument;
import com.evlerio.reader.domain.document.mobi.MobiDocumentListener;
import com.evlerio.reader.domain.document.mobi.MobiLayoutParams;
import com.evlerio.reader.domain.document.mobi.MobiRenderParams;

public class MobiController extends ReadingController implements MobiDocumentListener {
    /**
     * 构造方法
     *
     * @param contextBase
     * @param book
     * @param anchor
     */
    public MobiController(ManagedContextBase contextBase, Book book, Anchor anchor) {
        super(contextBase, book, anchor);
    }

    /**
     * 创建 InteractionController
     *
     * @return
     */
    @Override
    protected ReadingInteractionController newInteractionController() {
        // Uses the base fields mReadingFeature and mReadingView as they are when the base class
        // calls this factory.
        return new MobiInteractionController(this.getContext(), this.mReadingFeature, this.mReadingView);
    }

    /**
     * 创建 View
     *
     * @return
     */
    @Override
    protected ReadingView newReadingView() {
        return new MobiView(this.getContext(), this);
    }

    /**
     * 创建 ReadingFeature 实现类
     *
     * @return
     */
    @Override
    protected ReadingFeatureImpl newReadingFeature() {
        return new MobiReadingFeatureImpl();
    }

    /**
     * 创建 布局相关参数
     *
     * @return
     */
    @Override
    protected DocLayoutParams newDocLayoutParams() {
        // A fresh MOBI object is filled with the common settings by the base class's
        // initDocLayoutParams before being returned.
        MobiLayoutParams pcsDocLayoutParams = new MobiLayoutParams();
        this.initDocLayoutParams(pcsDocLayoutParams);
        return pcsDocLayoutParams;
    }

    /**
     * 创建 渲染相关参数
     *
     * @return
     */
    @Override
    protected DocRenderParams newDocRenderParams() {
        MobiRenderParams pcsDocRenderParams = new MobiRenderParams();
        this.initDocRenderParams(pcsDocRenderParams);
        return pcsDocRenderParams;
    }

    /**
     * 获取页面锚点
     *
     * @param contentEntry
     * @return
     */
    @Override
    protected PageAnchor getPageAnchor(ContentEntry contentEntry) {
        // Converts the entry's content anchor into the anchor of the single page that contains it.
        return this.mDocument.getSinglePageAnchor(contentEntry.getContentAnchor());
    }

    /**
     * 获取一页的百分比
     *
     * @param pageAnchor
     * @return
     */
    @Override
    protected float getPagePercentPos(PageAnchor pageAnchor) {
        // The cast requires mDocument to be a MobiDocument; any other type throws
        // ClassCastException.
        return ((MobiDocument) this.mDocument).getPagePosition(pageAnchor);
    }

    /**
     * 不调整阅读方向
     */
    @Override
    protected void applyReadingOrientation() {
    }

    /**
     * Reading feature for MOBI books with fixed mode switched off.
     */
    protected class MobiReadingFeatureImpl extends ReadingFeatureImpl {
        protected MobiReadingFeatureImpl() {
            super();
        }

        /**
         * 判断当前阅读模式
         *
         * @return
         */
        @Override
        public boolean inFixedMode() {
            // Always false, and setFixedMode ignores requests, so fixed mode can never be turned
            // on.
            return false;
        }

        /**
         * 设置阅读模式
         *
         * @param isFixed
         */
        @Override
        public void setFixedMode(boolean isFixed) {
            // do nothing
        }

        /**
         * 获取页面字体颜色
         *
         * @return
         */
        @Override
        public int getPageTextColor() {
            // Page text uses the body color.
            return getBodyColor();
        }
    }
}
