// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.formats;

import com.ebook.parselib.bookmodel.BookModel;
import com.ebook.parselib.bookmodel.TOCTree;
import com.ebook.parselib.text.model.ZLTextModel;
import com.ebook.parselib.text.model.ZLTextParagraph;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the book's markup into paragraphs: block tags end paragraphs, headings are kept (and make
 * the table of contents), images become image paragraphs, page breaks are kept, and links to
 * file positions or ids become hyperlinks.
 */
class MobiHtmlReader {
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+)");
    private static final String[] BLOCKS = {"p", "div", "li", "blockquote", "tr", "table", "dt", "dd", "section",
            "center", "pre", "ul", "ol", "body", "article", "hr", "br", "h1", "h2", "h3", "h4", "h5", "h6"};

    private final MobiFile myFile;
    private final BookModel myModel;
    private final ZLTextModel myText;
    private final Charset myCharset;

    private final StringBuilder myPara = new StringBuilder();
    private final List<ZLTextParagraph.Link> myLinks = new ArrayList<ZLTextParagraph.Link>();
    private int myHeading;
    private int myParaStartByte;
    private final List<int[]> myParaStarts = new ArrayList<int[]>(); // {end byte offset, paragraph}
    private final List<String> myPendingIds = new ArrayList<String>();
    private int myLinkStart = -1;
    private byte myLinkType;
    private String myLinkId;
    private String mySkipUntil;
    private final List<Object[]> myHeadings = new ArrayList<Object[]>(); // {text, paragraph}
    private final List<Object[]> myLinkLines = new ArrayList<Object[]>(); // {text, id}

    MobiHtmlReader(MobiFile file, BookModel model) {
        myFile = file;
        myModel = model;
        myText = model.getTextModel();
        myCharset = file.charset();
    }

    void read() throws IOException {
        byte[] text = myFile.readText();
        int i = 0;
        int n = text.length;
        while (i < n) {
            if (text[i] == '<') {
                int j = i + 1;
                while (j < n && text[j] != '>') {
                    ++j;
                }
                if (j >= n) {
                    break;
                }
                String tag = new String(text, i + 1, j - i - 1, myCharset);
                handleTag(tag, i);
                i = j + 1;
            } else {
                int k = i;
                while (k < n && text[k] != '<') {
                    ++k;
                }
                if (mySkipUntil == null) {
                    appendText(decodeEntities(new String(text, i, k - i, myCharset)), i);
                }
                i = k;
            }
        }
        flush(n);
        resolveLinks();
        buildToc();
    }

    private void handleTag(String tag, int pos) {
        if (tag.startsWith("!") || tag.startsWith("?")) {
            return;
        }
        boolean closing = tag.startsWith("/");
        String body = closing ? tag.substring(1) : tag;
        int sp = 0;
        while (sp < body.length() && !Character.isWhitespace(body.charAt(sp)) && body.charAt(sp) != '/') {
            ++sp;
        }
        String name = body.substring(0, sp).toLowerCase(Locale.ROOT);
        if (mySkipUntil != null) {
            if (closing && name.equals(mySkipUntil)) {
                mySkipUntil = null;
            }
            return;
        }
        if (!closing && (name.equals("head") || name.equals("style") || name.equals("script") || name.equals("guide"))
                && !body.endsWith("/")) {
            mySkipUntil = name;
            return;
        }
        Map<String, String> attrs = closing ? new HashMap<String, String>() : attributes(body.substring(sp));
        String id = attrs.get("id");
        if (id == null) {
            id = attrs.get("name");
        }
        if (name.equals("mbp:pagebreak")) {
            flush(pos);
            if (myText.getParagraphsNumber() > 0) {
                myText.addParagraph(new ZLTextParagraph(ZLTextParagraph.KIND_PAGE_BREAK, "", 0, null));
            }
            return;
        }
        if (isBlock(name)) {
            flush(pos);
            if (name.length() == 2 && name.charAt(0) == 'h' && Character.isDigit(name.charAt(1))) {
                myHeading = closing ? 0 : name.charAt(1) - '0';
            }
        }
        if (id != null) {
            myPendingIds.add(id);
        }
        if (name.equals("img")) {
            byte[] data = null;
            String rec = attrs.get("recindex");
            String src = attrs.get("src");
            try {
                if (rec != null) {
                    data = myFile.imageRecord(Integer.parseInt(rec.trim()));
                } else if (src != null && src.startsWith("kindle:embed:")) {
                    String code = src.substring("kindle:embed:".length());
                    int q = code.indexOf('?');
                    data = myFile.imageRecord(Integer.parseInt(q < 0 ? code : code.substring(0, q), 32));
                }
            } catch (NumberFormatException e) {
                data = null;
            }
            if (data != null && data.length > 0) {
                flush(pos);
                int index = myText.getParagraphsNumber();
                myParaStarts.add(new int[]{pos + 1, index});
                labelPending(index);
                myText.addParagraph(new ZLTextParagraph(ZLTextParagraph.KIND_IMAGE, "", 0, data));
                myParaStartByte = pos;
            }
            return;
        }
        if (name.equals("a")) {
            if (closing) {
                closeLink();
            } else {
                closeLink();
                String filepos = attrs.get("filepos");
                String href = attrs.get("href");
                if (filepos != null) {
                    myLinkType = 1;
                    myLinkId = "filepos:" + filepos.replaceFirst("^0+(?=.)", "");
                } else if (href != null && href.startsWith("#")) {
                    myLinkType = 1;
                    myLinkId = href.substring(1);
                } else if (href != null && (href.startsWith("http:") || href.startsWith("https:") || href.startsWith("mailto:"))) {
                    myLinkType = 3;
                    myLinkId = href;
                } else {
                    myLinkId = null;
                }
                myLinkStart = myLinkId == null ? -1 : myPara.length();
            }
        }
    }

    private static boolean isBlock(String name) {
        for (String b : BLOCKS) {
            if (b.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> attributes(String s) {
        Map<String, String> map = new HashMap<String, String>();
        Matcher m = ATTR.matcher(s);
        while (m.find()) {
            String v = m.group(2);
            if (v.length() >= 2 && (v.charAt(0) == '"' || v.charAt(0) == '\'')) {
                v = v.substring(1, v.length() - 1);
            }
            map.put(m.group(1).toLowerCase(Locale.ROOT), decodeEntities(v));
        }
        return map;
    }

    private void closeLink() {
        if (myLinkStart >= 0 && myLinkId != null) {
            int end = myPara.length();
            while (end > myLinkStart && myPara.charAt(end - 1) == ' ') {
                --end;
            }
            if (end > myLinkStart) {
                myLinks.add(new ZLTextParagraph.Link(myLinkStart, end, myLinkType, myLinkId));
            }
        }
        myLinkStart = -1;
        myLinkId = null;
    }

    private void appendText(String s, int pos) {
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == '\u00A0') {
                if (myPara.length() > 0 && myPara.charAt(myPara.length() - 1) != ' ') {
                    myPara.append(' ');
                }
            } else {
                if (myPara.length() == 0) {
                    myParaStartByte = pos;
                }
                myPara.append(c);
            }
        }
    }

    private void labelPending(int paragraph) {
        for (String id : myPendingIds) {
            myModel.addLabel(id, paragraph);
        }
        myPendingIds.clear();
    }

    private void flush(int pos) {
        int linkStart = myLinkStart;
        String linkId = myLinkId;
        byte linkType = myLinkType;
        closeLink();
        int len = myPara.length();
        while (len > 0 && myPara.charAt(len - 1) == ' ') {
            --len;
        }
        if (len > 0) {
            int index = myText.getParagraphsNumber();
            String text = myPara.substring(0, len);
            ZLTextParagraph para = new ZLTextParagraph(ZLTextParagraph.KIND_TEXT, text, myHeading, null);
            for (ZLTextParagraph.Link link : myLinks) {
                int end = Math.min(link.End, len);
                if (end > link.Start) {
                    para.Links.add(new ZLTextParagraph.Link(link.Start, end, link.Type, link.Id));
                }
            }
            myText.addParagraph(para);
            myParaStarts.add(new int[]{pos, index});
            labelPending(index);
            if (myHeading >= 1 && myHeading <= 3) {
                myHeadings.add(new Object[]{text, index});
            }
            if (para.Links.size() == 1 && para.Links.get(0).Type == 1 && para.Links.get(0).Start == 0
                    && para.Links.get(0).End >= len - 1 && len <= 120) {
                myLinkLines.add(new Object[]{text, para.Links.get(0).Id});
            }
        }
        myPara.setLength(0);
        myLinks.clear();
        myParaStartByte = pos;
        if (linkStart >= 0 && linkId != null) {
            // a link that spans paragraphs goes on in the next one
            myLinkStart = 0;
            myLinkId = linkId;
            myLinkType = linkType;
        }
    }

    /** The paragraph holding a byte position of the text, or the first one after it. */
    private int paragraphAtByte(int pos) {
        for (int[] entry : myParaStarts) {
            if (entry[0] > pos) {
                return entry[1];
            }
        }
        return Math.max(0, myText.getParagraphsNumber() - 1);
    }

    private void resolveLinks() {
        int count = myText.getParagraphsNumber();
        for (int i = 0; i < count; ++i) {
            ZLTextParagraph para = myText.getParagraph(i);
            List<ZLTextParagraph.Link> keep = new ArrayList<ZLTextParagraph.Link>();
            for (ZLTextParagraph.Link link : para.Links) {
                if (link.Type != 1) {
                    keep.add(link);
                } else if (resolve(link.Id) >= 0) {
                    keep.add(link);
                }
            }
            para.Links.clear();
            para.Links.addAll(keep);
        }
    }

    private int resolve(String id) {
        BookModel.Label label = myModel.getLabel(id);
        if (label != null) {
            return label.ParagraphIndex;
        }
        if (id.startsWith("filepos:")) {
            try {
                int pos = Integer.parseInt(id.substring("filepos:".length()));
                int para = paragraphAtByte(pos);
                myModel.addLabel(id, para);
                return para;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    private void buildToc() {
        TOCTree root = myModel.TOCTree;
        if (myHeadings.size() >= 2 || myLinkLines.size() < 2) {
            for (Object[] h : myHeadings) {
                TOCTree t = new TOCTree(root);
                t.setText((String) h[0]);
                t.setReference((Integer) h[1]);
            }
        } else {
            for (Object[] l : myLinkLines) {
                int para = resolve((String) l[1]);
                if (para >= 0) {
                    TOCTree t = new TOCTree(root);
                    t.setText((String) l[0]);
                    t.setReference(para);
                }
            }
        }
        if (root.subtrees().isEmpty() && myText.getParagraphsNumber() > 0) {
            TOCTree t = new TOCTree(root);
            String title = myFile.getTitle();
            t.setText(title == null || title.length() == 0 ? myText.getParagraphText(0) : title);
            t.setReference(0);
        }
    }

    static String decodeEntities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 10) {
                String e = s.substring(i + 1, semi);
                String r = null;
                if (e.startsWith("#x") || e.startsWith("#X")) {
                    try {
                        r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                    } catch (Exception ex) {
                        r = null;
                    }
                } else if (e.startsWith("#")) {
                    try {
                        r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                    } catch (Exception ex) {
                        r = null;
                    }
                } else if (e.equals("amp")) {
                    r = "&";
                } else if (e.equals("lt")) {
                    r = "<";
                } else if (e.equals("gt")) {
                    r = ">";
                } else if (e.equals("quot")) {
                    r = "\"";
                } else if (e.equals("apos")) {
                    r = "'";
                } else if (e.equals("nbsp")) {
                    r = "\u00A0";
                } else if (e.equals("mdash")) {
                    r = "\u2014";
                } else if (e.equals("ndash")) {
                    r = "\u2013";
                } else if (e.equals("hellip")) {
                    r = "\u2026";
                } else if (e.equals("lsquo")) {
                    r = "\u2018";
                } else if (e.equals("rsquo")) {
                    r = "\u2019";
                } else if (e.equals("ldquo")) {
                    r = "\u201C";
                } else if (e.equals("rdquo")) {
                    r = "\u201D";
                }
                if (r != null) {
                    sb.append(r);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            ++i;
        }
        return sb.toString();
    }
}
