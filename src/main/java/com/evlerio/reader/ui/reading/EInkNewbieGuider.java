/*
 * Shows at most one first-run hint each time a page becomes ready, driven by two one-shot reading
 * preferences that default to true. The first call shows a full-screen, undimmed overlay that
 * closes on tap. A later call shows a dialog about the screen refresh interval, but only if that
 * hint is still pending and the interval equals 10. Each flag is cleared and committed before its
 * hint appears.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.ui.DialogBox;
import com.evlerio.einkreader.R;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.util.MoanProjectUtil;

class EInkNewbieGuider {
    private static final String READING_NEWBIE_HINT_SHOWN = "reading_newbie_hint_shown";
    private static final String READING_NEWBIE_REFRESH_INTERVAL_SHOWN = "reading_newbie_refresh_interval_shown";
    
    public static void checkNewbieHint(Context context) {
        ReadingPrefs prefs = new ReadingPrefs(context);
        ReaderEnv reader = ReaderEnv.get();
        // The flag is cleared and committed before the overlay is built. The hint therefore never
        // repeats, even if showing it fails.
        if (reader.getPrefBoolean(BaseEnv.PrivatePref.READING, READING_NEWBIE_HINT_SHOWN, true)) {
            reader.setPrefBoolean(BaseEnv.PrivatePref.READING, READING_NEWBIE_HINT_SHOWN, false);
            reader.commitPrefs();
            final TextView v = new TextView(context);
            v.setBackgroundResource(R.drawable.reading__reading_view__newbie);
            v.setText(com.evlerio.readercore.R.string.general__shared__iknow);
            v.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            
            final DialogBox d = new DialogBox(context);
            d.setContentView(v,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // A dim amount of zero leaves the page visible behind the overlay image.
            d.setDimAmount(0);
            v.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    d.dismiss();
                }
            });
            
            d.show();
        } else if (reader.getPrefBoolean(BaseEnv.PrivatePref.READING, READING_NEWBIE_REFRESH_INTERVAL_SHOWN, true) 
                && prefs.getScreenRefreshInterval().getRefreshInterval() == 10){
            // The flag is cleared even on devices that skip the dialog below.
            reader.setPrefBoolean(BaseEnv.PrivatePref.READING, READING_NEWBIE_REFRESH_INTERVAL_SHOWN, false);
            reader.commitPrefs();
            
            // The dialog is skipped only when both the project name is EPD406 and the branch name
            // is A01.
            if(!"EPD406".equals(MoanProjectUtil.getProjectName())
                    || !"A01".equals(MoanProjectUtil.getProjectBranchName())) {
                ConfirmDialogBox d = new ConfirmDialogBox(context);
                d.setTitle(R.string.reading__newbie_refresh_Interval_title);
                d.setPrompt(R.string.reading__newbie_refresh_Interval_description);
                d.setOkLabel(com.evlerio.readercore.R.string.general__shared__iknow);
                d.show();
            }
        }
    }
}
