package com.evlerio.reader.ui.general;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The reader's UI helpers: sizes, soft keyboard, orientation, date and time texts, highlighted
 * texts and the grid measures of the shelf.
 */
public class ReaderUi {
    public static final UiUtils.ObjectPool<Paint> tempPaints = UiUtils.tempPaints;

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static int dip2px(Context context, float dip) {
        return UiUtils.dip2px(context, dip);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScaledTouchSlop(Context context) {
        return UiUtils.getScaledTouchSlop(context);
    }

    public static int getScaledPagingTouchSlop(Context context) {
        return UiUtils.getScaledPagingTouchSlop(context);
    }

    public static int getScaledMinFlingVelocity(Context context) {
        return UiUtils.getScaledMinFlingVelocity(context);
    }

    /**
     * A tablet is a device whose smallest screen side is at least 600 dp.
     */
    public static boolean checkTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // ---- keyboard and orientation

    public static void hideVirtualKeyboard(Context context, View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void requestVirtualKeyboard(Context context, View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void requestOrientation(Activity activity, int orientation) {
        if (activity != null && activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }

    // ---- texts

    public static String formatDate(Context context, long millis) {
        return formatDate(context, millis, true);
    }

    /**
     * Today's times read as "HH:mm" (when withTime), this year's as "MM-dd", older ones as
     * "yyyy-MM-dd"; with time, the time follows the date.
     */
    public static String formatDate(Context context, long millis, boolean withTime) {
        final Calendar now = Calendar.getInstance();
        final Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        final boolean sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
        final boolean sameDay = sameYear && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        final String pattern;
        if (sameDay && withTime) {
            pattern = "HH:mm";
        } else if (sameYear) {
            pattern = withTime ? "MM-dd HH:mm" : "MM-dd";
        } else {
            pattern = withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * A play position or length as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatTimeLength(Context context, long millis) {
        final long seconds = Math.max(0, millis) / 1000;
        final long h = seconds / 3600;
        final long m = (seconds % 3600) / 60;
        final long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * A duration in its largest whole unit: days, else hours, else minutes.
     */
    public static String formatDuration(Context context, long millis) {
        if (millis >= DAY) {
            return context.getString(R.string.general__shared__duration_days, millis / DAY);
        } else if (millis >= HOUR) {
            return context.getString(R.string.general__shared__duration_hours, millis / HOUR);
        }
        return context.getString(R.string.general__shared__duration_minutes, Math.max(1, millis / MINUTE));
    }

    /**
     * How long ago the time was: "just now", minutes, hours or days ago, or the date for a month
     * and more.
     */
    public static String formatPastDuration(Context context, long millis) {
        final long past = System.currentTimeMillis() - millis;
        if (past < MINUTE) {
            return context.getString(R.string.general__shared__just_now);
        } else if (past < HOUR) {
            return context.getString(R.string.general__shared__minutes_ago, past / MINUTE);
        } else if (past < DAY) {
            return context.getString(R.string.general__shared__hours_ago, past / HOUR);
        } else if (past < 30 * DAY) {
            return context.getString(R.string.general__shared__days_ago, past / DAY);
        }
        return formatDate(context, millis, false);
    }

    /**
     * The text with every occurrence of the word (ignoring case) in the color.
     */
    public static CharSequence highlightString(String text, String word, int color) {
        if (text == null) {
            return "";
        }
        if (TextUtils.isEmpty(word)) {
            return text;
        }
        final SpannableString spannable = new SpannableString(text);
        final String lowerText = text.toLowerCase(Locale.getDefault());
        final String lowerWord = word.toLowerCase(Locale.getDefault());
        int from = 0;
        int index;
        while ((index = lowerText.indexOf(lowerWord, from)) >= 0) {
            spannable.setSpan(new ForegroundColorSpan(color), index, index + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = index + word.length();
        }
        return spannable;
    }

    /**
     * Turns the HTML character references of server texts (&amp;lt; and the like) into their
     * characters.
     */
    public static String decodeComparison(String text) {
        if (TextUtils.isEmpty(text) || text.indexOf('&') < 0) {
            return text;
        }
        return Html.fromHtml(text.replace("\n", "<br>")).toString();
    }

    /**
     * Hides the middle of a mail address shown as a user's name: "abcdef@host" reads
     * "ab***@host". Other names stay.
     */
    public static String hiddenMailboxes(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        final int at = name.indexOf('@');
        if (at <= 0) {
            return name;
        }
        final int keep = Math.min(2, at);
        return name.substring(0, keep) + "***" + name.substring(at);
    }

    // ---- drawing

    public static void drawDrawable(Canvas canvas, Drawable drawable, RectF bounds, int gravity) {
        final Rect rect = UiUtils.tempRects.acquire();
        bounds.roundOut(rect);
        UiUtils.drawDrawable(canvas, drawable, rect, gravity);
        UiUtils.tempRects.release(rect);
    }

    public static void drawDrawable(Canvas canvas, Drawable drawable, Rect bounds, int gravity) {
        UiUtils.drawDrawable(canvas, drawable, bounds, gravity);
    }

    // ---- shelf measures

    /**
     * The width of one book cover when the width holds a row of covers.
     */
    public static int calcBookCoverWidth(Context context, int width) {
        final int columns = calcNumColumns(context, width);
        final int spacing = dip2px(context, 15);
        return Math.max(1, (width - spacing * (columns - 1)) / columns);
    }

    /**
     * How many covers of about 100 dp (with spacing) fit into the width; at least 3.
     */
    public static int calcNumColumns(Context context, int width) {
        final int cell = dip2px(context, 100 + 15);
        return Math.max(3, (width + dip2px(context, 15)) / cell);
    }

    /**
     * The side margin of a page that takes the weight's share of the screen width, centred.
     */
    public static int getHalfPagePadding(Context context, int screenWidth, float weight) {
        if (weight >= 1.f) {
            return 0;
        }
        return Math.round(screenWidth * (1.f - weight) / 2.f);
    }

    /**
     * The items of the list as shown now.
     */
    public static ItemsPresenter asItemsPresenter(final DkWebListView listView) {
        return new ItemsPresenter() {
            @Override
            public int getItemCount() {
                return listView.getAdapter() == null ? 0 : listView.getAdapter().getItemCount();
            }

            @Override
            public View getItemView(int index) {
                return listView.getItemView(index);
            }
        };
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
