/*
 * Declares the home screen's feature contract: going back to the launcher, pushing a controller,
 * and showing the book detail, search and award pages and the two bottom tab bars.
 */
package com.evlerio.home;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.Feature;
import com.evlerio.reader.services.ShelfBaseItem;

public interface DkHomeFeature extends Feature {
    /**
     * 返回到Launcher页面
     */
    boolean gotoLauncher();

    void pushController(Controller controller);

    /**
     * 显示书籍详情页
     */
    void showBookDetail(ShelfBaseItem bookItem);

    /**
     * 显示搜索页面
     */
    void showSearchView();

    /**
     * 显示首页底部导航条
     */
    void showHomeTabbarView();

    /**
     * 显示书架页面底部导航条
     */
    void showShelfTabbarView();

    void showAwardView();
}
