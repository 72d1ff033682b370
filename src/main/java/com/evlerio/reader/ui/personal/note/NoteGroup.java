/*
 * Holds a group's list of note entries and exposes it through a getter.
 */
package com.evlerio.reader.ui.personal.note;

import java.util.List;

public class NoteGroup {

    private List<NoteInfo> mNoteInfos;

    public List<NoteInfo> getNoteInfos(){
        return mNoteInfos;
    }

    public void delete() {

    }

    public void export() {

    }
}
