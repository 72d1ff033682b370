/*
 * Asks whether to delete a category together with its books, delete only the category, or cancel.
 * mCanceled starts true and is cleared only by the two delete choices. The dismiss listener
 * therefore reports onCanceled for the Cancel button or any other dismissal, but not after a
 * delete choice.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evlerio.core.ui.DialogBox;
import com.evlerio.reader.ui.general.CommonDialogBox;
import com.evlerio.readercore.R;

public class DeleteBookCategoryDialog extends CommonDialogBox {
    /**
     * Stays true until a delete choice is made; the dismiss listener reads it.
     */
    private boolean mCanceled = true;

    public static interface DeleteBookCategoryDialogListener {
        void onDeleteBookCategory(boolean deleteBooks);
        void onCanceled();
    }

    public DeleteBookCategoryDialog(Context context, final DeleteBookCategoryDialogListener listener) {
        super(context);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__delete_category_dialog_view, null);
        setExtraContentView(view);

        view.findViewById(R.id.bookshelf__delete_category_dialog_view__delete_category_books)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDeleteBookCategory(true);

                            // Cleared before dismissing so the dismiss listener does not also
                            // report a cancel.
                            mCanceled = false;
                            dismiss();
                        }
                    }
                });

        view.findViewById(R.id.bookshelf__delete_category_dialog_view__undelete_category_books)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // false asks the listener to delete the category but keep its books.
                            listener.onDeleteBookCategory(false);

                            mCanceled = false;
                            dismiss();
                        }
                    }
                });

        view.findViewById(R.id.bookshelf__delete_category_dialog_view__cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel leaves mCanceled true, so this dismissal ends in onCanceled.
                        if (listener != null) {
                            dismiss();
                        }
                    }
                });

        setOnDismissListener(new DialogBox.OnDismissListener() {
            @Override
            public void onDismiss(DialogBox dlg) {
                if (mCanceled) {
                    if (listener != null) {
                        listener.onCanceled();
                    }
                }
            }
        });
    }
}
