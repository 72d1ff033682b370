/*
 * Produces a cover bitmap directly from a local book file, choosing the method by the file name's
 * ending. EPUB files give their embedded cover, PDF files give their first page rendered and
 * centre-cropped to the cover-grid size, and MOBI or AZW3 files give the cover read by MobiEngine.
 * EPUB and MOBI/AZW3 fall back to the bundled default cover when none can be read. A result wider
 * than 300 pixels is scaled down before it is returned, and a missing file or any other ending
 * yields null.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkRenderInfo;
import com.evlerio.kernel.epublib.DKFileInfo;
import com.evlerio.kernel.epublib.DkeBook;
import com.evlerio.kernel.pdflib.DkpBook;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.bitmap.BitmapUtils;
import com.evlerio.reader.domain.document.mobi.MobiEngine;
import com.evlerio.reader.domain.document.pdf.PdfEngine;
import com.evlerio.readercore.R;

import java.io.File;
import java.util.Locale;

public class BookCoverPicDecoder implements PicDecoder {
    private final Context mContext;

    public BookCoverPicDecoder(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public Resources getResources() {
        return mContext.getResources();
    }

    @Override
    public Bitmap decodePic(String uri, Bitmap.Config bmpConfig, String sourceKey) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = bmpConfig;
        // Only the path part of the URI is used.
        File file = new File(Uri.parse(uri).getPath());
        if (file.exists()) {
            // The ending is matched without a dot, so any name whose last characters are "epub"
            // counts.
            if (file.getName().toLowerCase().endsWith("epub")) {
                // The book is read and closed only when it reports itself valid; an invalid one
                // leaves bitmap null for the fallback below.
                DkeBook eBook = new DkeBook(file.toString(), ReaderEnv.get().getTempDirectory().toString(), null, null);
                if (eBook.isValid()) {
                    DKFileInfo cover = new DKFileInfo();
                    eBook.getBookCover(cover);
                    if (cover.dataLength > 0) {
                        bitmap = BitmapUtils.decodeByteArray(getContext(), cover.data, 0, cover.data.length, options);
                    }
                    eBook.close();
                }

                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.general__book_cover_view__evlerio_cover, options);
                }
            } else if (file.getName().toLowerCase().endsWith("pdf")) {
                DkpBook pdf = PdfEngine.get().openBookWithOldLib(file.getAbsolutePath());
                pdf.setDefaultFont(ReaderEnv.get().getSystemFontFileZh().getAbsolutePath(), 134);
                pdf.setDefaultFont(ReaderEnv.get().getSystemFontFileEn().getAbsolutePath(), 0);
                // The target box is the cover-grid size in pixels, taken from dimension resources.
                int targetWidth = (int) getResources().getDimension(R.dimen.general__shared__cover_grid_width);
                int targetHeight = (int) getResources().getDimension(R.dimen.general__shared__cover_grid_height);

                // Page 1 is parsed before its size is read and it is rendered.
                pdf.parseFixedPage(1);
                // Taking the larger ratio makes the render cover the target box in both
                // directions. With a 150x200 target and a 300x300 page, the scale is max(0.5,
                // 0.667) = 0.667, giving a 200x200 render whose centred 150x200 part starts at x =
                // 25.
                float scale = Math.max(
                        (float)targetWidth * 1.f / pdf.getPageWidth(1),
                        (float)targetHeight * 1.f / (float)pdf.getPageHeight(1));
                int bmpWidth = Math.round(scale * (float)pdf.getPageWidth(1));
                int bmpHeight = Math.round(scale * (float)pdf.getPageHeight(1));
                Bitmap bmp = BitmapUtils.createBitmap(bmpWidth, bmpHeight, bmpConfig);
                // The render draws onto this bitmap, so it is filled white first.
                bmp.eraseColor(Color.WHITE);

                DkRenderInfo renderInfo = new DkRenderInfo();
                renderInfo.mPageNum = 1;
                renderInfo.mPageRect = new DkBox(0.f, 0.f, pdf.getPageWidth(1), pdf.getPageHeight(1));
                renderInfo.mScale = scale;
                renderInfo.mBitmap = bmp;

                // After rendering, the PDF is closed; bmp is recycled once it has been copied into
                // the target-sized bitmap.
                pdf.renderFixedPage(renderInfo);
                pdf.close();
                bitmap = BitmapUtils.createBitmap(targetWidth, targetHeight, bmpConfig);

                Canvas canvas = new Canvas(bitmap);
                Rect dstRect = new Rect(0, 0, targetWidth, targetHeight);
                Rect srcRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                // Renders are trimmed to a centred region with the target box's aspect ratio before
                // drawing: 267x200 keeps a centred 150x200 region, which fills the target box.
                int srcWidth = Math.min(bmp.getWidth(), Math.round((float) bmp.getHeight() * targetWidth / targetHeight));
                int srcHeight = Math.min(bmp.getHeight(), Math.round((float) bmp.getWidth() * targetHeight / targetWidth));
                int offsetX = (bmp.getWidth() - srcWidth) / 2;
                int offsetY = (bmp.getHeight() - srcHeight) / 2;
                srcRect.set(offsetX, offsetY, offsetX + srcWidth, offsetY + srcHeight);

                canvas.drawBitmap(bmp, srcRect, dstRect, null);
                bmp.recycle();

            } else if (file.getName().toLowerCase(Locale.ROOT).endsWith("mobi") || file.getName().toLowerCase(Locale.ROOT).endsWith("azw3")) {
                bitmap = MobiEngine.readCover(file.getAbsolutePath(),mContext);
                if (bitmap == null)
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.general__book_cover_view__evlerio_cover, options);

            }
        }

        // Keeps the aspect ratio: a 600x900 cover becomes 300x450. The original is recycled, so
        // only the scaled copy survives.
        if (bitmap != null && bitmap.getWidth() > 300) {
            float newWidth = 300;
            float scale = newWidth / bitmap.getWidth();
            float newHeight = bitmap.getHeight() * scale;
            Bitmap orgBitmap = bitmap;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(newWidth), Math.round(newHeight), false);
            orgBitmap.recycle();
        }
        return bitmap;
    }
}
