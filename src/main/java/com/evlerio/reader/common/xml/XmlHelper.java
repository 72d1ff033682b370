/*
 * Converts between XML text and DOM trees, and reads or builds child elements by tag name. Parsing
 * uses a fresh builder whose entity resolver turns every external entity into empty input. On any
 * parse failure it prints a stack trace and returns null. Each lookup goes through getChildNode,
 * which scans only the direct children of a node and stops at the first one whose node name
 * matches. The typed getters, getTag and hasTag build on that scan, and insertTag appends new
 * elements through the root's owner document.
 */
package com.evlerio.reader.common.xml;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlHelper {
    /**
     * Serializes with a default identity Transformer. A Document comes back with its XML
     * declaration; any other node has it stripped, so "<?xml version=...?><a/>" becomes "<a/>".
     */
    public static String stringOf(Node obj) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        StringWriter sw = new StringWriter();
        StreamResult sr = new StreamResult(sw);
        t.transform(new DOMSource(obj), sr);
        String s = sw.toString();

        if (obj instanceof Document) {
            return s;
        }

        // strip the leading xml declaration for non-document nodes
        Pattern p = Pattern.compile("\\<\\?.*?\\?\\>(.*)", Pattern.DOTALL);
        // The reluctant .*? stops at the first "?>", and DOTALL lets group(1) span line breaks. If
        // the output does not start with "<?", matches() fails and the whole string is returned.
        Matcher m = p.matcher(s);

        if (m.matches()) {
            return m.group(1);
        }

        return s;
    }

    /**
     * A new builder is made on every call, so concurrent parses share no builder state. The
     * resolver ignores publicId and systemId and always hands back an empty reader.
     */
    private static DocumentBuilder newSafeDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilder builder = DocumentBuilderFactory
                .newInstance()
                .newDocumentBuilder();
        // external entities resolve to nothing
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }

    /**
     * Returns null for malformed or unreadable input rather than throwing, so callers must check
     * for null.
     */
    public static Document documentOf(String s) {
        try {
            return newSafeDocumentBuilder()
                    .parse(new InputSource(new StringReader(s)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Document documentOf(InputStream is) {
        try {
            return newSafeDocumentBuilder()
                    .parse(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a new empty Document whose single root element is the one returned; pass that element
     * as root to insertTag. Returns null if no builder can be made.
     */
    public static Element newRoot(String name) {
        try {
            Document doc = DocumentBuilderFactory
                    .newInstance()
                    .newDocumentBuilder()
                    .newDocument();
            Element e = doc.createElement(name);
            doc.appendChild(e);
            return e;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The child's text must be a bare decimal number. A missing child (null text) or text such as
     * " 5" makes Long.valueOf throw NumberFormatException.
     */
    public static long getTagLong(Node root, String name) {
        return Long.valueOf(getTagString(root, name));
    }

    public static int getTagInt(Node root, String name) {
        return Integer.valueOf(getTagString(root, name));
    }

    /**
     * The default is used only when the child is absent. A present but empty child yields "".
     */
    public static String optTagString(Node root, String name, String def) {
        String v = getTagString(root, name);
        if (v == null) {
            return def;
        } else {
            return v;
        }
    }

    public static String getTagString(Node root, String name) {
        Node n = getChildNode(root, name);
        // getTextContent joins the text of all descendants, so nested markup is flattened into one
        // string.
        return n == null ? null : n.getTextContent();
    }

    public static Element insertTag(Node root, String name, String value) {
        Element ret = insertTag(root, name);
        ret.setTextContent(value);
        return ret;
    }

    /**
     * root must sit inside a document. A Document itself has no owner document, so this works on
     * elements such as the one from newRoot.
     */
    public static Element insertTag(Node root, String name) {
        Document doc = root.getOwnerDocument();
        Element ret = doc.createElement(name);
        root.appendChild(ret);
        return ret;
    }

    public static boolean hasTag(Node root, String name) {
        return getTag(root, name) != null;
    }

    public static Element getTag(Node root, String name) {
        Node n = getChildNode(root, name);
        // Only the first child with this name is checked. If that child is not an Element (for
        // example a text node named "#text"), the result is null even when a later sibling would
        // match.
        return n instanceof Element ? (Element) n : null;
    }

    /**
     * The match is exact and case-sensitive on getNodeName, including any namespace prefix.
     * Grandchildren are never visited.
     */
    public static Node getChildNode(Node parent, String name) {
        if (!parent.hasChildNodes()) {
            return null;
        }

        Node child = parent.getFirstChild();
        while (child != null) {
            if (child.getNodeName().equals(name)) {
                return child;
            }
            child = child.getNextSibling();
        }

        return null;
    }
}
