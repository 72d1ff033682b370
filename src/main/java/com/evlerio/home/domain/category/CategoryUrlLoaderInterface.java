/*
 * Contract each category loader fulfils: the book-list path, the submenu path and the offered sort
 * rules.
 */
package com.evlerio.home.domain.category;

import java.util.List;

public interface CategoryUrlLoaderInterface {

    String getQueryBookUrl(String categoryId);

    String getQuerySubmenuItemUrl(String categoryId);

    List<CategoryUrlLoader.RequestRule> getRequestRuleList();
}
