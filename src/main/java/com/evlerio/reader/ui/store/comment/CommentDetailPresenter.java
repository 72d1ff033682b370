/*
 * Declares an empty public class with no fields or methods.
 */
package com.evlerio.reader.ui.store.comment;

public class CommentDetailPresenter {
}
