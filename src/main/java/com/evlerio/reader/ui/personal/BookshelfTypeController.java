/*
 * Lets the user pick one of three bookshelf layouts (List, Simple or Tradition), with the choice
 * held in mBookshelfType until the confirm button is pressed. The constructor finds the three
 * panels, sets their images and titles, and highlights the current type read from Bookshelf. Each
 * panel click only changes the highlight and the pending type. The button saves the pending type
 * to Bookshelf and navigates to the bookshelf.
 */
package com.evlerio.reader.ui.personal;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.readercore.R;

public class BookshelfTypeController
extends Controller {
    /**
     * The first, second and third panels in the layout are assigned to the recommend, simple and
     * classic fields, and they map to List, Simple and Tradition in that order.
     */
    private final LinearLayout mClassicLayout;
    private final TextView mClassicTitle;
    private final ImageView mClassicImage;
    private final LinearLayout mRecommendLayout;
    private final TextView mRecommendTitle;
    private final ImageView mRecommendImage;
    private final LinearLayout mSimpleLayout;
    private final TextView mSimpleTitle;
    private final ImageView mSimpleImage;
    private final Button mReceive;
    /**
     * Holds the pending choice. It starts from Bookshelf's stored type and is written back only by
     * the confirm button.
     */
    private ReaderEnv.BookShelfType mBookshelfType;

    public BookshelfTypeController(ManagedContextBase managedContextBase) {
        super(managedContextBase);
        this.setContentView(R.layout.personal__bookshelf_style_view);
        ((HeaderView)this.findViewById(R.id.personal__bookshelf_style_view__header)).setLeftTitle(R.string.personal__bookshelf_style_view__header);
        // This title view is the one given 20dp of vertical padding further down.
        View view = this.findViewById(R.id.personal__bookshelf_style_view__title);
        this.mRecommendLayout = (LinearLayout)this.findViewById(R.id.personal__bookshelf_style_view__first);
        this.mSimpleLayout = (LinearLayout)this.findViewById(R.id.personal__bookshelf_style_view__second);
        this.mClassicLayout = (LinearLayout)this.findViewById(R.id.personal__bookshelf_style_view__third);
        this.mRecommendTitle = (TextView)this.findViewById(R.id.personal__bookshelf_style_view__first_title);
        this.mSimpleTitle = (TextView)this.findViewById(R.id.personal__bookshelf_style_view__second_title);
        this.mClassicTitle = (TextView)this.findViewById(R.id.personal__bookshelf_style_view__third_title);
        this.mRecommendImage = (ImageView)this.findViewById(R.id.personal__bookshelf_style_view__first_image);
        this.mSimpleImage = (ImageView)this.findViewById(R.id.personal__bookshelf_style_view__second_image);
        this.mClassicImage = (ImageView)this.findViewById(R.id.personal__bookshelf_style_view__third_image);
        // The recommend image is set later, next to its title, so all three panels end up with an
        // image and a title before the highlight is applied.
        this.mSimpleImage.setImageResource(R.drawable.personal__bookshelf_style_view__simple_image);
        this.mClassicImage.setImageResource(R.drawable.personal__bookshelf_style_view__classic_image);
        // Converts 20dp to pixels for the current screen density. The result is used for both top
        // and bottom padding.
        int padding = UiUtils.dip2px(this.getContext(), 20.0f);
        this.mRecommendTitle.setText(R.string.personal__bookshelf_style_view__recommend_style);
        this.mRecommendImage.setImageResource(R.drawable.personal__bookshelf_style_view__recommend_image);
        this.mSimpleTitle.setText(R.string.personal__bookshelf_style_view__simple_style);
        this.mClassicTitle.setText(R.string.personal__bookshelf_style_view__classic_style);
        view.setPadding(0, padding, 0, padding);
        this.mReceive = (Button)this.findViewById(R.id.personal__bookshelf_style_view__receive);
        this.mBookshelfType = Bookshelf.get().getBookShelfType();
        // Any stored type other than List or Simple falls through to the classic highlight. The
        // field keeps that stored value until the user clicks a panel.
        if (ReaderEnv.BookShelfType.List == this.mBookshelfType) {
            this.recommendStyleSelected();
        } else if (ReaderEnv.BookShelfType.Simple == this.mBookshelfType) {
            this.simpleStyleSelected();
        } else {
            this.classicStyleSelected();
        }
        // Each panel handler returns early when its type is already pending, so repeated clicks
        // leave the highlight as it is. Otherwise it moves the highlight and records the new
        // pending type.
        this.mRecommendLayout.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                if (ReaderEnv.BookShelfType.List == BookshelfTypeController.this.mBookshelfType) {
                    return;
                }
                BookshelfTypeController.this.recommendStyleSelected();
                BookshelfTypeController.this.mBookshelfType = ReaderEnv.BookShelfType.List;
            }
        });
        this.mSimpleLayout.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                if (ReaderEnv.BookShelfType.Simple == BookshelfTypeController.this.mBookshelfType) {
                    return;
                }
                BookshelfTypeController.this.simpleStyleSelected();
                BookshelfTypeController.this.mBookshelfType = ReaderEnv.BookShelfType.Simple;
            }
        });
        this.mClassicLayout.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                if (ReaderEnv.BookShelfType.Tradition == BookshelfTypeController.this.mBookshelfType) {
                    return;
                }
                BookshelfTypeController.this.classicStyleSelected();
                BookshelfTypeController.this.mBookshelfType = ReaderEnv.BookShelfType.Tradition;
            }
        });
        // Greys the button and makes it unclickable before saving, so a second tap cannot save and
        // navigate again. The last argument of navigate is null and the flag is false.
        this.mReceive.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                BookshelfTypeController.this.mReceive.setBackgroundColor(BookshelfTypeController.this.getResources().getColor(R.color.general__shared__cccccc));
                BookshelfTypeController.this.mReceive.setClickable(false);
                Bookshelf.get().setBookShelfType(BookshelfTypeController.this.mBookshelfType);
                BookshelfTypeController.this.getContext().queryFeature(ReaderFeature.class).navigate("evlerio-reader://bookshelf", null, false, null);
            }
        });
    }

    /**
     * Each of the three highlight methods sets all six backgrounds, so exactly one panel and title
     * look selected whatever was highlighted before.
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
