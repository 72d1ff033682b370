// Stand-in for the native layout kernel: DkeBook, an EPUB book read and laid out in Java.
package com.evlerio.kernel.epublib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFindTextSnippet;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkStream;
import com.evlerio.kernel.DkTextLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An EPUB package: its metadata, its spine of chapters, its table of contents and its files. A
 * chapter's XHTML is read into paragraphs of plain text (with its images as blocks of their own)
 * and laid out into pages with the book's typesetting settings. Files the package lists in
 * META-INF/encryption.xml are locked: this kernel holds no key for them, so their chapters show an
 * error page.
 */
public class DkeBook {
    /**
     * What the reader supplies to the kernel while a book is open.
     */
    public interface Callback {
        byte[][] queryCert();

        byte[][] updateDrm();

        DkeResourceStream queryResource(DkeResourceDescriptor descriptor);
    }

    private static final String KERNEL_VERSION = "3.0.0";
    private static volatile String sResPath = "";
    private static volatile boolean sChsToCht = false;
    private static volatile boolean sUseBookStyle = true;

    public static void initialize(String resPath) {
        sResPath = resPath == null ? "" : resPath;
    }

    public static String getKernelVersion() {
        return KERNEL_VERSION;
    }

    public static void setChsToCht(boolean chsToCht) {
        sChsToCht = chsToCht;
    }

    public static boolean isChsToCht() {
        return sChsToCht;
    }

    public static void setUseBookStyle(boolean useBookStyle) {
        sUseBookStyle = useBookStyle;
    }

    /** A chapter of the spine. */
    static final class Chapter {
        String mId = "";
        String mPath = "";
        String mTitle = "";
        boolean mLinear = true;
        boolean mLocked = false;
        // Its file was neither in the package nor fetched yet: it is asked for again at each load.
        boolean mMissing = false;
        long mSize = 0;
        List<String> mParas = null;
        Map<String, Integer> mAnchors = null;
        Map<Integer, String> mImages = null; // para -> image path
        Map<Long, String[]> mLinks = null; // para << 32 | atom -> {target, anchor}
    }

    /** An image placed on a page. */
    static final class PageImage {
        final String mPath;
        final DkeHitTestInfo mInfo = new DkeHitTestInfo();

        PageImage(String path, DkBox box) {
            mPath = path;
            mInfo.mObjType = 1;
            mInfo.mBoundingBox = box;
            mInfo.mClipBox = box;
            mInfo.mSrcImagePath = path;
        }
    }

    protected final String mBookPath;
    protected final String mTempPath;
    protected final Callback mCallback;
    private ZipFile mZip = null;
    private File mDirectory = null;
    private String[] mProxyInfo = null;
    private boolean mValid = false;
    private boolean mFileValid = true;
    private final DKEBookInfo mInfo = new DKEBookInfo();
    private String mRevision = "";
    private String mCoverPath = "";
    private final List<Chapter> mChapters = new ArrayList<Chapter>();
    private final Map<String, String> mManifestTypes = new LinkedHashMap<String, String>();
    private final Set<String> mLockedPaths = new HashSet<String>();
    // Files the package names by a URL instead of holding them: path -> {url, size, md5}.
    private final Map<String, String[]> mRemoteFiles = new HashMap<String, String[]>();
    private DKETocPointWrapper mTocRoot = new DKETocPointWrapper();
    private boolean mFixedLayout = false;
    private int mLayoutType = -1;

    private double mFontSize = 24;
    private double mLineGap = -1;
    private double mParaSpacing = -1;
    private double mFirstLineIndent = -1;
    private double mTabStop = 4;
    private final Map<String, String> mFonts = new HashMap<String, String>();
    private final Map<Long, String> mParsedKeys = new HashMap<Long, String>();
    private final Map<String, List<int[]>> mPaginations = new HashMap<String, List<int[]>>();
    private final Map<Long, DkeParserOption> mParsedOptions = new HashMap<Long, DkeParserOption>();

    public DkeBook(String bookPath, String extra, Callback callback, byte[][] certs) {
        mBookPath = bookPath;
        mTempPath = extra;
        mCallback = callback;
        if (certs != null) {
            openDrm(bookPath, "", certs);
        } else {
            open(bookPath, "");
        }
    }

    protected DkeBook(String bookPath, String[] proxyInfoList, String s1, String s2, String tempPath, boolean encrypted) {
        mBookPath = bookPath;
        mTempPath = tempPath;
        mCallback = null;
        openInc(bookPath, proxyInfoList, s1, s2, tempPath, encrypted);
    }

    protected byte[][] onQueryCert() {
        return mCallback == null ? null : mCallback.queryCert();
    }

    protected DkeResourceStream onQueryResource(DkeResourceDescriptor descriptor) {
        return mCallback == null ? null : mCallback.queryResource(descriptor);
    }

    // ---------------------------------------------------------------- opening

    public synchronized void open(String bookPath, String password) {
        // opening again starts from a clean book
        close();
        mDirectory = null;
        mChapters.clear();
        mManifestTypes.clear();
        mLockedPaths.clear();
        mRemoteFiles.clear();
        mTocRoot = new DKETocPointWrapper();
        mParsedKeys.clear();
        mPaginations.clear();
        mParsedOptions.clear();
        mFileValid = true;
        try {
            File file = new File(bookPath);
            if (file.isDirectory()) {
                mDirectory = file;
            } else {
                mZip = new ZipFile(file);
            }
            parsePackage();
            mValid = !mChapters.isEmpty();
        } catch (Exception e) {
            mFileValid = false;
            mValid = false;
        }
    }

    /**
     * Opens a book that carries rights. The rights are held by the reader; locked files stay locked.
     */
    public long openDrm(String bookPath, String password, byte[][] certs) {
        if (certs == null || certs.length == 0) {
            mValid = false;
            return 0;
        }
        open(bookPath, password);
        return mValid ? 1 : 0;
    }

    /**
     * Opens a book whose chapters are separate files: the package file and {id, path} pairs.
     */
    public long openInc(String bookPath, String[] chapterPaths, String s1, String s2, String s3, boolean encrypted) {
        mProxyInfo = chapterPaths;
        open(bookPath, "");
        return mValid ? 1 : 0;
    }

    public boolean isValid() {
        return mValid;
    }

    public boolean isFileValid() {
        return mFileValid;
    }

    public synchronized void close() {
        mValid = false;
        if (mZip != null) {
            try {
                mZip.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mZip = null;
        }
    }

    // ---------------------------------------------------------------- files

    synchronized byte[] readFile(String path) {
        if (path == null) {
            return null;
        }
        try {
            if (mProxyInfo != null) {
                for (int i = 0; i + 1 < mProxyInfo.length; i += 2) {
                    if (path.equals(mProxyInfo[i + 1]) || path.endsWith("/" + mProxyInfo[i + 1]) || mProxyInfo[i + 1].endsWith(path)) {
                        File f = new File(Uri.parse(mProxyInfo[i + 1]).getPath());
                        if (f.isFile()) {
                            return readAll(new FileInputStream(f));
                        }
                    }
                }
            }
            if (mZip != null) {
                ZipEntry entry = mZip.getEntry(path);
                if (entry == null) {
                    return null;
                }
                return readAll(mZip.getInputStream(entry));
            }
            if (mDirectory != null) {
                File f = new File(mDirectory, path);
                return f.isFile() ? readAll(new FileInputStream(f)) : null;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[32 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String text(byte[] data) {
        if (data == null) {
            return null;
        }
        String head = new String(data, 0, Math.min(data.length, 200), Charset.forName("ISO-8859-1"));
        Matcher m = Pattern.compile("encoding=[\"']([\\w-]+)[\"']").matcher(head);
        Charset cs = Charset.forName("UTF-8");
        if (m.find()) {
            try {
                cs = Charset.forName(m.group(1));
            } catch (Exception e) {
                cs = Charset.forName("UTF-8");
            }
        }
        String s = new String(data, cs);
        return s.length() > 0 && s.charAt(0) == '\uFEFF' ? s.substring(1) : s;
    }

    private static String resolve(String base, String href) {
        href = Uri.decode(href);
        int hash = href.indexOf('#');
        if (hash >= 0) {
            href = href.substring(0, hash);
        }
        if (href.startsWith("/")) {
            return href.substring(1);
        }
        String dir = base.contains("/") ? base.substring(0, base.lastIndexOf('/') + 1) : "";
        String path = dir + href;
        List<String> parts = new ArrayList<String>();
        for (String part : path.split("/")) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!part.equals(".") && part.length() > 0) {
                parts.add(part);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile("(?:^|\\s)" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE).matcher(tag);
        if (m.find()) {
            return m.group(2) != null ? m.group(2) : m.group(3);
        }
        return null;
    }

    private static String firstTagText(String xml, String tagName) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tagName + "(\\s[^>]*)?>(.*?)</(?:\\w+:)?" + tagName + ">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(xml);
        return m.find() ? decodeEntities(m.group(2).replaceAll("<[^>]*>", "")).trim() : "";
    }

    private void parsePackage() throws Exception {
        String container = text(readFile("META-INF/container.xml"));
        String opfPath = null;
        if (container != null) {
            Matcher m = Pattern.compile("<rootfile\\s[^>]*>", Pattern.CASE_INSENSITIVE).matcher(container);
            if (m.find()) {
                opfPath = attr(m.group(), "full-path");
            }
        }
        if (opfPath == null && mProxyInfo != null) {
            // A book of separate chapter files without a package file: its spine is the chapter list.
            for (int i = 0; i + 1 < mProxyInfo.length; i += 2) {
                Chapter chapter = new Chapter();
                chapter.mId = mProxyInfo[i];
                chapter.mPath = mProxyInfo[i + 1];
                mChapters.add(chapter);
            }
            mTocRoot = new DKETocPointWrapper();
            for (int i = 0; i < mChapters.size(); ++i) {
                mTocRoot.addChild(new DKETocPointWrapper(chapterTitle(i), i, "", 1, true));
            }
            return;
        }
        if (opfPath == null) {
            throw new IllegalStateException("no package file");
        }
        String opf = text(readFile(opfPath));
        if (opf == null) {
            throw new IllegalStateException("no package file");
        }
        mInfo.mTitle = firstTagText(opf, "title");
        mInfo.mAuthor = firstTagText(opf, "creator");
        mInfo.mPublisher = firstTagText(opf, "publisher");
        mInfo.mLanguage = firstTagText(opf, "language");
        mInfo.mIdentifier = firstTagText(opf, "identifier");
        Matcher modified = Pattern.compile("<meta\\s[^>]*property=\"dcterms:modified\"[^>]*>([^<]*)<", Pattern.CASE_INSENSITIVE).matcher(opf);
        mRevision = modified.find() ? modified.group(1).trim() : firstTagText(opf, "date");
        mFixedLayout = Pattern.compile("rendition:layout\"[^>]*>\\s*pre-paginated|name=\"fixed-layout\"\\s+content=\"true\"|content=\"true\"\\s+name=\"fixed-layout\"",
                Pattern.CASE_INSENSITIVE).matcher(opf).find();
        mLayoutType = -1;

        String encryption = text(readFile("META-INF/encryption.xml"));
        if (encryption != null) {
            Matcher m = Pattern.compile("<(?:\\w+:)?CipherReference\\s[^>]*>", Pattern.CASE_INSENSITIVE).matcher(encryption);
            while (m.find()) {
                String uri = attr(m.group(), "URI");
                if (uri != null) {
                    mLockedPaths.add(resolve("", uri));
                }
            }
        }

        Map<String, String[]> items = new HashMap<String, String[]>(); // id -> {path, type, properties}
        Matcher im = Pattern.compile("<(?:\\w+:)?item\\s[^>]*>", Pattern.CASE_INSENSITIVE).matcher(opf);
        String navPath = null;
        String ncxPath = null;
        while (im.find()) {
            String tag = im.group();
            String id = attr(tag, "id");
            String href = attr(tag, "href");
            if (id == null || href == null) {
                continue;
            }
            String type = attr(tag, "media-type");
            String props = attr(tag, "properties");
            String path = resolve(opfPath, href);
            if (href.matches("(?i)^https?://.*")) {
                // A file fetched when read: it stands in the package under its file name.
                path = resolve(opfPath, Uri.parse(href).getLastPathSegment());
                String size = attr(tag, "size");
                mRemoteFiles.put(path, new String[]{href, size == null ? "0" : size, attr(tag, "md5") == null ? "" : attr(tag, "md5")});
            }
            items.put(id, new String[]{path, type == null ? "" : type, props == null ? "" : props});
            mManifestTypes.put(path, type == null ? "" : type);
            if (props != null && props.contains("nav")) {
                navPath = path;
            }
            if (props != null && props.contains("cover-image")) {
                mCoverPath = path;
            }
            if ("application/x-dtbncx+xml".equals(type)) {
                ncxPath = path;
            }
        }
        Matcher coverMeta = Pattern.compile("<meta\\s[^>]*name=\"cover\"[^>]*>", Pattern.CASE_INSENSITIVE).matcher(opf);
        if (mCoverPath.length() == 0 && coverMeta.find()) {
            String coverId = attr(coverMeta.group(), "content");
            if (coverId != null && items.containsKey(coverId)) {
                mCoverPath = items.get(coverId)[0];
            }
        }
        Matcher spine = Pattern.compile("<(?:\\w+:)?itemref\\s[^>]*>", Pattern.CASE_INSENSITIVE).matcher(opf);
        while (spine.find()) {
            String tag = spine.group();
            String idref = attr(tag, "idref");
            String[] item = idref == null ? null : items.get(idref);
            if (item == null) {
                continue;
            }
            Chapter chapter = new Chapter();
            chapter.mId = idref;
            chapter.mPath = item[0];
            chapter.mLinear = !"no".equalsIgnoreCase(attr(tag, "linear"));
            chapter.mLocked = mLockedPaths.contains(item[0]);
            mChapters.add(chapter);
        }
        if (mProxyInfo == null) {
            for (Chapter chapter : mChapters) {
                if (mZip != null) {
                    ZipEntry entry = mZip.getEntry(chapter.mPath);
                    chapter.mSize = entry == null ? 0 : Math.max(0, entry.getSize());
                } else if (mDirectory != null) {
                    chapter.mSize = new File(mDirectory, chapter.mPath).length();
                }
            }
        }
        mTocRoot = new DKETocPointWrapper();
        if (ncxPath != null) {
            String ncx = text(readFile(ncxPath));
            if (ncx != null) {
                parseNcx(ncx, ncxPath);
            }
        }
        if (mTocRoot.GetChildCount() == 0 && navPath != null) {
            String nav = text(readFile(navPath));
            if (nav != null) {
                parseNav(nav, navPath);
            }
        }
        if (mTocRoot.GetChildCount() == 0) {
            for (int i = 0; i < mChapters.size(); ++i) {
                if (mChapters.get(i).mLinear) {
                    mTocRoot.addChild(new DKETocPointWrapper(chapterTitle(i), i, "", 1, true));
                }
            }
        }
    }

    private int chapterOfPath(String path) {
        for (int i = 0; i < mChapters.size(); ++i) {
            if (mChapters.get(i).mPath.equals(path)) {
                return i;
            }
        }
        return -1;
    }

    private DKETocPointWrapper tocNode(String title, String base, String src, int depth) {
        String path = resolve(base, src);
        int hash = src.indexOf('#');
        String portion = hash >= 0 ? src.substring(hash + 1) : "";
        int chapter = chapterOfPath(path);
        if (chapter >= 0 && mChapters.get(chapter).mTitle.length() == 0) {
            mChapters.get(chapter).mTitle = title;
        }
        return new DKETocPointWrapper(title, Math.max(0, chapter), portion, depth, chapter >= 0);
    }

    private void parseNcx(String ncx, String base) {
        Matcher m = Pattern.compile("<(/?)(?:\\w+:)?navPoint\\b[^>]*>|<(?:\\w+:)?text>(.*?)</(?:\\w+:)?text>|<(?:\\w+:)?content\\s[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(ncx);
        List<DKETocPointWrapper> stack = new ArrayList<DKETocPointWrapper>();
        stack.add(mTocRoot);
        List<String> titles = new ArrayList<String>();
        titles.add("");
        int navMapEnd = ncx.indexOf("navMap>") >= 0 ? ncx.lastIndexOf("navMap>") : ncx.length();
        while (m.find() && m.start() < navMapEnd) {
            String tag = m.group();
            if (m.group(1) != null && tag.toLowerCase().contains("navpoint")) {
                if (m.group(1).equals("/")) {
                    if (stack.size() > 1) {
                        stack.remove(stack.size() - 1);
                        titles.remove(titles.size() - 1);
                    }
                } else {
                    stack.add(null);
                    titles.add("");
                }
            } else if (m.group(2) != null) {
                titles.set(titles.size() - 1, decodeEntities(m.group(2).replaceAll("<[^>]*>", "")).trim());
            } else if (stack.size() > 1 && stack.get(stack.size() - 1) == null) {
                String src = attr(tag, "src");
                if (src != null) {
                    DKETocPointWrapper node = tocNode(titles.get(titles.size() - 1), base, src, stack.size() - 1);
                    DKETocPointWrapper parent = mTocRoot;
                    for (int i = stack.size() - 2; i >= 0; --i) {
                        if (stack.get(i) != null) {
                            parent = stack.get(i);
                            break;
                        }
                    }
                    parent.addChild(node);
                    stack.set(stack.size() - 1, node);
                }
            }
        }
    }

    private void parseNav(String nav, String base) {
        Matcher tocStart = Pattern.compile("<nav\\s[^>]*toc[^>]*>", Pattern.CASE_INSENSITIVE).matcher(nav);
        int start = tocStart.find() ? tocStart.end() : 0;
        int end = nav.indexOf("</nav>", start);
        String body = nav.substring(start, end < 0 ? nav.length() : end);
        Matcher m = Pattern.compile("<(/?)ol\\b[^>]*>|<a\\s([^>]*)>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(body);
        List<DKETocPointWrapper> parents = new ArrayList<DKETocPointWrapper>();
        DKETocPointWrapper last = mTocRoot;
        int depth = 0;
        while (m.find()) {
            if (m.group(1) != null) {
                if (m.group(1).equals("/")) {
                    if (!parents.isEmpty()) {
                        last = parents.remove(parents.size() - 1);
                    }
                    --depth;
                } else {
                    parents.add(last);
                    ++depth;
                }
            } else {
                String href = attr(m.group(2), "href");
                if (href == null || parents.isEmpty()) {
                    continue;
                }
                String title = decodeEntities(m.group(3).replaceAll("<[^>]*>", "")).trim();
                DKETocPointWrapper node = tocNode(title, base, href, Math.max(1, depth));
                parents.get(parents.size() - 1).addChild(node);
                last = node;
            }
        }
    }

    // ---------------------------------------------------------------- chapter text

    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][\\w:.-]*)([^>]*)>|<!--.*?-->|<!\\[CDATA\\[(.*?)]]>|<![^>]*>|<\\?[^>]*\\?>", Pattern.DOTALL);
    private static final Set<String> BLOCKS = new HashSet<String>();

    static {
        for (String b : new String[]{"p", "div", "br", "h1", "h2", "h3", "h4", "h5", "h6", "li", "tr", "blockquote",
                "section", "article", "pre", "dt", "dd", "hr", "table", "ul", "ol", "figure", "figcaption", "header", "footer", "aside"}) {
            BLOCKS.add(b);
        }
    }

    static String decodeEntities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|\\w+);").matcher(s);
        int last = 0;
        while (m.find()) {
            sb.append(s, last, m.start());
            String e = m.group(1);
            String r;
            if (e.startsWith("#x") || e.startsWith("#X")) {
                r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            } else if (e.startsWith("#")) {
                r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
            } else {
                switch (e) {
                    case "amp": r = "&"; break;
                    case "lt": r = "<"; break;
                    case "gt": r = ">"; break;
                    case "quot": r = "\""; break;
                    case "apos": r = "'"; break;
                    case "nbsp": r = "\u00a0"; break;
                    case "mdash": r = "\u2014"; break;
                    case "ndash": r = "\u2013"; break;
                    case "hellip": r = "\u2026"; break;
                    case "ldquo": r = "\u201c"; break;
                    case "rdquo": r = "\u201d"; break;
                    case "lsquo": r = "\u2018"; break;
                    case "rsquo": r = "\u2019"; break;
                    case "copy": r = "\u00a9"; break;
                    default: r = m.group(); break;
                }
            }
            sb.append(r);
            last = m.end();
        }
        sb.append(s.substring(last));
        return sb.toString();
    }

    private synchronized Chapter loadChapter(long chapterIndex) {
        Chapter chapter = mChapters.get((int) chapterIndex);
        if (chapter.mParas != null && !chapter.mMissing) {
            return chapter;
        }
        List<String> paras = new ArrayList<String>();
        Map<String, Integer> anchors = new HashMap<String, Integer>();
        Map<Integer, String> images = new HashMap<Integer, String>();
        Map<Long, String[]> links = new HashMap<Long, String[]>();
        byte[] data = chapter.mLocked ? null : readFile(chapter.mPath);
        if (data == null && !chapter.mLocked && mCallback != null) {
            DkeResourceDescriptor desc = getChapterResource(chapterIndex);
            DkeResourceStream stream = onQueryResource(desc);
            chapter.mMissing = stream == null;
            if (stream != null) {
                ByteBuffer buffer = ByteBuffer.allocate((int) Math.max(0, stream.getLength()));
                stream.read(buffer, 0);
                stream.close();
                data = buffer.array();
            }
        }
        if (data != null) {
            chapter.mSize = data.length;
            String html = text(data);
            if (html.indexOf('<') < 0) {
                // A plain text chapter: each line a paragraph.
                html = "<body><p>" + html.trim().replace("&", "&amp;").replaceAll("\\s*\\n\\s*", "</p><p>") + "</p></body>";
            }
            int bodyStart = html.toLowerCase().indexOf("<body");
            if (bodyStart >= 0) {
                html = html.substring(bodyStart);
            }
            html = html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1>", "");
            StringBuilder current = new StringBuilder();
            String linkTarget = null;
            Matcher m = TAG.matcher(html);
            int last = 0;
            while (true) {
                boolean found = m.find();
                String textPart = html.substring(last, found ? m.start() : html.length());
                String t = decodeEntities(textPart).replaceAll("[\\s\\u00a0]+", " ");
                if (current.length() == 0) {
                    t = t.replaceAll("^ +", "");
                }
                if (linkTarget != null && t.length() > 0) {
                    int p = paras.size();
                    for (int i = 0; i < t.length(); ++i) {
                        int hash = linkTarget.indexOf('#');
                        links.put(((long) p << 32) | (current.length() + i), new String[]{
                                hash >= 0 ? linkTarget.substring(0, hash) : linkTarget, hash >= 0 ? linkTarget.substring(hash + 1) : ""});
                    }
                }
                current.append(t);
                if (!found) {
                    break;
                }
                last = m.end();
                String name = m.group(2) == null ? "" : m.group(2).toLowerCase();
                if (name.contains(":")) {
                    name = name.substring(name.indexOf(':') + 1);
                }
                String attrs = m.group(3) == null ? "" : m.group(3);
                boolean closing = "/".equals(m.group(1));
                if (m.group(4) != null) {
                    current.append(m.group(4));
                    continue;
                }
                if (BLOCKS.contains(name)) {
                    String para = current.toString().trim();
                    if (para.length() > 0) {
                        paras.add(para);
                    }
                    current.setLength(0);
                }
                if (!closing) {
                    String id = attr(attrs, "id");
                    if (id == null) {
                        id = attr(attrs, "name");
                    }
                    if (id != null && !anchors.containsKey(id)) {
                        anchors.put(id, paras.size());
                    }
                    if (name.equals("img") || name.equals("image")) {
                        String src = attr(attrs, "src");
                        if (src == null) {
                            src = attr(attrs, "xlink:href");
                        }
                        if (src == null) {
                            src = attr(attrs, "href");
                        }
                        if (src != null) {
                            String para = current.toString().trim();
                            if (para.length() > 0) {
                                paras.add(para);
                            }
                            current.setLength(0);
                            images.put(paras.size(), resolve(chapter.mPath, src));
                            paras.add("");
                        }
                    }
                    if (name.equals("a")) {
                        String href = attr(attrs, "href");
                        linkTarget = href == null ? null : href;
                    }
                } else if (name.equals("a")) {
                    linkTarget = null;
                }
            }
            String para = current.toString().trim();
            if (para.length() > 0) {
                paras.add(para);
            }
        }
        chapter.mParas = paras;
        chapter.mAnchors = anchors;
        chapter.mImages = images;
        chapter.mLinks = links;
        if (chapter.mTitle.length() == 0) {
            for (String p : paras) {
                if (p.length() > 0) {
                    chapter.mTitle = p.length() > 40 ? p.substring(0, 40) : p;
                    break;
                }
            }
        }
        return chapter;
    }

    private String chapterTitle(int index) {
        Chapter chapter = mChapters.get(index);
        if (chapter.mTitle.length() == 0) {
            loadChapter(index);
        }
        return chapter.mTitle;
    }

    // ---------------------------------------------------------------- settings

    /** The path of the font file a map entry names (a file URI or path), or "" when it is missing. */
    protected static String findFontPath(Map<String, String> fonts, String key) {
        String font = fonts == null ? null : fonts.get(key);
        if (font == null || font.length() == 0) {
            return "";
        }
        String path = font.startsWith("file:") ? Uri.parse(font).getPath() : font;
        if (path == null || !new File(path).exists()) {
            return "";
        }
        return new File(path).getAbsolutePath();
    }

    /** The font path of the entry when it is not a Chinese font, else "". */
    protected static String findFontPathEn(Map<String, String> fonts, String key) {
        String path = findFontPath(fonts, key);
        return com.evlerio.kernel.DkUtils.isZhFont(path) ? "" : path;
    }

    /** The font path of the entry when it is a Chinese font, else "". */
    protected static String findFontPathZh(Map<String, String> fonts, String key) {
        String path = findFontPath(fonts, key);
        return com.evlerio.kernel.DkUtils.isZhFont(path) ? path : "";
    }

    public void registerFonts(Map<String, String> fonts) {
        synchronized (this) {
            mFonts.clear();
            if (fonts != null) {
                mFonts.putAll(fonts);
            }
        }
    }

    public synchronized void setBodyFontSize(double fontSize) {
        mFontSize = fontSize;
    }

    public synchronized void setBodyFontFamily(String fontFamily, int charset) {
    }

    public synchronized void setTabStop(double tabStop) {
        mTabStop = tabStop;
    }

    public synchronized void setLineGap(double lineGap) {
        mLineGap = lineGap;
    }

    public synchronized void setFirstLineIndent(double indent) {
        mFirstLineIndent = indent;
    }

    public synchronized void setParaSpacing(double spacing) {
        mParaSpacing = spacing;
    }

    public void resetAllTextColor() {
    }

    public String[] getFontFamilies() {
        return mFonts.keySet().toArray(new String[0]);
    }

    // ---------------------------------------------------------------- layout

    private DkTextLayout.Options options(DkeParserOption option) {
        DkTextLayout.Options o = new DkTextLayout.Options();
        DkBox page = option.mPageBox;
        if (page == null || page.mX1 - page.mX0 <= 1 || page.mY1 - page.mY0 <= 1) {
            page = new DkBox(0, 0, 600, 800);
        }
        o.mPageWidth = page.mX1 - page.mX0;
        o.mPageHeight = page.mY1 - page.mY0;
        DkBox content = option.mPaddingBox;
        if (content == null || content.mX1 - content.mX0 <= 1 || content.mY1 - content.mY0 <= 1) {
            content = new DkBox(0, 0, o.mPageWidth, o.mPageHeight);
        }
        o.mContentBox = content;
        o.mFontSize = (float) Math.max(2, mFontSize);
        boolean bookStyle = sUseBookStyle || mLineGap < 0;
        o.mLineGap = bookStyle ? 1.5f : (float) mLineGap;
        o.mParaSpacing = bookStyle || mParaSpacing < 0 ? 0.4f : (float) mParaSpacing;
        o.mIndent = bookStyle || mFirstLineIndent < 0 ? 2f : (float) mFirstLineIndent;
        return o;
    }

    /**
     * The paragraphs as laid out: an image paragraph is replaced by blank lines as tall as the image is
     * shown (at most one page).
     */
    private List<CharSequence> layoutParas(Chapter chapter, DkTextLayout.Options o) {
        List<CharSequence> paras = new ArrayList<CharSequence>(chapter.mParas);
        return paras;
    }

    private String layoutKey(long chapterIndex, DkeParserOption option) {
        return chapterIndex + "#" + option + "#" + options(option).key();
    }

    /**
     * Page starts of the chapter; image paragraphs take a page of their own.
     */
    private synchronized List<int[]> paginate(long chapterIndex, DkeParserOption option) {
        String key = layoutKey(chapterIndex, option);
        List<int[]> starts = mPaginations.get(key);
        if (starts == null) {
            Chapter chapter = loadChapter(chapterIndex);
            DkTextLayout.Options o = options(option);
            starts = new ArrayList<int[]>();
            if (!chapter.mLocked) {
                int para = 0;
                int atom = 0;
                do {
                    starts.add(new int[]{para, atom});
                    int[] end = pageEnd(chapter, para, atom, o);
                    if (end[0] == para && end[1] == atom) {
                        break;
                    }
                    para = end[0];
                    atom = end[1];
                } while (para < chapter.mParas.size());
            }
            if (starts.isEmpty()) {
                starts.add(new int[]{0, 0});
            }
            if (!chapter.mMissing) {
                mPaginations.put(key, starts);
            }
        }
        return starts;
    }

    private int[] pageEnd(Chapter chapter, int para, int atom, DkTextLayout.Options o) {
        if (para < chapter.mParas.size() && chapter.mImages.containsKey(para)) {
            return new int[]{para + 1, 0};
        }
        int limit = para;
        while (limit < chapter.mParas.size() && !chapter.mImages.containsKey(limit)) {
            ++limit;
        }
        DkTextLayout.Page page = DkTextLayout.layoutPage(chapter.mParas.subList(0, limit), para, atom, o);
        return new int[]{page.mEndPara, page.mEndAtom};
    }

    public synchronized long[] calcChapterPages(DkeParserOption option) {
        List<int[]> starts = paginate(option.mChapterIndex, option);
        int stuffings = Math.max(0, option.mStuffings);
        long[] positions = new long[starts.size() + stuffings];
        for (int i = 0; i < starts.size(); ++i) {
            positions[i] = ((long) starts.get(i)[0] << 32) | starts.get(i)[1];
        }
        Chapter chapter = mChapters.get((int) option.mChapterIndex);
        for (int i = 0; i < stuffings; ++i) {
            positions[starts.size() + i] = (long) chapter.mParas.size() << 32;
        }
        return positions;
    }

    /**
     * Lays the chapter out under the option; its pages are then served by getPageOfChapterEx.
     */
    public synchronized long parseContent(DkeParserOption option) {
        mParsedOptions.put(option.mChapterIndex, option);
        return getPageCountOfChapter(option.mChapterIndex);
    }

    public synchronized void clearAllParsedPages() {
        mParsedOptions.clear();
        mPaginations.clear();
    }

    public synchronized void clearChapterData(long chapterIndex) {
        if (chapterIndex >= 0 && chapterIndex < mChapters.size()) {
            mChapters.get((int) chapterIndex).mParas = null;
        }
        mParsedOptions.remove(chapterIndex);
    }

    public synchronized void redirectChapter(String chapterId, String uri) {
        for (Chapter chapter : mChapters) {
            if (chapter.mId.equals(chapterId)) {
                chapter.mPath = uri;
                chapter.mParas = null;
            }
        }
    }

    public synchronized long getPageCountOfChapter(long chapterIndex) {
        DkeParserOption option = mParsedOptions.get(chapterIndex);
        if (option == null) {
            return 0;
        }
        return paginate(chapterIndex, option).size() + Math.max(0, option.mStuffings);
    }

    public synchronized long getPageCount() {
        long count = 0;
        for (long i = 0; i < mChapters.size(); ++i) {
            count += getPageCountOfChapter(i);
        }
        return count;
    }

    public synchronized DkePage getPageOfChapterEx(long chapterIndex, long pageIndex) {
        DkeParserOption option = mParsedOptions.get(chapterIndex);
        if (option == null || chapterIndex < 0 || chapterIndex >= mChapters.size()) {
            return null;
        }
        Chapter chapter = loadChapter(chapterIndex);
        DkTextLayout.Options o = options(option);
        if (chapter.mLocked || chapter.mMissing) {
            return new DkeErrorPage(this, chapterIndex, new DkFlowPosition(chapterIndex, 0, 0), o.mPageHeight);
        }
        if ("/".equals(chapter.mPath)) {
            // A chapter of separate files that is not there yet: one page holds its place.
            return new DkeDummyPage(this, chapterIndex, new DkFlowPosition(chapterIndex, 0, 0), new DkFlowPosition(chapterIndex, 1, 0), o.mPageHeight);
        }
        List<int[]> starts = paginate(chapterIndex, option);
        if (pageIndex >= starts.size()) {
            return new DkeStuffingPage(this, chapterIndex, new DkFlowPosition(chapterIndex, chapter.mParas.size(), 0), o.mPageHeight);
        }
        int[] start = starts.get((int) Math.max(0, pageIndex));
        DkFlowPosition begin = new DkFlowPosition(chapterIndex, start[0], start[1]);
        if (start[0] < chapter.mParas.size() && chapter.mImages.containsKey(start[0])) {
            List<PageImage> images = new ArrayList<PageImage>();
            images.add(new PageImage(chapter.mImages.get(start[0]), imageBox(chapter.mImages.get(start[0]), o)));
            return new DkeTextPage(this, chapterIndex, new DkTextLayout.Page(), begin,
                    new DkFlowPosition(chapterIndex, start[0] + 1, 0), o.mPageHeight, images);
        }
        int limit = start[0];
        while (limit < chapter.mParas.size() && !chapter.mImages.containsKey(limit)) {
            ++limit;
        }
        DkTextLayout.Page page = DkTextLayout.layoutPage(chapter.mParas.subList(0, limit), start[0], start[1], o);
        DkFlowPosition end = new DkFlowPosition(chapterIndex, page.mEndPara, page.mEndAtom);
        return new DkeTextPage(this, chapterIndex, page, begin, end, o.mPageHeight, null);
    }

    private DkBox imageBox(String path, DkTextLayout.Options o) {
        byte[] data = readFile(path);
        float boxW = o.mContentBox.mX1 - o.mContentBox.mX0;
        float boxH = o.mContentBox.mY1 - o.mContentBox.mY0;
        float w = boxW;
        float h = boxH;
        if (data != null) {
            BitmapFactory.Options bo = new BitmapFactory.Options();
            bo.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bo);
            if (bo.outWidth > 0 && bo.outHeight > 0) {
                float scale = Math.min(boxW / bo.outWidth, boxH / bo.outHeight);
                w = bo.outWidth * scale;
                h = bo.outHeight * scale;
            }
        }
        float x = o.mContentBox.mX0 + (boxW - w) / 2;
        float y = o.mContentBox.mY0 + (boxH - h) / 2;
        return new DkBox(x, y, x + w, y + h);
    }

    void drawImage(PageImage image, Bitmap target) {
        byte[] data = readFile(image.mPath);
        if (data == null || target == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return;
        }
        DkBox box = image.mInfo.mBoundingBox;
        new Canvas(target).drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(box.mX0, box.mY0, box.mX1, box.mY1), null);
        bitmap.recycle();
    }

    /**
     * Draws an image file of the book into the given box of the option's bitmap.
     */
    public long renderImage(String imagePath, DkFlowRenderOption option, DkBox srcBox, DkBox dstBox, int width, int height) {
        byte[] data = readFile(imagePath);
        if (data == null || option == null || option.mBitmap == null) {
            return 1;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return 1;
        }
        Rect src = srcBox == null || srcBox.isEmpty() ? new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()) : srcBox.toRect();
        RectF dst = dstBox == null || dstBox.isEmpty() ? new RectF(0, 0, option.mBitmap.getWidth(), option.mBitmap.getHeight()) : dstBox.toRectF();
        new Canvas(option.mBitmap).drawBitmap(bitmap, src, dst, null);
        bitmap.recycle();
        return 0;
    }

    DkeLinkInfo linkAt(long chapterIndex, int para, int atom) {
        Chapter chapter = loadChapter(chapterIndex);
        String[] link = chapter.mLinks.get(((long) para << 32) | atom);
        if (link == null) {
            return null;
        }
        DkeLinkInfo info = new DkeLinkInfo();
        boolean external = link[0].startsWith("http:") || link[0].startsWith("https:") || link[0].startsWith("mailto:");
        info.mLinkType = external ? 2 : 1;
        info.mLinkTarget = external || link[0].length() == 0 ? (link[0].length() == 0 ? chapter.mPath : link[0]) : resolve(chapter.mPath, link[0]);
        info.mLinkAnchor = link[1];
        info.mFileType = 0;
        return info;
    }

    // ---------------------------------------------------------------- book structure

    public DKETocPointWrapper getTocRootEx() {
        return mTocRoot;
    }

    protected long getTocRoot() {
        return 0;
    }

    /**
     * 3 (a page comic) for a fixed-layout book or one whose chapters are only pictures, else 0 (flowing
     * text). Books with comic frames are not made here.
     */
    public synchronized int getLayoutType() {
        if (mLayoutType < 0) {
            mLayoutType = mFixedLayout || isPictureBook() ? 3 : 0;
        }
        return mLayoutType;
    }

    /** True when the book has chapters and each of its first chapters holds pictures and no text. */
    private boolean isPictureBook() {
        if (mChapters.isEmpty()) {
            return false;
        }
        int checked = 0;
        for (int i = 0; i < mChapters.size() && checked < 8; ++i) {
            Chapter chapter = mChapters.get(i);
            if (chapter.mLocked) {
                continue;
            }
            boolean loaded = chapter.mParas != null;
            loadChapter(i);
            boolean pictures = chapter.mImages != null && !chapter.mImages.isEmpty();
            boolean text = false;
            if (chapter.mParas != null) {
                for (int p = 0; p < chapter.mParas.size(); ++p) {
                    if (chapter.mImages == null || !chapter.mImages.containsKey(p)) {
                        if (chapter.mParas.get(p).trim().length() > 0) {
                            text = true;
                            break;
                        }
                    }
                }
            }
            if (!loaded) {
                chapter.mParas = null;
            }
            if (text || !pictures) {
                return false;
            }
            ++checked;
        }
        return checked > 0;
    }

    /**
     * 0 horizontal, left to right.
     */
    public int getWritingMode() {
        return 0;
    }

    protected long getPageOfChapter(long chapterIndex, long pageIndex) {
        return 0;
    }

    protected long getPage(long pageIndex) {
        return 0;
    }

    /**
     * The first chapter of the reading order.
     */
    public long getLeadingChapterIndex() {
        for (int i = 0; i < mChapters.size(); ++i) {
            if (mChapters.get(i).mLinear) {
                return i;
            }
        }
        return 0;
    }

    public long getComicsFrameCount() {
        return 0;
    }

    public long getChapterIndexOfFrame(long frameIndex) {
        return -1;
    }

    public DkeComicsFrame getComicsFrame(long frameIndex) {
        return null;
    }

    /**
     * 0 text, 2 a chapter of images only.
     */
    public int getChapterType(long chapterIndex) {
        Chapter chapter = loadChapter(chapterIndex);
        if (!chapter.mImages.isEmpty() && chapter.mImages.size() == chapter.mParas.size()) {
            return 2;
        }
        return 0;
    }

    protected long getChapterSize(long chapterIndex) {
        return mChapters.get((int) chapterIndex).mSize;
    }

    public long getChapterPackSize(long chapterIndex) {
        return mChapters.get((int) chapterIndex).mSize;
    }

    public DkeResourceDescriptor getChapterResource(long chapterIndex) {
        Chapter chapter = mChapters.get((int) chapterIndex);
        DkeResourceDescriptor desc = new DkeResourceDescriptor();
        desc.packUri = chapter.mPath;
        desc.resourceUri = chapter.mPath;
        desc.resourceSize = chapter.mSize;
        desc.hasDrm = chapter.mLocked;
        desc.resourceType = 1;
        describeRemote(desc);
        return desc;
    }

    public String getChapterPackUri(long chapterIndex) {
        return mChapters.get((int) chapterIndex).mPath;
    }

    public String getChapterId(long chapterIndex) {
        if (chapterIndex < 0 || chapterIndex >= mChapters.size()) {
            return "";
        }
        return mChapters.get((int) chapterIndex).mId;
    }

    public long getChapterIndex(String chapterId) {
        for (int i = 0; i < mChapters.size(); ++i) {
            if (mChapters.get(i).mId.equals(chapterId)) {
                return i;
            }
        }
        return -1;
    }

    public long getChapterIndexByUri(String uri) {
        return chapterOfPath(uri);
    }

    public long getChapterCount() {
        return mChapters.size();
    }

    public DkStream getMediaStream(long chapterIndex, String path) {
        String resolved = chapterIndex >= 0 && chapterIndex < mChapters.size() ? resolve(mChapters.get((int) chapterIndex).mPath, path) : path;
        byte[] data = readFile(resolved);
        return data == null ? null : new DkStream(data);
    }

    public DkStream getFileStream(String path) {
        byte[] data = readFile(path);
        return data == null ? null : new DkStream(data);
    }

    private long byteOffsetOf(Chapter chapter, long para, long atom) {
        long offset = 0;
        int limit = (int) Math.min(para, chapter.mParas.size());
        for (int i = 0; i < limit; ++i) {
            offset += chapter.mParas.get(i).getBytes(Charset.forName("UTF-8")).length + 1;
        }
        if (para < chapter.mParas.size()) {
            String p = chapter.mParas.get((int) para);
            offset += p.substring(0, (int) Math.max(0, Math.min(atom, p.length()))).getBytes(Charset.forName("UTF-8")).length;
        }
        return offset;
    }

    private long[] positionOfByteOffset(Chapter chapter, long byteOffset) {
        long offset = 0;
        for (int i = 0; i < chapter.mParas.size(); ++i) {
            String p = chapter.mParas.get(i);
            long size = p.getBytes(Charset.forName("UTF-8")).length + 1;
            if (byteOffset < offset + size) {
                long rest = byteOffset - offset;
                int atom = 0;
                long bytes = 0;
                while (atom < p.length() && bytes + String.valueOf(p.charAt(atom)).getBytes(Charset.forName("UTF-8")).length <= rest) {
                    bytes += String.valueOf(p.charAt(atom)).getBytes(Charset.forName("UTF-8")).length;
                    ++atom;
                }
                return new long[]{i, atom};
            }
            offset += size;
        }
        return new long[]{chapter.mParas.size(), 0};
    }

    /**
     * {0, size of the chapter's text in bytes}.
     */
    public long[] getChapterOffsetRange(long chapterIndex) {
        Chapter chapter = loadChapter(chapterIndex);
        return new long[]{0, byteOffsetOf(chapter, chapter.mParas.size(), 0)};
    }

    /**
     * The byte offsets of the two positions in their chapters' text.
     */
    public long[] getByteOffsetRange(DkFlowPosition startPos, DkFlowPosition endPos) {
        Chapter start = loadChapter(startPos.mChapterIndex);
        Chapter end = loadChapter(endPos.mChapterIndex);
        return new long[]{byteOffsetOf(start, startPos.mParaIndex, startPos.mAtomIndex), byteOffsetOf(end, endPos.mParaIndex, endPos.mAtomIndex)};
    }

    public DkFlowPosition[] getFlowPositionRange(long startChapter, long startOffset, long endChapter, long endOffset) {
        long[] s = positionOfByteOffset(loadChapter(startChapter), startOffset);
        long[] e = positionOfByteOffset(loadChapter(endChapter), endOffset);
        return new DkFlowPosition[]{new DkFlowPosition(startChapter, s[0], s[1]), new DkFlowPosition(endChapter, e[0], e[1])};
    }

    /**
     * The chapters' text is the same in every revision this kernel reads, so offsets carry over.
     */
    public long updateByteOffset(String chapterId, long byteOffset, String oldRevision, String newRevision) {
        return byteOffset;
    }

    /**
     * The paragraph of an id in the chapter (an anchor of the table of contents or of a link).
     */
    public DkFlowPosition getFlowPosition(long chapterIndex, String anchor) {
        Chapter chapter = loadChapter(chapterIndex);
        Integer para = anchor == null ? null : chapter.mAnchors.get(anchor);
        return new DkFlowPosition(chapterIndex, para == null ? 0 : para, 0);
    }

    public DkFlowPosition getFlowPositionByLink(String chapterId, String link) {
        long chapterIndex = getChapterIndex(chapterId);
        if (chapterIndex < 0) {
            return new DkFlowPosition();
        }
        return getFlowPosition(chapterIndex, link);
    }

    public boolean isComicsChapter(long chapterIndex) {
        return false;
    }

    public boolean hasAudioText() {
        return false;
    }

    public boolean isDrmChapter(long chapterIndex) {
        return mChapters.get((int) chapterIndex).mLocked;
    }

    public boolean isDrmResource(String path) {
        return mLockedPaths.contains(path);
    }

    public DkeAudioText[] getAudioTexts(long chapterIndex) {
        return new DkeAudioText[0];
    }

    public DkeExerciseFormInfo[] getExerciseForms(long chapterIndex) {
        return new DkeExerciseFormInfo[0];
    }

    /**
     * Whether every chapter is in the reading order.
     */
    public boolean isLinear() {
        for (Chapter chapter : mChapters) {
            if (!chapter.mLinear) {
                return false;
            }
        }
        return true;
    }

    /**
     * 0: footnotes are shown as the book styles them.
     */
    public int getFootnoteAppearanceType() {
        return 0;
    }

    public String getBookId() {
        return mInfo.mIdentifier;
    }

    public String getBookRevision() {
        return mRevision;
    }

    public void getBookCover(DKFileInfo fileInfo) {
        byte[] data = mCoverPath.length() == 0 ? null : readFile(mCoverPath);
        if (data == null) {
            for (Map.Entry<String, String> entry : mManifestTypes.entrySet()) {
                if (entry.getValue().startsWith("image/") && entry.getKey().toLowerCase().contains("cover")) {
                    data = readFile(entry.getKey());
                    break;
                }
            }
        }
        fileInfo.data = data == null ? new byte[0] : data;
        fileInfo.dataLength = fileInfo.data.length;
    }

    public void getBookInfo(DKEBookInfo bookInfo) {
        bookInfo.mTitle = mInfo.mTitle;
        bookInfo.mAuthor = mInfo.mAuthor;
        bookInfo.mPublisher = mInfo.mPublisher;
        bookInfo.mLanguage = mInfo.mLanguage;
        bookInfo.mIdentifier = mInfo.mIdentifier;
    }

    public String getChapterTextOfRange(DkFlowPosition startPos, DkFlowPosition endPos) {
        StringBuilder sb = new StringBuilder();
        for (long c = startPos.mChapterIndex; c <= endPos.mChapterIndex && c < mChapters.size(); ++c) {
            Chapter chapter = loadChapter(c);
            for (int p = 0; p < chapter.mParas.size(); ++p) {
                DkFlowPosition at = new DkFlowPosition(c, p, 0);
                String para = chapter.mParas.get(p);
                int from = 0;
                int to = para.length();
                if (at.mChapterIndex == startPos.mChapterIndex && p < startPos.mParaIndex) {
                    continue;
                }
                if (at.mChapterIndex == endPos.mChapterIndex && p > endPos.mParaIndex) {
                    break;
                }
                if (c == startPos.mChapterIndex && p == startPos.mParaIndex) {
                    from = (int) Math.min(startPos.mAtomIndex, para.length());
                }
                if (c == endPos.mChapterIndex && p == endPos.mParaIndex) {
                    to = (int) Math.min(endPos.mAtomIndex, para.length());
                }
                if (from < to) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(para, from, to);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Finds the quoted text in the chapter, preferring the hit nearest to the given position.
     */
    public DkeFuzzyMatchResult fuzzyMatch(String chapterId, DkFlowPosition position, String text) {
        DkeFuzzyMatchResult result = new DkeFuzzyMatchResult();
        long chapterIndex = getChapterIndex(chapterId);
        if (chapterIndex < 0 || text == null || text.length() == 0) {
            return result;
        }
        Chapter chapter = loadChapter(chapterIndex);
        long[] bestStart = null;
        long bestDistance = Long.MAX_VALUE;
        for (int p = 0; p < chapter.mParas.size(); ++p) {
            String para = chapter.mParas.get(p);
            int index = para.indexOf(text);
            while (index >= 0) {
                long distance = Math.abs(p - position.mParaIndex) * 100000L + Math.abs(index - position.mAtomIndex);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestStart = new long[]{p, index};
                }
                index = para.indexOf(text, index + 1);
            }
        }
        if (bestStart != null) {
            result.mStartPos = new DkFlowPosition(chapterIndex, bestStart[0], bestStart[1]);
            result.mEndPos = new DkFlowPosition(chapterIndex, bestStart[0], bestStart[1] + text.length());
            result.mStartOffset = byteOffsetOf(chapter, bestStart[0], bestStart[1]);
            result.mEndOffset = byteOffsetOf(chapter, bestStart[0], bestStart[1] + text.length());
        }
        return result;
    }

    public DkeResourceDescriptor getResource(String path) {
        DkeResourceDescriptor desc = new DkeResourceDescriptor();
        desc.packUri = path;
        // A file the package holds is bound to it; only one it lacks is fetched by its uri.
        desc.resourceUri = readFile(path) != null ? "" : path;
        String type = mManifestTypes.get(path);
        desc.resourceType = type == null ? 0 : type.startsWith("image/") ? 2 : type.contains("font") ? 3
                : type.startsWith("audio/") || type.startsWith("video/") ? 4 : type.contains("html") ? 1 : 0;
        desc.hasDrm = mLockedPaths.contains(path);
        if (desc.resourceUri.length() > 0) {
            describeRemote(desc);
        }
        return desc;
    }

    /** A file the package names by its URL is fetched from there, checked by its size and md5. */
    private void describeRemote(DkeResourceDescriptor desc) {
        String[] remote = mRemoteFiles.get(desc.packUri);
        if (remote != null) {
            desc.resourceUri = remote[0];
            desc.resourceSize = Long.parseLong(remote[1]);
            desc.resourceMd5 = remote[2];
        }
    }

    public DkeResourceDescriptor[] getAllResources() {
        List<DkeResourceDescriptor> list = new ArrayList<DkeResourceDescriptor>();
        for (String path : mManifestTypes.keySet()) {
            list.add(getResource(path));
        }
        return list.toArray(new DkeResourceDescriptor[0]);
    }

    /**
     * The hits of the keyword from the position on, as start and end positions in turn.
     */
    public DkFlowPosition[] findTextInBook(DkFlowPosition startPos, String keyword, int maxCount) {
        List<DkFlowPosition> hits = new ArrayList<DkFlowPosition>();
        if (keyword == null || keyword.length() == 0) {
            return new DkFlowPosition[0];
        }
        String key = keyword.toLowerCase();
        for (long c = Math.max(0, startPos.mChapterIndex); c < mChapters.size() && hits.size() < maxCount * 2; ++c) {
            Chapter chapter = loadChapter(c);
            for (int p = 0; p < chapter.mParas.size() && hits.size() < maxCount * 2; ++p) {
                if (c == startPos.mChapterIndex && p < startPos.mParaIndex) {
                    continue;
                }
                String para = chapter.mParas.get(p).toLowerCase();
                int from = c == startPos.mChapterIndex && p == startPos.mParaIndex ? (int) Math.min(startPos.mAtomIndex, para.length()) : 0;
                int index = para.indexOf(key, from);
                while (index >= 0 && hits.size() < maxCount * 2) {
                    hits.add(new DkFlowPosition(c, p, index));
                    hits.add(new DkFlowPosition(c, p, index + key.length()));
                    index = para.indexOf(key, index + key.length());
                }
            }
        }
        return hits.toArray(new DkFlowPosition[0]);
    }

    public DkFindTextSnippet getFindTextSnippet(DkFlowPosition position, String keyword, int snippetLength) {
        DkFindTextSnippet snippet = new DkFindTextSnippet();
        if (position.mChapterIndex < 0 || position.mChapterIndex >= mChapters.size()) {
            return snippet;
        }
        Chapter chapter = loadChapter(position.mChapterIndex);
        if (position.mParaIndex < 0 || position.mParaIndex >= chapter.mParas.size()) {
            return snippet;
        }
        String para = chapter.mParas.get((int) position.mParaIndex);
        int index = (int) Math.min(position.mAtomIndex, para.length());
        int length = keyword == null ? 0 : keyword.length();
        int start = Math.max(0, index - Math.max(0, (snippetLength - length) / 2));
        int end = Math.min(para.length(), Math.max(index + length, start + snippetLength));
        snippet.mSnippetText = para.substring(start, end);
        snippet.mMatchStartPos = index - start;
        snippet.mMatchEndPos = Math.min(snippet.mSnippetText.length(), index - start + length);
        return snippet;
    }
}
