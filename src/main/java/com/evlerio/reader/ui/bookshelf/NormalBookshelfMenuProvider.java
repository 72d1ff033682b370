/*
 * Supplies the standard bookshelf menu layout resource to whoever builds the bookshelf menu.
 */
package com.evlerio.reader.ui.bookshelf;

import com.evlerio.readercore.R;

public class NormalBookshelfMenuProvider implements BookshelfMenuResourceProvider{
	@Override
	public int layoutId() {
		return R.layout.bookshelf__bookshelf_menu_view;
	}

}
