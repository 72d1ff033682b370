/*
 * Shows a full-screen dialog with an action bar for a comment that already exists in the reading
 * view, so the user can share, search, copy, correct, edit, erase or recolor it. The constructor
 * links each bar command to a TextSelectionListener call and then closes the dialog. show() stores
 * the comment, works out its on-screen rectangles and asks the bar to place itself next to them.
 * The reading view stays locked visible from show() until the dialog is dismissed, when onDismiss
 * unlocks it. The command callbacks read mComment, so they need show() to have run first.
 */
package com.evlerio.reader.ui.reading;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.FullScreenDialogBox;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.bookshelf.CommentColorManager;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.TextAnchor;

import java.util.LinkedList;
import java.util.List;

public class AnnotationOperatorDlg {
    private final ReadingFeature mReadingFeature;
    /**
     * Not final because it is assigned after the bar controller is built; the callbacks only read
     * it when a command fires, and by then it is set.
     */
    private FullScreenDialogBox mDialog;
    private final SelectionBarController mSelectedAnnotationBarController;
    /**
     * Replaced on every show(); every command callback acts on whichever comment was shown last.
     */
    private Comment mComment;
    /**
     * Text rectangles of the comment whose left edge falls within the anchor view's width; when
     * this is empty, the bar is placed against the whole text area instead.
     */
    private Rect[] mRects;

    public AnnotationOperatorDlg(Activity activity, ReadingFeature readingFeature, final TextSelectionListener listener) {
        mReadingFeature = readingFeature;
        mSelectedAnnotationBarController = mReadingFeature.queryInstanceCreator().
                createSelectedAnnotationBarController(ManagedContext.of(activity), new SelectionBarController.OnCommandListener() {
                    @Override
                    public void onDismiss() {
                        mDialog.dismiss();
                    }

                    @Override
                    public void onShare() {
                        listener.onShareComment(mComment);
                        mDialog.dismiss();
                    }

                    @Override
                    public void onSearch() {
                        listener.onSearchText(mComment.getSample(mReadingFeature.getPrefs().getChsToCht()));
                        mDialog.dismiss();
                    }

                    // Excerpt and add-comment only close the dialog and do not call the listener.
                    @Override
                    public void onExcerpt() {
                        mDialog.dismiss();
                    }

                    @Override
                    public void onAddComment() {
                        mDialog.dismiss();
                    }

                    @Override
                    public void onEditComment() {
                        listener.editComment(mComment);
                        mDialog.dismiss();
                    }

                    @Override
                    public void onCorrect() {
                        listener.correctError(mComment.getStartAnchor(), mComment.getOriginalSample());
                        mDialog.dismiss();
                    }

                    @Override
                    public void onCopy() {
                        listener.onCopyText(mComment.getSample(mReadingFeature.getPrefs().getChsToCht()));
                        mDialog.dismiss();
                    }

                    @Override
                    public void onErase() {
                        listener.deleteComment(mComment);
                        mDialog.dismiss();
                    }

                    @Override
                    public void onColor1() {
                        // The index (0 to 3 for onColor1 to onColor4) becomes the manager's
                        // current color, so the choice also carries over as the current color
                        // after this dialog. The comment takes that color, and the listener is
                        // then told of the change.
                        CommentColorManager.get().setCurrentColorIndex(0);
                        mComment.setHighlightColor(CommentColorManager.get().getCurrentColor());
                        listener.changeCommentColor(mComment);
                        mDialog.dismiss();
                    }

                    @Override
                    public void onColor2() {
                        CommentColorManager.get().setCurrentColorIndex(1);
                        mComment.setHighlightColor(CommentColorManager.get().getCurrentColor());
                        listener.changeCommentColor(mComment);
                        mDialog.dismiss();
                    }

                    @Override
                    public void onColor3() {
                        CommentColorManager.get().setCurrentColorIndex(2);
                        mComment.setHighlightColor(CommentColorManager.get().getCurrentColor());
                        listener.changeCommentColor(mComment);
                        mDialog.dismiss();
                    }

                    @Override
                    public void onColor4() {
                        CommentColorManager.get().setCurrentColorIndex(3);
                        mComment.setHighlightColor(CommentColorManager.get().getCurrentColor());
                        listener.changeCommentColor(mComment);
                        mDialog.dismiss();
                    }
                });

        // Every way of closing (commands, background tap) passes through here, which undoes the
        // lockVisible from show() and hides the bar.
        mDialog = new FullScreenDialogBox(activity) {
            @Override
            public void onDismiss() {
                mReadingFeature.unlockVisible();
                mSelectedAnnotationBarController.hide();
            }
        };
        mDialog.setContentView(mSelectedAnnotationBarController.getContentView());
        // A tap on the bar's content view outside its buttons closes the dialog.
        mSelectedAnnotationBarController.getContentView().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDialog.dismiss();
                    }
                }
        );
    }

    public void show(Annotation annotation, View view) {
        mReadingFeature.lockVisible();
        // The cast throws ClassCastException unless the annotation is a Comment; its anchors must
        // likewise be CharAnchors.
        mComment = (Comment) annotation;
        TextAnchor textAnchor = mReadingFeature.getDocument().getTextAnchor((CharAnchor) annotation.getStartAnchor(), (CharAnchor) annotation.getEndAnchor());
        Rect[] rects = mReadingFeature.getTextRects2View(textAnchor);
        List<Rect> rectsList = new LinkedList<Rect>();
        int max = view.getWidth();
        for (Rect rect : rects) {
            // Only the left edge is checked: with a view 1080 px wide, rects with left -20 or 1100
            // are dropped and one with left 500 is kept.
            if (rect.left >= 0 && rect.left <= max) {
                rectsList.add(rect);
            }
        }
        mRects = rectsList.toArray(new Rect[0]);
        // Preselects the bar's swatch that matches the comment's current highlight color.
        mSelectedAnnotationBarController.setSelectedColorIndex(CommentColorManager.get().getColorIndex(mComment.getHighlightColor()));
        // The bar decides between fixed and dynamic height and calls back; both paths show the
        // dialog first and then position the bar.
        mSelectedAnnotationBarController.refresh(mComment.getOriginalSample(), false, new TranslationController.ShowOutsideCallback() {
            @Override
            public void showFixed() {
                mDialog.show();
                if (mRects == null || mRects.length <= 0) {
                    Rect textRect = mReadingFeature.getDocument().
                            getLayoutParams().getTextRect();
                    mSelectedAnnotationBarController.showOutsideWithFixedHeight(textRect);
                } else {
                    mSelectedAnnotationBarController.showOutsideWithFixedHeight(mRects);
                }
            }

            @Override
            public void showDynamic() {
                mDialog.show();
                if (mRects == null || mRects.length <= 0) {
                    Rect textRect = mReadingFeature.getDocument().
                            getLayoutParams().getTextRect();
                    mSelectedAnnotationBarController.showOutside(textRect);
                } else {
                    mSelectedAnnotationBarController.showOutside(mRects);
                }
            }
        });
    }
}
