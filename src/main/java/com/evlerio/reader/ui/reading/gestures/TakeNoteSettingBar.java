/*
 * Shows a floating settings bar for handwritten notes whose buttons forward the user's choice to a
 * TakeNoteSettingResultListener. The eraser, the three stroke widths, save and refresh each call
 * the listener and then dismiss the bar. The previous and next page buttons call the listener but
 * leave the bar open, so pages can be turned repeatedly. With a null listener those buttons do
 * nothing at all, not even dismiss.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.content.Context;
import android.view.View;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.reader.ui.reading.WriteViewInterface;
import com.evlerio.readercore.R;

public class TakeNoteSettingBar extends CancelableDialogBox {
   private TakeNoteSettingResultListener mListener;

   public TakeNoteSettingBar(Context context, final TakeNoteSettingResultListener listener) {
      super(context);
      // The page behind stays undimmed and visible, and touching outside cancels the bar.
      this.setDimAmount(0.0F);
      this.setCancelOnTouchOutside(true);
      // The layout must be set before the findViewById calls below, which look up its buttons.
      this.setContentView(R.layout.reading__take_note__view);
      this.findViewById(R.id.reading__take_note_view__rubber).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            if(listener != null) {
               listener.setNoteViewRubber();
               TakeNoteSettingBar.this.dismiss();
            }

         }
      });
      this.findViewById(R.id.reading__take_note_view__stroke_thin).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            if(listener != null) {
               // Light, Normal and Thick map the thin, normal and thick buttons to
               // WriteViewInterface stroke widths.
               listener.setWriteStroke(WriteViewInterface.StrokeWidth.Light);
               TakeNoteSettingBar.this.dismiss();
            }

         }
      });
      this.findViewById(R.id.reading__take_note_view__stroke_normal).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            if(listener != null) {
               listener.setWriteStroke(WriteViewInterface.StrokeWidth.Normal);
               TakeNoteSettingBar.this.dismiss();
            }

         }
      });
      this.findViewById(R.id.reading__take_note_view__stroke_thick).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            if(listener != null) {
               listener.setWriteStroke(WriteViewInterface.StrokeWidth.Thick);
               TakeNoteSettingBar.this.dismiss();
            }

         }
      });
      this.findViewById(R.id.reading__take_note_view__save).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            if(listener != null) {
               listener.writeNoteViewSave();
               TakeNoteSettingBar.this.dismiss();
            }

         }
      });
      // Tapping the content area itself closes the bar without involving the listener, so it works
      // even when the listener is null.
      this.findViewById(R.id.reading__take_note__content_view).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            TakeNoteSettingBar.this.dismiss();
         }
      });
      this.findViewById(R.id.reading__take_note_view__refresh).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            if(listener != null) {
               listener.refreshView();
               TakeNoteSettingBar.this.dismiss();
            }

         }
      });
      this.findViewById(R.id.reading__take_note__pre_page).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            if(listener != null) {
               listener.prePage();
            }

         }
      });
      this.findViewById(R.id.reading__take_note__next_page).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            if(listener != null) {
               listener.nextPage();
            }

         }
      });
      this.mListener = listener;
   }
}
