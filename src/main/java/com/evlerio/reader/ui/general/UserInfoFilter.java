package com.evlerio.reader.ui.general;

/**
 * Cleans user-typed profile text (nickname, signature) before it is shown or sent: strips markup
 * tags and control characters, escapes what would still be read as HTML, trims blanks.
 */
public class UserInfoFilter {
    private UserInfoFilter() {
    }

    public static String verityHtmlInfo(String text) {
        if (text == null) {
            return "";
        }
        String s = text.replaceAll("<[^>]*>", "");
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    if (c == '\n' || c == '\t' || !Character.isISOControl(c)) {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString().trim();
    }
}
