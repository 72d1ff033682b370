/*
 * Reads chapter and author data from a parsed book: chapter count, titles and paragraph indexes
 * come from the top-level entries of the TOC tree under mobiFBModel, and the author string from
 * fbBook. getAuthor returns an empty string when fbBook is null or lists no authors.
 */
package com.evlerio.kernel.mobilib;

import com.ebook.parselib.book.Book;
import com.ebook.parselib.bookmodel.TOCTree;

import java.util.ArrayList;

public class DkmBook {
    public int getChapterCount(){
    	return mobiFBModel.bookModel.TOCTree.subtrees().size();
    }
    
    public DkmChapter getChapterInfo(int chapterIndex){
    	TOCTree tree = mobiFBModel.bookModel.TOCTree.subtrees().get(chapterIndex);
    	DkmChapter chapter = new DkmChapter();
    	chapter.title = tree.getText();
    	chapter.paraIndex = tree.getReference().ParagraphIndex;
    	return chapter;
    }
	
	public String getAuthor(){
		String ret = "";
		if (fbBook != null) {		
			ArrayList<Object> authors = new ArrayList<Object>();
			authors.addAll(fbBook.authors());
			if (authors.size() > 0) {
				ret = fbBook.authorsString("-");
			}
		}
		return ret;
	}
	
	public Book fbBook = null;
	public MobiFBModel mobiFBModel;
}
