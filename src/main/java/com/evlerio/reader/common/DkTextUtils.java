/*
 * Static helpers for strings shown in the reader: null-aware equality, an ASCII-only check, styled
 * text built from string resources, and formatting of percentages and of reading time in seconds.
 * The styled-text path starts in a public overload that turns each argument into a string with
 * toString. A private worker then formats the resource template through the application from
 * DkApp.get(), strips the boundary markers around each argument and spans the enclosed text. The
 * highlight and bold workers share the same marker-scanning loop and differ only in the spans they
 * apply.
 */
package com.evlerio.reader.common;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.readercore.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/** 处理文字相关操作的工具类。 */
public abstract class DkTextUtils {
    /**
     * The private constructor together with abstract keeps the class from being instantiated or
     * subclassed elsewhere, so only the static methods are used.
     */
    private DkTextUtils() {
    }

    /**
     * 判断两个字符串中间是否相同。和<code>text1.equals(text2)</code>等价。
     *
     * @param text1 文字1
     * @param text2 文字2
     * @return 若两个文字相等，返回 <code>true</code>
     */
    public static boolean textEquals(String text1, String text2) {
        // The same reference, including both being null, counts as equal without calling equals.
        if (text1 == text2) {
            return true;
        }

        // With text1 null and text2 not null, text2.equals(null) yields false.
        if (text1 == null) {
            return text2.equals(text1);
        } else {
            return text1.equals(text2);
        }
    }

    /**
     * 判断某个字符串中是否全部由英文组成。若只有中文或部分中文夹杂，则返回 <code>false</code>。
     *
     * @param text 要判断的字符串
     * @return 若全部为英文，则返回 <code>true</code>，否则为 <code>false</code>。
     */
    public static boolean isAsciiText(String text) {
        // An empty string has no characters to reject, so it returns true.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 127) {
                return false;
            }
        }

        return true;
    }

    /**
     * 获取一个高亮显示的字符串，以空格来区分是否需要高亮。
     *
     * @param textResId    资源字符串id号
     * @param textSizeInDp 高亮文字大小（尺寸为dp）
     * @param args         字符串参数，替换最终字符串中的相关 arg
     * @return 高亮显示的文字。若无高亮串，返回无高亮的字符串
     */
    public static SpannableStringBuilder getHighlightText(int textResId, int textSizeInDp, Object... args) {
        List<String> strings = new ArrayList<>();
        for (Object arg : args) {
            strings.add(arg.toString());
        }

        // A single space is the marker, so the template is expected to put a space on both sides
        // of each argument.
        return getHighlightTextWithBoundary(textResId, textSizeInDp, " ", strings);
    }

    /**
     * 获取一个字体加黑显示的字符串，以空格来区分是否需要加黑。
     *
     * @param textResId 字符串的资源id
     * @param args      字符串参数，替换最终字符串中的相关 arg
     * @return 加粗显示的文字。若无加粗串，返回无加粗的字符串
     */
    public static SpannableStringBuilder getBoldText(int textResId, Object... args) {
        List<String> strings = new ArrayList<>();
        for (Object arg : args) {
            strings.add(arg.toString());
        }

        return getBoldTextWithBoundary(textResId, " ", strings);
    }

    /**
     * 获取一个高亮显示的字符串。
     *
     * @param textResId    字符串的资源id
     * @param textSizeInDp 高亮文字大小（dp）
     * @param boundary     标确需要匹配的字符串
     * @param args         字符串参数，替换最终字符串中的相关 arg
     * @return 高亮显示的文字。若无高亮串，则返回无高亮的字符串
     */
    public static SpannableStringBuilder getHighlightTextWithBoundary(int textResId, int textSizeInDp, String boundary, Object... args) {
        List<String> strings = new ArrayList<>();
        for (Object arg : args) {
            strings.add(arg.toString());
        }

        return getHighlightTextWithBoundary(textResId, textSizeInDp, boundary, strings);
    }

    private static SpannableStringBuilder getHighlightTextWithBoundary(int textResId, int textSizeInDp, String boundary, List<String> args) {
        String template = DkApp.get().getString(textResId);
        // Arguments are substituted first and markers are then found in the formatted text, one
        // pair per argument, so each argument needs a matching pair.
        SpannableStringBuilder builder = new SpannableStringBuilder(String.format(template, args.toArray()));
        int position = 0;
        for (int i = 0; i < args.size(); i++) {
            // Example: "Read 12 books" with a space marker gives start 4 and end 7. Deleting index
            // 4 leaves "Read12 books", whose second space now sits at 6, so delete(end - 1, end)
            // removes it and the span from 4 to 6 covers "12".
            int start = builder.toString().indexOf(boundary, position);
            int end = builder.toString().indexOf(boundary, start + 1);

            // Only one character is removed at each marker, so the boundary string is expected to
            // be one character long.
            builder.delete(start, start + 1);
            builder.delete(end - 1, end);

            builder.setSpan(
                    new ForegroundColorSpan(DkApp.get().getResources().getColor(R.color.general__shared__ff6c00)),
                    start, end - 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            );
            builder.setSpan(
                    new AbsoluteSizeSpan(UiUtils.dip2px(DkApp.get(), textSizeInDp)),
                    start, end - 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            );

            // The next search starts after this pair, so each argument consumes the next marker
            // pair in order.
            position = end;
        }
        return builder;
    }

    private static SpannableStringBuilder getBoldTextWithBoundary(int textResId, String boundary, List<String> args) {
        String template = DkApp.get().getString(textResId);
        SpannableStringBuilder builder = new SpannableStringBuilder(String.format(template, args.toArray()));
        int position = 0;
        for (int i = 0; i < args.size(); i++) {
            int start = builder.toString().indexOf(boundary, position);
            int end = builder.toString().indexOf(boundary, start + 1);

            builder.delete(start, start + 1);
            builder.delete(end - 1, end);

            builder.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    start, end - 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            );

            position = end;
        }
        return builder;
    }

    /**
     * 将百分比值转换为特定格式的字符串。值小于等于0.99时使用普通格式，大于时使用精确格式。
     *
     * @param percent 百分比值（小数）
     * @return 字符串
     */
    public static String formatPercentage(double percent) {
        // Values up to 0.99 use the plain pattern and larger ones the precise pattern, and both
        // patterns come from string resources.
        if (percent <= 0.99) {
            return new DecimalFormat(DkApp.get().getString(R.string.personal__experience_view__percentage_formatter)).format(percent);
        } else {
            return new DecimalFormat(DkApp.get().getString(R.string.personal__experience_view__percentage_formatter_precise)).format(percent);
        }
    }

    /**
     * 将阅读时间（以秒为单位）转换为对于的字符串表示
     *
     * @param time 时间
     * @return 字符串
     */
    public static String formatReadingTime(long time) {
        // Example: 45 gives the seconds string, 3599 gives 59 minutes, and 7300 gives 2 hours
        // because 7300 / 3600 = 2.03 is floored.
        if (time < 60) {
            return String.format(DkApp.get().getString(R.string.personal__experience_view__second), time);
        }

        if (time < 3600) {
            return String.format(DkApp.get().getString(R.string.personal__experience_view__minute), (int) Math.floor(time / 60f));
        }

        return String.format(DkApp.get().getString(R.string.personal__experience_view__hour), (int) Math.floor(time / 3600f));
    }
}
