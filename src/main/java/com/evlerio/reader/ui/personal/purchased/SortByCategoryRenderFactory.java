/*
 * Groups purchased store books by category into a two-level tree and sorts groups and books by
 * name using a Chinese-locale collator. Each top-level group becomes a title row followed by one
 * BookCategoryRender per sub-group. Each category row carries the click listener given to the
 * constructor, so the listener can open a detail page for that category. The title text is set
 * only after the group's book counts have been summed.
 */
package com.evlerio.reader.ui.personal.purchased;

import com.evlerio.reader.domain.cloud.DkCloudBookGroup;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.ui.personal.common.Render;
import com.evlerio.reader.ui.personal.purchased.render.BookCategoryRender;
import com.evlerio.reader.ui.personal.purchased.render.GroupTitleRender;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SortByCategoryRenderFactory implements PurchasedScene.RenderFactory {
    private final OnClickDetailCategoryPage mOnClickDetailCategoryPage;

    public SortByCategoryRenderFactory(OnClickDetailCategoryPage onClickDetailCategoryPage) {
        mOnClickDetailCategoryPage = onClickDetailCategoryPage;
    }

    @Override
    public RenderGroups process(List<DkCloudStoreBook> list) {
        DkCloudBookGroup bookGroupList = DkCloudBookGroup.groupStoreBooks(list);
        // A Chinese-locale collator sorts group and book names in that locale's order rather than
        // by raw character code.
        Collator collator = Collator.getInstance(Locale.CHINESE);
        bookGroupList.sortSubGroupsByName(collator);
        bookGroupList.sortBooksByName(collator);

        List<Render> renders = new ArrayList<>();

        for (int i = 0; i < bookGroupList.getSubGroupCount(); i++) {
            DkCloudBookGroup subGroup = bookGroupList.getSubGroup(i);
            // The title row is added before its text is known, so it comes before its categories;
            // the flag is false only for the first group.
            GroupTitleRender render = new GroupTitleRender(i != 0);
            renders.add(render);
            int totalBookCount = 0;
            for (int j = 0; j < subGroup.getSubGroupCount(); j++) {
                DkCloudBookGroup subSubGroup = subGroup.getSubGroup(j);
                totalBookCount += subSubGroup.getBookCount();
                BookCategory category = new BookCategory(subSubGroup);
                // The flag passed here is true only for the first category under each title.
                BookCategoryRender bookCategoryRender = new BookCategoryRender(category, j == 0, mOnClickDetailCategoryPage);
                renders.add(bookCategoryRender);
            }
            // For example, a group "X" whose two categories hold 3 and 2 books gets the title
            // "X（5本）".
            String title = String.format("%s（%s本）", subGroup.getGroupName(), totalBookCount);
            render.setText(title);
        }
        return new SingleRenderGroups(renders);
    }

    public interface OnClickDetailCategoryPage {
        void onOpenDetailCategoryPage(BookCategory bookCategory);
    }
}
