/*
 * Keeps the selected note color for reading annotations as one shared instance, choosing among
 * four theme colors that pair by position with four note icon drawables. The constructor loads the
 * last saved color value from reading preferences and maps it back to an index, and
 * setCurrentColorIndex writes the chosen color back through saveSetting. Lookups that take a raw
 * color treat any value outside the palette as the first entry.
 */
package com.evlerio.reader.domain.bookshelf;

import android.content.res.Resources;

import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.readercore.R;

public class CommentColorManager {
    private static CommentColorManager mSingleton;
    /**
     * Colors here and icons in mCommentDrawableResId share positions, so index i of one belongs
     * with index i of the other.
     */
    private int[] mColors;
    private int[] mCommentDrawableResId;
    private int mCurrentColorIndex;
    private final String COMMENTCOLOR = "comment_color";

    /**
     * Creates the instance on the first call; the class lock ensures concurrent first calls build
     * only one.
     */
    public static synchronized CommentColorManager get() {
        CommentColorManager commentColorManager;
        synchronized (CommentColorManager.class) {
            if (mSingleton == null) {
                mSingleton = new CommentColorManager();
            }
            commentColorManager = mSingleton;
        }
        return commentColorManager;
    }

    private CommentColorManager() {
        this.mCurrentColorIndex = 0;
        Resources res = DkApp.get().getResources();
        this.mColors = new int[]{res.getColor(R.color.eink_reading__common__color_a), res.getColor(R.color.eink_reading__common__color_b), res.getColor(R.color.eink_reading__common__color_c), res.getColor(R.color.eink_reading__common__color_d)};
        this.mCommentDrawableResId = new int[]{R.drawable.reading__shared__note_icon_orange, R.drawable.reading__shared__note_icon_green, R.drawable.reading__shared__note_icon_blue, R.drawable.reading__shared__note_icon_purple};
        // The preference holds the color value rather than its index, and defaults to the first
        // color when nothing has been saved.
        int commentColor = ReaderEnv.get().getPrefInt(BaseEnv.PrivatePref.READING, "comment_color", this.mColors[0]);
        // A saved value that matches no palette entry leaves the index at 0.
        int i = 0;
        while (true) {
            int[] colors = this.mColors;
            if (i >= colors.length) {
                return;
            }
            if (commentColor == colors[i]) {
                this.mCurrentColorIndex = i;
                return;
            } else {
                i++;
            }
        }
    }

    /**
     * Out-of-range input falls back to 0, so 4 or -1 both select the first color, and the result
     * is saved at once.
     */
    public void setCurrentColorIndex(int index) {
        if (index < 0 || index >= this.mColors.length) {
            this.mCurrentColorIndex = 0;
        } else {
            this.mCurrentColorIndex = index;
        }
        saveSetting();
    }

    public int getCurrentColor() {
        return this.mColors[this.mCurrentColorIndex];
    }

    public int getCurrentColorIndex() {
        return this.mCurrentColorIndex;
    }

    /**
     * A color outside the palette gets the first icon, because getColorIndex returns 0 for it.
     */
    public int getNoteDrawableResId(int color) {
        return this.mCommentDrawableResId[getColorIndex(color)];
    }

    public int getColorIndex(int color) {
        int i = 0;
        while (true) {
            int[] colors = this.mColors;
            if (i >= colors.length) {
                return 0;
            }
            if (color == colors[i]) {
                return i;
            }
            i++;
        }
    }

    public int getIdeaAnchorColor() {
        return getCurrentColor();
    }

    public int getCorrectedColor() {
        return getCorrectedColor(getCurrentColor());
    }

    /**
     * Returns the color unchanged when it is in the palette, otherwise the first palette color.
     */
    public int getCorrectedColor(int color) {
        int i = 0;
        while (true) {
            int[] colors = this.mColors;
            if (i >= colors.length) {
                return colors[0];
            }
            if (color == colors[i]) {
                return color;
            }
            i++;
        }
    }

    /**
     * Stores the color value rather than the index, the same form the constructor reads back.
     */
    private void saveSetting() {
        ReaderEnv.get().setPrefInt(BaseEnv.PrivatePref.READING, "comment_color", this.mColors[this.mCurrentColorIndex]);
        ReaderEnv.get().commitPrefs();
    }
}
