/*
 * Callbacks the reading UI fires for selected text and existing comments: editing, deleting,
 * recolouring and adding comments, error correction, search, copy and share. addComment returns
 * the created comment.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.document.PointAnchor;
import com.evlerio.reader.domain.document.TextAnchor;

public interface TextSelectionListener {
    void editComment(Comment comment);

    void deleteComment(Comment comment);

    void changeCommentColor(Comment comment);

    Comment addComment(TextAnchor anchor, String abstractText, String style, boolean isUnderLine);

    void correctError(PointAnchor anchor, String text);

    void onSearchText(String text);

    void onCopyText(String text);

    void onShareText(TextAnchor anchor, String style);

    void onShareComment(Comment comment);
}
