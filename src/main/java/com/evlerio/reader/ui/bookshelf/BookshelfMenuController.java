/*
 * Builds a drop-down bookshelf menu from a layout chosen by a BookshelfMenuResourceProvider. Each
 * item logs a DkReporter click event and then acts. Items that open a page or navigate register
 * that work with addRunOnDetach and then call requestBack. The wifi and bookshelf-style items open
 * another menu through showMenuItem, which hands over this menu's detach work and detaches this
 * menu once the new one is active. The show-books item toggles the BookshelfFeature local-only
 * flag and restyles itself through refreshUi, while onActive sets the purchased label by account
 * type and turns on hint dots from PersonalPrefs and the Bookshelf hint state.
 */
package com.evlerio.reader.ui.bookshelf;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.common.ViewUtils;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.AccountType;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.ui.personal.BookshelfTypePopupController;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.navigator.PurchasedNavigator;
import com.evlerio.readercore.R;

public class BookshelfMenuController extends MenuDownController {
    private final ReaderFeature mReaderFeature;
    private final BookshelfFeature mBookshelfFeature;
    private final BookshelfFeatureV4 mNewBookshelfFeature;

    private final TextView mShowBookView;

    private final View mPurchasedDotView;

    private final TextView mPurchasedTextView;
    private final View mBookshelfTypeDotView;
    private final View mReadHistoryDotView;

    /**
     * Field initializers run after super(context), so getContext() already works here.
     */
    private final PurchasedNavigator mPurchasedNavigator = new PurchasedNavigator(new NavExecutor(getContext()));

    public BookshelfMenuController(ManagedContextBase context, @NonNull BookshelfMenuResourceProvider resourceProvider) {
        super(context);

        // The layout is inflated with no parent, so its root layout params are not applied; the
        // view is attached later through addMainView.
        View contentView = LayoutInflater.from(getContext())
                .inflate(resourceProvider.layoutId(), null);
        // These features are fetched once here and used by the click handlers and refreshUi below.
        mReaderFeature = getContext().queryFeature(ReaderFeature.class);
        mBookshelfFeature = getContext().queryFeature(BookshelfFeature.class);
        mNewBookshelfFeature = getContext().queryFeature(BookshelfFeatureV4.class);

        mShowBookView = contentView
                .findViewById(R.id.bookshelf__bookshelf_menu_view__show_books);
        mPurchasedTextView = contentView
                .findViewById(R.id.bookshelf__bookshelf_menu_view__purchased_books_text);
        mPurchasedDotView = contentView
                .findViewById(R.id.bookshelf__bookshelf_menu_view__purchased_books_dot);
        mReadHistoryDotView = contentView
                .findViewById(R.id.bookshelf__bookshelf_menu_view__read_history_dot);

        ViewUtils.setOptOnClickListener(
                contentView.findViewById(R.id.bookshelf__bookshelf_menu_view__purchased_books),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DkReporter.get().logAutoEvent("bookshelf_menu", "click", "purchase");
                        // The pref reset and the account query run only when this registered
                        // runnable is invoked, not inside the click itself, and requestBack
                        // follows. On a successful PersonalAccount query, the purchased navigator
                        // opens with the current context.
                        addRunOnDetach(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the flag keeps onActive from turning the purchased dot
                                // on again.
                                PersonalPrefs.get().setShowPurchasedDot(false);
                                AccountManager.get().queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
                                    @Override
                                    public void onQueryAccountOk(Account account) {
                                        mPurchasedNavigator.navigate(getContext(), null,
                                                true, null);
                                    }

                                    @Override
                                    public void onQueryAccountError(Account account, String errorMessage) {
                                        //do nothing
                                    }
                                });
                            }
                        });
                        requestBack();
                    }
                });

        // Only the local-only state is styled here; when the flag is false, the view keeps
        // whatever the inflated layout gives it until refreshUi runs.
        if (mBookshelfFeature.isOnlyShowLocalBooks()) {
            Drawable showDrawable = getResources().getDrawable(R.drawable.bookshelf__bookshelf_menu_view__show);
            showDrawable.setBounds(0, 0, showDrawable.getMinimumWidth(), showDrawable.getMinimumHeight());
            mShowBookView.setCompoundDrawables(null, showDrawable, null, null);
            mShowBookView.setTextColor(Color.rgb(240, 130, 24));
        }

        mShowBookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DkReporter.get().logAutoEvent("bookshelf_menu", "click", "on_shelf_book");
                // Flips the flag and restyles at once. For example, true becomes false, and the
                // view switches to the hide drawable with gray text.
                mBookshelfFeature.setOnlyShowLocalBooks(!mBookshelfFeature.isOnlyShowLocalBooks());
                refreshUi();
            }
        });

        contentView.findViewById(R.id.bookshelf__bookshelf_menu_view__import_local_books)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DkReporter.get().logAutoEvent("bookshelf_menu", "click", "import_local_book");
                        addRunOnDetach(new Runnable() {
                            @Override
                            public void run() {
                                mReaderFeature.pushPageSmoothly(
                                        new FileExplorerController(getContext()), null);
                            }
                        });
                        requestBack();
                    }
                });

        contentView.findViewById(R.id.bookshelf__bookshelf_menu_view__show_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DkReporter.get().logAutoEvent("bookshelf_menu", "click", "wifi");
                // Opens the transfer menu in place of this one through showMenuItem.
                showMenuItem(new WifiBookTransfer(getContext()));
            }
        });
        contentView.findViewById(R.id.bookshelf__bookshelf_menu_view__read_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DkReporter.get().logAutoEvent("bookshelf_menu", "click", "read_history");

                // This uses the same pattern as the import item: the page push is registered
                // first, then requestBack is called.
                addRunOnDetach(new Runnable() {
                    @Override
                    public void run() {
                        mReaderFeature.pushPageSmoothly(new ReadHistoryController(getContext(),
                                true, "bookshelf"), null);
                    }
                });
                requestBack();
            }
        });

        //书架类型
        mBookshelfTypeDotView = contentView
                .findViewById(R.id.bookshelf__bookshelf_menu_view__bookshelf_style_dot);
        contentView.findViewById(R.id.bookshelf__bookshelf_menu_view__bookshelf_style)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DkReporter.get().logAutoEvent("bookshelf_menu", "click", "bookshelf_style");
                        // Setting the hint to NONE keeps onActive from showing the style dot on
                        // later activations.
                        Bookshelf.get().setBookshelfHintState(LocalBookshelf.BookshelfHintState.NONE);
                        showMenuItem(new BookshelfTypePopupController(getContext()));
                    }
                });

        addMainView(contentView);

        getContentView().setContentDescription(getString(R.string.bookshelf__bookshelf_tab_view__menu__content_description));
        // Window-state-changed events are rewritten into focus events that carry the menu
        // description; any other event, or a null one, goes to the default handling.
        getContentView().setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                if (event != null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                    event.setContentDescription(getString(R.string.bookshelf__bookshelf_tab_view__menu__content_description));
                    event.setEventType(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                } else {
                    super.onPopulateAccessibilityEvent(host, event);
                }
            }
        });
    }

    /**
     * Covers both states: the show drawable with orange text (240,130,24) when only local books
     * are shown, and the hide drawable with gray text (141,141,141) otherwise. setBounds uses the
     * drawable's minimum size because setCompoundDrawables does not size drawables itself.
     */
    private void refreshUi() {
        if (mBookshelfFeature.isOnlyShowLocalBooks()) {
            Drawable showDrawable = getResources().getDrawable(R.drawable.bookshelf__bookshelf_menu_view__show);
            showDrawable.setBounds(0, 0, showDrawable.getMinimumWidth(), showDrawable.getMinimumHeight());
            mShowBookView.setCompoundDrawables(null, showDrawable, null, null);
            mShowBookView.setTextColor(Color.rgb(240, 130, 24));
        } else {
            Drawable hideDrawable = getResources().getDrawable(R.drawable.bookshelf__bookshelf_menu_view__hide);
            hideDrawable.setBounds(0, 0, hideDrawable.getMinimumWidth(), hideDrawable.getMinimumHeight());
            mShowBookView.setCompoundDrawables(null, hideDrawable, null, null);
            mShowBookView.setTextColor(Color.rgb(141, 141, 141));
        }
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        // The net effect is that the flag becomes true on the first activation, and later
        // activations leave it unchanged.
        if (first && !PersonalPrefs.get().getShowBookshelfMenuOnce()) {
            PersonalPrefs.get().setShowBookshelfMenuOnce(true);
        }

        if (mPurchasedTextView != null) {
            // Any non-anonymous account type gets the to_own label; only ANONYMOUS gets the
            // purchased label.
            if (!AccountManager.get().getCurrentAccountType().equals(AccountType.ANONYMOUS)) {
                mPurchasedTextView.setText(R.string.bookshelf__add_book_menu_view__to_own);
            } else {
                mPurchasedTextView.setText(R.string.surfing__shared__purchased);
            }
        }
        // The dots are only made visible in this method, and nothing in this class hides them
        // again.
        if (PersonalPrefs.get().getShowPurchasedDot()) {
            if (mPurchasedDotView != null) {
                mPurchasedDotView.setVisibility(View.VISIBLE);
            }
        }

        if (!PersonalPrefs.get().getShowBookshelfMenuReadHistoryOnce()) {
            mReadHistoryDotView.setVisibility(View.VISIBLE);
        }

        //书架类型
        if (Bookshelf.get().getBookshelfHintState() != LocalBookshelf.BookshelfHintState.NONE) {
            mBookshelfTypeDotView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps this menu for another one. The new controller gets the same top padding and this
     * menu's detach work, and once it is active it is marked attached and this menu requests
     * detach.
     */
    public void showMenuItem(final MenuDownController controller) {
        controller.setContentTopPadding(getContentTopPadding());
        controller.addRunOnDetach(getRunOnDetach());
        controller.runAfterActive(new Runnable() {
            @Override
            public void run() {
                controller.setAttached(true);
                requestDetach();
            }
        });
        mReaderFeature.showPopup(controller);
    }

}
