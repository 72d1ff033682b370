/*
 * Opens PDFs through Pdfium and wraps each one in a PdfiumBook that also keeps the legacy library
 * and file path for text features. Font, style and device-parameter settings are ignored, while
 * initialize still reaches the native base.
 */
package com.evlerio.kernel.pdflib;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.evlerio.pdfium.PdfDocument;
import com.evlerio.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;

public class PdfiumLib extends DkPdfLib {
	
	public PdfiumLib(Context context, DkPdfLib oldLib) {
		mContext = context;
		mPdfiumCore = new PdfiumCore(mContext);
		mOldLib = oldLib;
	}
	
	/**
	 * Opens the file read-only. If Pdfium fails to load it, the descriptor is closed and the error
	 * rethrown: an IOException, including a missing file, yields null, and a RuntimeException
	 * propagates.
	 */
	@Override
	public DkpBook openBook(String path) {
		try {
			ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
			PdfDocument doc;
			try {
				doc = mPdfiumCore.newDocument(fd);
			} catch (IOException | RuntimeException e) {
				fd.close();
				throw e;
			}
			return new PdfiumBook(mPdfiumCore, doc, mOldLib, path);
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Closes the book directly instead of going through the native close.
	 */
	@Override
	protected void closeBook(DkpBook book) {
		book.close();
	}

	@Override
	public void registerFont(String name, String path, double aspectRatio) {
		
	}

	@Override
	public void setUseBookStyle(boolean bUseBookStyle) {
		
	}

	@Override
	public void setDeviceParams(int mDPI) {
		
	}

	@Override
	public boolean initialize(String path) {
		return super.initialize(path);
	}
	
	final PdfiumCore mPdfiumCore;
	final Context mContext;
	
	final DkPdfLib mOldLib;
}
