/*
 * Shows an undimmed dialog with two ways to import recent books, passing each choice to the
 * supplied ImportRecentBookInterface; the close button dismisses it. The two import taps do not
 * dismiss the dialog, and with a null interface they do nothing.
 */
package com.evlerio.home.bookshelf;

import android.content.Context;
import android.view.View;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.home.R;

public class ImportRecentBooksAlert extends CancelableDialogBox {
    private ImportRecentBookInterface mImportRecentBookInterface;

    public ImportRecentBooksAlert(Context context, ImportRecentBookInterface importRecentBookInterface) {
        super(context);
        mImportRecentBookInterface = importRecentBookInterface;
        // A dim amount of 0 leaves the screen behind the dialog at full brightness.
        setDimAmount(0);
        setContentView(R.layout.import__recent_books__alert);

        findViewById(R.id.import__total_recent_book__view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mImportRecentBookInterface != null)
                    mImportRecentBookInterface.autoImportRecentBook();
            }
        });

        findViewById(R.id.import__personal_recent_book__view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mImportRecentBookInterface != null)
                    mImportRecentBookInterface.importPersonalizedRecentBook();
            }
        });

        findViewById(R.id.import__recent_books__close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Implemented by the caller; the two methods correspond to the two option views in the layout.
     */
    public interface ImportRecentBookInterface {
        void autoImportRecentBook();

        void importPersonalizedRecentBook();
    }
}
