/*
 * Exports a book's notes either to a note service through OAuth or by email, through a chooser
 * dialog hosted by an otherwise invisible pop-up. One constructor takes a local Book with its
 * chapter map and annotations. The other takes cloud thoughts with a book id, title and author,
 * and a non-null mBook is what later selects the first data set. The dialog is created in the
 * constructor, filled and shown on first activation, and dismissing it detaches the controller.
 */
package com.evlerio.reader.ui.account;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import com.evlerio.common.EmailUtils;
import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.domain.account.oauth.ThirdOAuth;
import com.evlerio.reader.domain.account.oauth.ThirdYinxiang;
import com.evlerio.reader.domain.account.oauth.TokenStore;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.cloud.DkCloudThought;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.SpirtDialogBox;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OutputEntranceController extends PopupsController {
    /**
     * Created once by setupDialog. Its dismissal is what ends this controller's life.
     */
    private SpirtDialogBox dialog;

    private Book mBook;
    private HashMap<Annotation, ContentEntry> mChaptHash;
    private ArrayList<Annotation> mLocalAnnotations;


    private String mBookUuid;
    private String mBookTitle;
    private String mBookAuthor;
    private List<DkCloudThought> mAnnotations;

    /**
     * Local-book form. The cloud fields mBookUuid, mBookTitle, mBookAuthor and mAnnotations stay
     * null.
     */
    public OutputEntranceController(ManagedContextBase context, Book book,
                                    HashMap<Annotation, ContentEntry> chaptHash,
                                    ArrayList<Annotation> localAnnotations) {
        super(context);
        // A transparent placeholder view, so only the dialog is visible on screen.
        View contentView = new View((Context) context);
        contentView.setBackgroundColor(Color.TRANSPARENT);
        setContentView(contentView);
        mBook = book;
        mChaptHash = chaptHash;
        mLocalAnnotations = localAnnotations;
        setupDialog();
    }

    /**
     * Cloud-notes form. mBook stays null, which routes both export paths to the cloud data.
     */
    public OutputEntranceController(ManagedContextBase context, List<DkCloudThought> annotations,
                                    String bookUuid, String bookTitle, String bookAuthor) {
        super(context);
        View contentView = new View((Context) context);
        contentView.setBackgroundColor(Color.TRANSPARENT);
        setContentView(contentView);
        mBookUuid = bookUuid;
        mBookTitle = bookTitle;
        mBookAuthor = bookAuthor;
        mAnnotations = annotations;

        setupDialog();
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);

        // Items are added only on the first activation, so reactivation does not duplicate them.
        // Their order sets the positions handled in OutputChoiceControllerListen: 0 for the note
        // service and 1 for email.
        if (first) {
            dialog.addItem(R.string.personal__output_entrance_view__yingxiang);
            dialog.addItem(R.string.personal__output_entrance_view__email);
            dialog.setOnItemClickListener(new OutputChoiceControllerListen());
            dialog.show();
        }
    }

    public void setupDialog() {
        // The null guard keeps one dialog even if setupDialog is called again after construction.
        if (dialog == null) {
            dialog = new SpirtDialogBox(getContext());
            dialog.setOnDismissListener(new DialogBox.OnDismissListener() {
                @Override
                public void onDismiss(DialogBox dialogBox) {
                    // Detaching on dismiss removes the invisible pop-up along with the dialog,
                    // whether the dialog was cancelled or an item was picked.
                    requestDetach();
                }
            });
        }
    }

    private class OutputChoiceControllerListen implements SpirtDialogBox.ItemClickListener {
        @Override
        public void onItemClick(int position) {
            // Positions not listed fall through with no action.
            switch (position) {
                case 0: {
                    // The note-service export needs a wireless connection. It stops with a toast
                    // before any OAuth work.
                    if (!PublicFunc.checkWirelessEnable(getContext())) {
                        DkToast.makeText(getContext(), getContext().getString(R.string.report_no_network_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final ThirdYinxiang oauth;
                    // An access token already bound for "evernote" selects that provider.
                    // Otherwise "yinxiang" is used.
                    if (TokenStore.getInstance().isBindAccessToken(getContext(), "evernote")) {
                        oauth = (ThirdYinxiang) ThirdOAuth.produceThird(getActivity(), "evernote");
                    } else {
                        oauth = (ThirdYinxiang) ThirdOAuth.produceThird(getActivity(), "yinxiang");
                    }

                    // Content is built and uploaded only after the account query succeeds. A query
                    // error or an upload cancel produces no feedback.
                    oauth.queryAccount(new ThirdOAuth.QueryAccountListener() {
                        @Override
                        public void onQueryAccountOk(String... string) {
                            String bookUuid;
                            String content;
                            String title;

                            // mBook tells which constructor was used and picks the matching
                            // makeContent and makeTitle overloads.
                            if (mBook != null) {
                                bookUuid = mBook.getBookUuid();
                                content = oauth.makeContent(mBook, mChaptHash, mLocalAnnotations);
                                title = oauth.makeTitle(mBook.getItemName(), mBook.getAuthor());
                            } else {
                                bookUuid = mBookUuid;
                                content = oauth.makeContent(mBookUuid, mBookTitle, mBookAuthor, mAnnotations);
                                title = oauth.makeTitle(mBookTitle, mBookAuthor);
                            }

                            oauth.output(bookUuid, title, content, true, new ThirdOAuth.UpdateHandler() {
                                @Override
                                public void onUpdateOk() {
                                    DkToast.makeText(getContext(), R.string.account__oauth__ok, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onUpdateError() {
                                    DkToast.makeText(getContext(), R.string.account__oauth__error, Toast.LENGTH_LONG).show();

                                }

                                @Override
                                public void onUpdateCancel() {

                                }
                            });
                        }

                        @Override
                        public void onQueryAccountError() {

                        }
                    });
                    break;
                }

                case 1: {
                    // The email export runs without the network check done for the note service.
                    if (mBook != null) {
                        EmailUtils.exportNotesByEmail(getContext(), mBook, mChaptHash, mLocalAnnotations);
                    } else {
                        EmailUtils.exportNotesByEmail(getContext(), mAnnotations, mBookTitle, mBookAuthor);
                    }
                    break;
                }
            }
        }
    }
}
