// Stand-in for the pdfium-android PDF engine: opens, measures and draws PDF pages through pdfbox.
package com.evlerio.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Page sizes are in PDF points (72 per inch).
 */
public class PdfiumCore {
    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                // the bytes are read already
            }
        }
        return new PdfDocument(PDDocument.load(out.toByteArray()));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.mDocument.getNumberOfPages();
    }

    public void openPage(PdfDocument doc, int pageIndex) {
        doc.mDocument.getPage(pageIndex);
    }

    private static PDRectangle boxOf(PDPage page) {
        PDRectangle box = page.getCropBox();
        return box == null ? page.getMediaBox() : box;
    }

    public int getPageWidth(PdfDocument doc, int pageIndex) {
        PDPage page = doc.mDocument.getPage(pageIndex);
        PDRectangle box = boxOf(page);
        return Math.round(page.getRotation() % 180 == 0 ? box.getWidth() : box.getHeight());
    }

    public int getPageHeight(PdfDocument doc, int pageIndex) {
        PDPage page = doc.mDocument.getPage(pageIndex);
        PDRectangle box = boxOf(page);
        return Math.round(page.getRotation() % 180 == 0 ? box.getHeight() : box.getWidth());
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.mDocument.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        List<PdfDocument.Bookmark> result = new ArrayList<PdfDocument.Bookmark>();
        PDDocumentOutline outline = doc.mDocument.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            collect(doc, outline, result);
        }
        return result;
    }

    private static void collect(PdfDocument doc, PDOutlineNode node, List<PdfDocument.Bookmark> out) {
        for (PDOutlineItem item : node.children()) {
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark();
            bookmark.mTitle = item.getTitle() == null ? "" : item.getTitle();
            try {
                PDDestination dest = item.getDestination();
                PDPage page = null;
                if (dest instanceof PDPageDestination) {
                    PDPageDestination pageDest = (PDPageDestination) dest;
                    page = pageDest.getPage();
                    if (page == null && pageDest.getPageNumber() >= 0) {
                        bookmark.mPageIdx = pageDest.getPageNumber();
                    }
                } else {
                    page = item.findDestinationPage(doc.mDocument);
                }
                if (page != null) {
                    bookmark.mPageIdx = Math.max(0, doc.mDocument.getPages().indexOf(page));
                }
            } catch (IOException e) {
                bookmark.mPageIdx = 0;
            }
            collect(doc, item, bookmark.mChildren);
            out.add(bookmark);
        }
    }

    /**
     * Draws the page scaled to width x height with its top-left corner at (x, y) of the bitmap.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int x, int y, int width, int height, boolean annotations) {
        synchronized (doc) {
            if (doc.mRenderer == null) {
                doc.mRenderer = new PDFRenderer(doc.mDocument);
            }
            renderToBitmap(doc.mDocument, doc.mRenderer, bitmap, pageIndex, x, y, width, height);
        }
    }

    public static void renderToBitmap(PDDocument document, PDFRenderer renderer, Bitmap bitmap, int pageIndex, int x, int y, int width, int height) {
        if (bitmap == null || bitmap.isRecycled() || width <= 0 || height <= 0) {
            return;
        }
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        BufferedImage image = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, bw, bh);
            // pdfbox clears the page area with the background colour before drawing it
            g.setBackground(Color.WHITE);
            PDPage page = document.getPage(pageIndex);
            PDRectangle box = boxOf(page);
            float pw = page.getRotation() % 180 == 0 ? box.getWidth() : box.getHeight();
            float ph = page.getRotation() % 180 == 0 ? box.getHeight() : box.getWidth();
            g.translate(x, y);
            renderer.renderPageToGraphics(pageIndex, g, width / pw, height / ph);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, bw, bh, null, 0, bw);
        bitmap.setPixels(pixels, 0, bw, 0, 0, bw, bh);
    }
}
