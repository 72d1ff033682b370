/*
 * Popup page for bookshelf settings: shelf layout style, whether reading progress is shown, and
 * whether phone reading progress syncs. Style and progress choices are written straight to
 * ShareStorage and set mShelfNeedReload. When the page detaches, that flag makes it ask
 * ShelfFeature to reset the shelf style. The sync switch starts from the constructor argument, is
 * passed to DkAccountManager on each tap, and its row is hidden for signed-out users.
 */
package com.evlerio.home.personal;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.home.R;
import com.evlerio.home.bookshelf.ShelfController;
import com.evlerio.home.bookshelf.ShelfFeature;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.account.DkAccountManager;
import com.evlerio.home.utils.ShareStorage;
import com.evlerio.reader.common.ui.PopupsController;

public class BookshelfSettingController extends PopupsController {
    /**
     * Set by any style or progress change and read once in onDetachFromStub; the sync switch does
     * not set it.
     */
    private boolean mShelfNeedReload = false;
    /**
     * Current sync switch state, seeded from the caller rather than read from storage.
     */
    private boolean mSyncPhoneProgress = false;

    public BookshelfSettingController(final ManagedContextBase context, boolean syncPhoneProgress) {
        super(context);
        mSyncPhoneProgress = syncPhoneProgress;
        final ShareStorage prefs = ShareStorage.get((Context) context);

        setContentView(R.layout.shelf__setting__main_view);
        findViewById(R.id.general__page_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestDetach();
                    }
                });

        ((TextView) findViewById(R.id.general__page_title)).setText("书架设置");

        // shelf style
        final TextView bookStyleTitle = (TextView) findViewById(R.id.reading__setting__sub_title_view);
        // The stored style is an ordinal; any value other than GIRD_STYLE's ordinal gets the list
        // label.
        if (prefs.getShelfStyle() == ShelfController.ShelfStyle.GIRD_STYLE.ordinal()) {
            bookStyleTitle.setText("网格");
        } else {
            bookStyleTitle.setText("列表");
        }

        findViewById(R.id.shelf__setting__shelf_style).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingDialog dialog = new SettingDialog(getContext());
                dialog.setTitle("书架样式");

                // Each option is pre-checked from the value stored when the dialog opens. Picking
                // one updates the subtitle, stores the style and marks a reload, even if the same
                // style is picked again.
                dialog.addItemView("列表",
                        prefs.getShelfStyle() != ShelfController.ShelfStyle.GIRD_STYLE.ordinal(),
                        new ParamRunnable<View>() {
                            @Override
                            public void run(View view) {
                                bookStyleTitle.setText("列表");
                                prefs.setShelfStyle(ShelfController.ShelfStyle.LIST_STYLE);
                                mShelfNeedReload = true;
                            }
                        });

                dialog.addItemView("网格",
                        prefs.getShelfStyle() == ShelfController.ShelfStyle.GIRD_STYLE.ordinal(),
                        new ParamRunnable<View>() {
                            @Override
                            public void run(View view) {
                                bookStyleTitle.setText("网格");
                                prefs.setShelfStyle(ShelfController.ShelfStyle.GIRD_STYLE);
                                mShelfNeedReload = true;
                            }
                        });

                dialog.show();
            }
        });

        // show progress
        final Runnable showProgressIconRunnable = new Runnable() {
            @Override
            public void run() {
                ImageView imageView = (ImageView) findViewById(R.id.shelf__setting__process_switch);
                if (prefs.getShowReadingProgress()) {
                    imageView.setImageResource(R.drawable.reading__setting__switch_on);
                } else {
                    imageView.setImageResource(R.drawable.reading__setting__switch_off);
                }
            }
        };

        findViewById(R.id.shelf__setting__process_title_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the value in storage first and then redraws from storage, so the icon
                // matches what was saved.
                prefs.setShowReadingProgress(!prefs.getShowReadingProgress());
                showProgressIconRunnable.run();
                mShelfNeedReload = true;
            }
        });
        // Initial draw of the progress switch.
        showProgressIconRunnable.run();

        // sync phone progress
        final Runnable syncPhoneProgressRunnable = new Runnable() {
            @Override
            public void run() {
                ImageView imageView = (ImageView) findViewById(R.id.shelf__setting__syc_phone_switch);
                if (mSyncPhoneProgress) {
                    imageView.setImageResource(R.drawable.reading__setting__switch_on);
                } else {
                    imageView.setImageResource(R.drawable.reading__setting__switch_off);
                }
            }
        };

        final View syncPhoneProgressTitle = findViewById(R.id.shelf__setting__syc_phone_title);
        syncPhoneProgressTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSyncPhoneProgress = !mSyncPhoneProgress;
                // The new state goes to DkAccountManager at once; the page keeps only the
                // in-memory flag.
                DkAccountManager.get().setSyncable(mSyncPhoneProgress);
                syncPhoneProgressRunnable.run();
            }
        });
        syncPhoneProgressRunnable.run();
        // Without a signed-in account the sync row and its divider are hidden; the switch image is
        // still drawn, just not visible.
        if (AccountManager.get().getAccountInfo() == null) {
            findViewById(R.id.shelf__setting__bottom_line).setVisibility(View.GONE);
            syncPhoneProgressTitle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetachFromStub() {
        // Rebuilds the shelf only when a setting changed; if the feature lookup returns null,
        // nothing is reset.
        if (mShelfNeedReload) {
            ShelfFeature feature = getContext().queryFeature(ShelfFeature.class);
            if (feature != null) {
                feature.resetShelfStyle();
            }
        }

        super.onDetachFromStub();
    }
}
