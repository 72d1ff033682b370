/*
 * Wraps the parsed BookModel that DkmBook reads its table of contents from.
 */
package com.evlerio.kernel.mobilib;

import com.ebook.parselib.bookmodel.BookModel;

public class MobiFBModel {
	public BookModel bookModel;
}
