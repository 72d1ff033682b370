// Stand-in for the app's web API server: builds the files the shelf downloads (an EPUB per book, a text per chapter) and the cover images.
package webapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The catalogue's texts as files: an EPUB 2 package (mimetype stored first, container, OPF, NCX,
 * one XHTML file per chapter), a chapter as UTF-8 text, and a cover as a PNG.
 */
public final class Epub {
    private Epub() {
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static byte[] chapterText(Catalog.Item item, Catalog.Chapter chapter) {
        StringBuilder b = new StringBuilder(chapter.title).append("\n\n");
        for (String p : chapter.paragraphs) {
            b.append(p).append("\n\n");
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] build(Catalog.Item item) {
        return build(item, null);
    }

    /** A book's trial: the chapters read before buying (the rest is locked until a certificate is granted). */
    public static final int TRIAL_CHAPTERS = 1;

    /**
     * The package a reader opens before the book is bought (the "opf" of a book's detail, fetched
     * chapter by chapter): with root (the server's address) set, the chapters are not in the
     * package but named by their URLs on the server (with size and md5 to check the download), and
     * the chapters after the trial are listed as encrypted in META-INF/encryption.xml (locked until
     * the book's certificate is granted).
     */
    public static byte[] build(Catalog.Item item, String root) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry mime = new ZipEntry("mimetype");
            mime.setMethod(ZipEntry.STORED);
            mime.setSize(mimetype.length);
            mime.setCompressedSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            mime.setCrc(crc.getValue());
            mime.setTime(item.updated * 1000L);
            zip.putNextEntry(mime);
            zip.write(mimetype);
            zip.closeEntry();

            put(zip, item, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");

            StringBuilder manifest = new StringBuilder();
            StringBuilder spine = new StringBuilder();
            StringBuilder nav = new StringBuilder();
            int i = 0;
            StringBuilder locked = new StringBuilder();
            for (Catalog.Chapter c : item.chapters) {
                String name = "chapter" + i + ".xhtml";
                if (root != null) {
                    name = c.id + ".txt";
                    byte[] text = chapterText(item, c);
                    manifest.append("<item id=\"c").append(i).append("\" href=\"").append(esc(root + "/files/chapter/" + item.id + "/" + name))
                            .append("\" size=\"").append(text.length).append("\" md5=\"").append(Views.md5(text))
                            .append("\" media-type=\"text/plain\"/>");
                } else {
                    manifest.append("<item id=\"c").append(i).append("\" href=\"").append(name)
                            .append("\" media-type=\"application/xhtml+xml\"/>");
                }
                if (root != null && i >= TRIAL_CHAPTERS) {
                    locked.append("<EncryptedData><CipherData><CipherReference URI=\"OEBPS/").append(name)
                            .append("\"/></CipherData></EncryptedData>");
                }
                spine.append("<itemref idref=\"c").append(i).append("\"/>");
                nav.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i + 1).append("\"><navLabel><text>")
                        .append(esc(c.title)).append("</text></navLabel><content src=\"").append(name).append("\"/></navPoint>");
                StringBuilder html = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + esc(c.title) + "</title></head><body><h2>"
                        + esc(c.title) + "</h2>");
                for (String p : c.paragraphs) {
                    html.append("<p>").append(esc(p)).append("</p>");
                }
                html.append("</body></html>");
                if (root == null) {
                    put(zip, item, "OEBPS/" + name, html.toString());
                }
                i++;
            }
            if (locked.length() > 0) {
                put(zip, item, "META-INF/encryption.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<encryption xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">" + locked + "</encryption>");
            }
            manifest.append("<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>");
            manifest.append("<item id=\"cover\" href=\"cover.png\" media-type=\"image/png\"/>");
            put(zip, item, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"bookid\">" + item.id
                    + "</dc:identifier><dc:title>" + esc(item.title) + "</dc:title><dc:creator>" + esc(item.authorLine())
                    + "</dc:creator><dc:language>zh-CN</dc:language><dc:publisher>" + esc(item.publisher)
                    + "</dc:publisher><meta name=\"cover\" content=\"cover\"/></metadata><manifest>" + manifest
                    + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
            put(zip, item, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\""
                    + item.id + "\"/></head><docTitle><text>" + esc(item.title) + "</text></docTitle><navMap>" + nav
                    + "</navMap></ncx>");
            ZipEntry cover = new ZipEntry("OEBPS/cover.png");
            cover.setTime(item.updated * 1000L);
            zip.putNextEntry(cover);
            zip.write(cover(item.color, 300, 400));
            zip.closeEntry();
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ZipOutputStream zip, Catalog.Item item, String name, String text) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(item.updated * 1000L);
        zip.putNextEntry(entry);
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * A cover: the item's colour with a lighter band across the upper third (a PNG, RGB, 8 bits).
     */
    public static byte[] cover(int argb, int width, int height) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int lr = Math.min(255, r + (255 - r) / 2);
        int lg = Math.min(255, g + (255 - g) / 2);
        int lb = Math.min(255, b + (255 - b) / 2);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            boolean band = y > height / 4 && y < height / 4 + height / 8;
            for (int x = 0; x < width; x++) {
                boolean border = x < 6 || x >= width - 6 || y < 6 || y >= height - 6;
                if (band && !border) {
                    raw.write(lr);
                    raw.write(lg);
                    raw.write(lb);
                } else {
                    raw.write(r);
                    raw.write(g);
                    raw.write(b);
                }
            }
        }
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, width);
            writeInt(ihdr, height);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", ihdr.toByteArray());
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            DeflaterOutputStream deflate = new DeflaterOutputStream(idat, new Deflater(Deflater.BEST_COMPRESSION));
            deflate.write(raw.toByteArray());
            deflate.close();
            chunk(png, "IDAT", idat.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }
}
