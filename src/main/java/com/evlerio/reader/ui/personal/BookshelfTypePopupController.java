/*
 * Shows a drop-down menu for picking the bookshelf layout (List, Simple or Tradition) and for
 * toggling whether items show reading progress. Unlike the full-screen picker, each panel click
 * saves the new type to Bookshelf at once. The progress toggle flips the item style in ReaderEnv
 * and reflects it in the view's selected state. The inflated view is wired up completely before it
 * is added as the menu's main view.
 */
package com.evlerio.reader.ui.personal;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.ui.bookshelf.MenuDownController;
import com.evlerio.readercore.R;

public class BookshelfTypePopupController
extends MenuDownController {
    private final LinearLayout mClassicLayout;
    private final TextView mClassicTitle;
    private final LinearLayout mRecommendLayout;
    private final TextView mRecommendTitle;
    private final LinearLayout mSimpleLayout;
    private final TextView mSimpleTitle;
    private final LinearLayout mShowReadProgressView;
    /**
     * Mirrors the stored type so the click handlers can skip a panel that is already active. Every
     * change is also written straight to Bookshelf.
     */
    private ReaderEnv.BookShelfType mBookshelfType;

    public BookshelfTypePopupController(ManagedContextBase managedContextBase) {
        super(managedContextBase);
        // Inflated without a parent. The view is attached only by addMainView at the end of the
        // constructor.
        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.personal__bookshelf_popup_style_view, null, false);
        this.mRecommendLayout = (LinearLayout)view.findViewById(R.id.personal__bookshelf_popup_style_view__recommend);
        this.mSimpleLayout = (LinearLayout)view.findViewById(R.id.personal__bookshelf_popup_style_view__simple);
        this.mClassicLayout = (LinearLayout)view.findViewById(R.id.personal__bookshelf_popup_style_view__classic);
        this.mRecommendTitle = (TextView)view.findViewById(R.id.personal__bookshelf_popup_style_view__recommend_title);
        this.mSimpleTitle = (TextView)view.findViewById(R.id.personal__bookshelf_popup_style_view__simple_title);
        this.mClassicTitle = (TextView)view.findViewById(R.id.personal__bookshelf_popup_style_view__classic_title);
        this.mShowReadProgressView = (LinearLayout)view.findViewById(R.id.personal__bookshelf_popup_style_view__show_read_progress);
        this.mBookshelfType = Bookshelf.get().getBookShelfType();
        // A stored type other than List or Simple shows the classic highlight.
        if (ReaderEnv.BookShelfType.List == this.mBookshelfType) {
            this.recommendStyleSelected();
        } else if (ReaderEnv.BookShelfType.Simple == this.mBookshelfType) {
            this.simpleStyleSelected();
        } else {
            this.classicStyleSelected();
        }
        // A click on the active type returns before anything is saved. Any other click updates the
        // highlight, the field and Bookshelf, in that order.
        this.mRecommendLayout.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                if (ReaderEnv.BookShelfType.List == BookshelfTypePopupController.this.mBookshelfType) {
                    return;
                }
                BookshelfTypePopupController.this.recommendStyleSelected();
                BookshelfTypePopupController.this.mBookshelfType = ReaderEnv.BookShelfType.List;
                Bookshelf.get().setBookShelfType(BookshelfTypePopupController.this.mBookshelfType);
            }
        });
        this.mSimpleLayout.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                if (ReaderEnv.BookShelfType.Simple == BookshelfTypePopupController.this.mBookshelfType) {
                    return;
                }
                BookshelfTypePopupController.this.simpleStyleSelected();
                BookshelfTypePopupController.this.mBookshelfType = ReaderEnv.BookShelfType.Simple;
                Bookshelf.get().setBookShelfType(BookshelfTypePopupController.this.mBookshelfType);
            }
        });
        this.mClassicLayout.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                if (ReaderEnv.BookShelfType.Tradition == BookshelfTypePopupController.this.mBookshelfType) {
                    return;
                }
                BookshelfTypePopupController.this.classicStyleSelected();
                BookshelfTypePopupController.this.mBookshelfType = ReaderEnv.BookShelfType.Tradition;
                Bookshelf.get().setBookShelfType(BookshelfTypePopupController.this.mBookshelfType);
            }
        });
        // Flips the item style between SIMPLE and TRADITIONAL, and any other style becomes SIMPLE.
        // The view is selected whenever the style is not SIMPLE. For example, SIMPLE becomes
        // TRADITIONAL and the view turns selected, and a second click reverses both.
        this.mShowReadProgressView.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                ReaderEnv.get().setBookshelfItemStyle(ReaderEnv.get().getBookshelfItemStyle() == ReaderEnv.BookshelfItemStyle.SIMPLE ? ReaderEnv.BookshelfItemStyle.TRADITIONAL : ReaderEnv.BookshelfItemStyle.SIMPLE);
                BookshelfTypePopupController.this.mShowReadProgressView.setSelected(ReaderEnv.get().getBookshelfItemStyle() != ReaderEnv.BookshelfItemStyle.SIMPLE);
            }
        });
        // Sets the initial toggle state with the same rule the click handler uses, so the view
        // matches ReaderEnv before the first click.
        boolean showProgress = ReaderEnv.get().getBookshelfItemStyle() != ReaderEnv.BookshelfItemStyle.SIMPLE;
        this.mShowReadProgressView.setSelected(showProgress);
        this.addMainView(view);
    }

    /**
     * Each highlight method resets all six backgrounds, so exactly one panel and title appear
     * selected.
     */
    private void recommendStyleSelected() {
        this.mRecommendLayout.setBackgroundResource(R.drawable.general__shared__layout_selected_bg);
        this.mRecommendTitle.setBackgroundResource(R.drawable.general__shared__title_selected_bg);
        this.mSimpleLayout.setBackgroundResource(R.drawable.general__shared__layout_unselected_bg);
        this.mSimpleTitle.setBackgroundResource(R.drawable.general__shared__title_unselected_bg);
        this.mClassicLayout.setBackgroundResource(R.drawable.general__shared__layout_unselected_bg);
        this.mClassicTitle.setBackgroundResource(R.drawable.general__shared__title_unselected_bg);
    }

    private void simpleStyleSelected() {
        this.mRecommendLayout.setBackgroundResource(R.drawable.general__shared__layout_unselected_bg);
        this.mRecommendTitle.setBackgroundResource(R.drawable.general__shared__title_unselected_bg);
        this.mSimpleLayout.setBackgroundResource(R.drawable.general__shared__layout_selected_bg);
        this.mSimpleTitle.setBackgroundResource(R.drawable.general__shared__title_selected_bg);
        this.mClassicLayout.setBackgroundResource(R.drawable.general__shared__layout_unselected_bg);
        this.mClassicTitle.setBackgroundResource(R.drawable.general__shared__title_unselected_bg);
    }

    private void classicStyleSelected() {
        this.mRecommendLayout.setBackgroundResource(R.drawable.general__shared__layout_unselected_bg);
        this.mRecommendTitle.setBackgroundResource(R.drawable.general__shared__title_unselected_bg);
        this.mSimpleLayout.setBackgroundResource(R.drawable.general__shared__layout_unselected_bg);
        this.mSimpleTitle.setBackgroundResource(R.drawable.general__shared__title_unselected_bg);
        this.mClassicLayout.setBackgroundResource(R.drawable.general__shared__layout_selected_bg);
        this.mClassicTitle.setBackgroundResource(R.drawable.general__shared__title_selected_bg);
    }
}
