// Stand-in for the native layout kernel: DktRenderer, lays out short texts (labels, titles) in Java.
package com.evlerio.kernel.txtlib;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkTextLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Breaks a text into lines of the given width, within a line count or a height, and gives each
 * character its box. With ellipsize, a cut text ends in "…".
 */
public class DktRenderer {
    public DktRenderTextInfo getRenderInfoByLineCount(String text, DktLayoutOption option, float width, int lineCount, boolean ellipsize) {
        return layout(text, option, width, lineCount, Float.MAX_VALUE, ellipsize);
    }

    public DktRenderTextInfo getRenderInfoByHeight(String text, DktLayoutOption option, float width, float height, boolean ellipsize) {
        return layout(text, option, width, Integer.MAX_VALUE, height, ellipsize);
    }

    public DkBox getRenderBoxByLineCount(String text, DktLayoutOption option, float width, int lineCount, boolean ellipsize) {
        return boxOf(getRenderInfoByLineCount(text, option, width, lineCount, ellipsize));
    }

    public DkBox getRenderBoxByHeight(String text, DktLayoutOption option, float width, float height, boolean ellipsize) {
        return boxOf(getRenderInfoByHeight(text, option, width, height, ellipsize));
    }

    private static DkBox boxOf(DktRenderTextInfo info) {
        if (info.mCharTopLefts.length < 2) {
            return new DkBox();
        }
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = 0, y1 = 0;
        for (int i = 0; i + 1 < info.mCharTopLefts.length; i += 2) {
            x0 = Math.min(x0, info.mCharTopLefts[i]);
            y0 = Math.min(y0, info.mCharTopLefts[i + 1]);
            x1 = Math.max(x1, info.mCharBottomRights[i]);
            y1 = Math.max(y1, info.mCharBottomRights[i + 1]);
        }
        return new DkBox(0, 0, x1, y1);
    }

    private static DktRenderTextInfo layout(String text, DktLayoutOption option, float width, int maxLines, float maxHeight, boolean ellipsize) {
        DktRenderTextInfo info = new DktRenderTextInfo();
        if (text == null) {
            text = "";
        }
        float fs = (float) Math.max(2, option.mFontSize);
        float lineHeight = fs * (float) Math.max(1.0, option.mLineGap);
        float paraSpace = lineHeight * (float) Math.max(0, option.mParaSpacing);
        float maxWidth = Math.max(fs, width);
        List<int[]> lines = new ArrayList<int[]>(); // {start, end, firstOfPara}
        int pos = 0;
        boolean paraStart = true;
        float y = 0;
        boolean cut = false;
        while (pos < text.length()) {
            if (lines.size() >= maxLines || y + lineHeight > maxHeight + 0.5f) {
                cut = true;
                break;
            }
            if (text.charAt(pos) == '\n') {
                ++pos;
                paraStart = true;
                y += paraSpace;
                if (pos < text.length() && text.charAt(pos) == '\n') {
                    lines.add(new int[]{pos, pos, 1});
                    y += lineHeight;
                }
                continue;
            }
            float w = paraStart ? (float) option.mIndent * fs : 0;
            int end = pos;
            int lastBreak = -1;
            while (end < text.length() && text.charAt(end) != '\n') {
                float cw = DkTextLayout.charWidth(text.charAt(end), fs);
                if (w + cw > maxWidth && end > pos) {
                    break;
                }
                w += cw;
                char c = text.charAt(end);
                ++end;
                if (c == ' ' || DkTextLayout.isWide(c)) {
                    lastBreak = end;
                }
            }
            if (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != ' '
                    && !DkTextLayout.isWide(text.charAt(end)) && lastBreak > pos && lastBreak < end) {
                end = lastBreak;
            }
            lines.add(new int[]{pos, end, paraStart ? 1 : 0});
            y += lineHeight;
            pos = end;
            paraStart = false;
        }
        StringBuilder chars = new StringBuilder();
        List<float[]> boxes = new ArrayList<float[]>();
        for (int li = 0; li < lines.size(); ++li) {
            int[] line = lines.get(li);
            String s = text.substring(line[0], line[1]);
            if (cut && ellipsize && li == lines.size() - 1) {
                float ew = DkTextLayout.charWidth('\u2026', fs);
                while (s.length() > 0 && DkTextLayout.textWidth(s, fs) + ew > maxWidth) {
                    s = s.substring(0, s.length() - 1);
                }
                s = s + "\u2026";
            }
            float indent = line[2] == 1 ? (float) option.mIndent * fs : 0;
            float lineWidth = indent + DkTextLayout.textWidth(s, fs);
            float x;
            switch (option.mAlignType) {
                case 1:
                    x = maxWidth - lineWidth + indent;
                    break;
                case 2:
                    x = (maxWidth - lineWidth) / 2 + indent;
                    break;
                default:
                    x = indent;
                    break;
            }
            float top = li * lineHeight;
            for (int i = 0; i < s.length(); ++i) {
                char c = s.charAt(i);
                float cw = DkTextLayout.charWidth(c, fs);
                chars.append(c);
                boxes.add(new float[]{x, top, x + cw, top + lineHeight, top + fs, DkTextLayout.isWide(c) ? 1 : 0});
                x += cw;
            }
        }
        int n = chars.length();
        info.mChars = chars.toString();
        info.mCharTopLefts = new float[n * 2];
        info.mCharBottomRights = new float[n * 2];
        info.mCharXYs = new float[n * 2];
        info.mCharCharsets = new int[n];
        for (int i = 0; i < n; ++i) {
            float[] b = boxes.get(i);
            info.mCharTopLefts[i * 2] = b[0];
            info.mCharTopLefts[i * 2 + 1] = b[1];
            info.mCharBottomRights[i * 2] = b[2];
            info.mCharBottomRights[i * 2 + 1] = b[3];
            info.mCharXYs[i * 2] = b[0];
            info.mCharXYs[i * 2 + 1] = b[4];
            info.mCharCharsets[i] = (int) b[5];
        }
        info.mLineCount = lines.size();
        info.mFollowAfter = cut;
        return info;
    }
}
