package com.evlerio.core.net;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 操作 Uri 的工具类。
 */
public abstract class UriUtils {

    /**
     * 安全的将 URI 字符串转换成 URI，即当原始字符串为 {@code null}，或者字符串違法时，返回
     * {@code null}，不抛出异常。此外，调用者应該对正常转换成功的 URI 进行检查，确认其
     * 是否合法。
     *
     * @param uri 要转换的原始字符串。
     * @return 若能正常转换，则返回目標 URI，否则返回 {@code null}。
     */
    public static Uri safeParseUri(String uri) {
        // Any failure inside parsing, including a null argument, yields null instead of an
        // exception.
        try {
            return Uri.parse(uri);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 安全的获取 URI 字符串的协議。
     *
     * @see #safeParseScheme(android.net.Uri)
     */
    public static String safeParseScheme(String uri) {
        return safeParseScheme(safeParseUri(uri));
    }

    /**
     * 安全的获取 URI 对象的协議。
     *
     * @param parsed URI 对象，可以為 {@code null}。
     * @return 返回其协議；若 URI 對象本身為 {@code null}，或者没有协議部分，则返回空字符串。
     */
    public static String safeParseScheme(Uri parsed) {
        if (parsed == null) {
            return "";
        }

        String scheme = parsed.getScheme();
        // A missing scheme becomes "", so callers can compare the result without checking for
        // null.
        return TextUtils.isEmpty(scheme) ? "" : scheme;
    }

    /**
     * 安全的获取 URI 字符串的主机。
     *
     * @see #safeParseHost(android.net.Uri)
     */
    public static String safeParseHost(String uri) {
        return safeParseHost(safeParseUri(uri));
    }

    /**
     * 安全的获取 URI 对象的主机。
     *
     * @param parsed URI 对象，可以為 {@code null}。
     * @return 返回其主机。若 URI 對象本身為 {@code null}，或者没有主机部分，则返回空主机
     * （即空字符串）。
     */
    public static String safeParseHost(Uri parsed) {
        if (parsed == null) {
            return "";
        }

        String host = parsed.getHost();
        return TextUtils.isEmpty(host) ? "" : host;
    }

    /**
     * 安全的获取 URI 字符串的路径段。
     *
     * @see #safeParsePath(android.net.Uri)
     */
    public static List<String> safeParsePath(String uri) {
        return safeParsePath(safeParseUri(uri));
    }

    /**
     * 安全的获取 URI 对象的路径段。
     *
     * @param parsed URI 对象，可以為 {@code null}。
     * @return 返回其路径段，不为 {@code null}。若 URI 對象本身為 {@code null}，或者没有路径部
     * 分，则返回空列表。
     */
    public static List<String> safeParsePath(Uri parsed) {
        if (parsed == null) {
            return Collections.emptyList();
        }

        List<String> paths = parsed.getPathSegments();
        // The result is never null, so callers can iterate it directly.
        return paths == null ? Collections.<String>emptyList() : paths;
    }

    /**
     * 替换 URI 字符串的协議。若原 URI 无法解析出协議，则不作修改，继續返回原 URI 字符串。
     *
     * @param uri      准备替换协議的 URI。
     * @param protocol 新的协議。
     * @return 返回替换协議后的 URI 字符串。
     */
    public static String replaceScheme(String uri, String protocol) {
        String scheme = safeParseScheme(uri);
        // Without a scheme the input comes back unchanged, including null.
        if (TextUtils.isEmpty(scheme)) {
            return uri;
        }

        return uri.replaceFirst(Pattern.quote(scheme), protocol);
    }

    /**
     * 判断 URI 字符串是否符合指定的协議。
     *
     * @param uri              要比较的 URI。
     * @param firstProtocol    要比较的一个协議。
     * @param otherProtocols   要比较的其他协議。
     * @return 若 URI 的协議能够和某一个指定的协議匹配，则返回 {@code true}。
     */
    public static boolean matchesScheme(String uri, String firstProtocol, String... otherProtocols) {
        String scheme = UriUtils.safeParseScheme(uri);
        // The scheme is never null here, so the comparison cannot throw, and case is ignored. An
        // unparsable or schemeless URI gives "", which matches only an empty protocol.
        if (scheme.equalsIgnoreCase(firstProtocol)) {
            return true;
        }

        for (String protocol : otherProtocols) {
            if (scheme.equalsIgnoreCase(protocol)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断 URI 對象是否符合指定的协議。
     *
     * @param uri              要比较的 URI。
     * @param firstProtocol    要比较的一个协議。
     * @param otherProtocols   要比较的其他协議。
     * @return 若 URI 的协議能够和某一个指定的协議匹配，则返回 {@code true}。
     */
    public static boolean matchesScheme(Uri uri, String firstProtocol, String... otherProtocols) {
        String scheme = UriUtils.safeParseScheme(uri);
        if (scheme.equalsIgnoreCase(firstProtocol)) {
            return true;
        }

        for (String protocol : otherProtocols) {
            if (scheme.equalsIgnoreCase(protocol)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 向指定的 {@link android.net.Uri} 后面追加一个 Fragment。
     *
     * @param uri      要追加 Fragment 的 {@link android.net.Uri} 實例。
     * @param fragment 要追加的 Fragment。
     * @return 返回追加了指定 Fragment 的 {@link android.net.Uri} 實例。
     */
    public static Uri appendFragment(Uri uri, String fragment) {
        if (uri == null) {
            return uri;
        }
        // A null or empty fragment returns the same instance unchanged.
        if (TextUtils.isEmpty(fragment)) {
            return uri;
        }
        String encodedFragment = uri.getEncodedFragment();
        if (TextUtils.isEmpty(encodedFragment)) {
            return uri.buildUpon().encodedFragment(fragment).build();
        } else {
            // An existing fragment is kept and the new one is joined with "&", so "a=1" plus "b=2"
            // gives "a=1&b=2". The text is set as already encoded.
            return uri.buildUpon().encodedFragment(encodedFragment + "&" + fragment).build();
        }
    }

    /**
     * 将封面地址转换成 "!s" 尺寸的版本：以 "!m" 或 "!l" 结尾时把该后缀替换成 "!s"，
     * 否则若属于封面服务器则追加 "!s"。
     */
    public static String convertCoverUri(String cover) {
        if (!TextUtils.isEmpty(cover)) {
            if (cover.endsWith("!m") || cover.endsWith("!l")) {
                // For example, "a.jpg!m" or "a.jpg!l" becomes "a.jpg!s".
                cover = cover.substring(0, cover.length() - 2) + "!s";
            } else if (cover.contains("cover.bookshelf.example")) {
                // For example, a cover on that host with no size suffix gains "!s" at the end.
                cover = cover + "!s";
            }
        }
        return cover;
    }
}
