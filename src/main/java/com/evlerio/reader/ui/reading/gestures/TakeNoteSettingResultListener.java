/*
 * Callbacks through which TakeNoteSettingBar reports page turns, refresh, eraser, stroke width and
 * save choices for note writing.
 */
package com.evlerio.reader.ui.reading.gestures;

import com.evlerio.reader.ui.reading.WriteViewInterface;

public interface TakeNoteSettingResultListener {
   void nextPage();

   void prePage();

   void refreshView();

   void setNoteViewRubber();

   void setWriteStroke(WriteViewInterface.StrokeWidth strokeWidth);

   void writeNoteViewSave();
}
