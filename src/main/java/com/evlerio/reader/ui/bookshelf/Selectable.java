/*
 * Contract for a list that has an edit mode, in which items are selected in bulk, counted and
 * deleted, and which supplies the texts for the edit header and footer.
 */
package com.evlerio.reader.ui.bookshelf;

public interface Selectable {
    /**
     * 全选
     * */
    public void selectAll();

    /**
     * 取消全选
     * */
    public void unSelectAll();

    /**
     * 得到当前处于选中状态的数量
     * */
    public int getSelectedCount();

    /**
     * 是否是全选状态
     * */
    public boolean isSelectedAll();

    /**
     * 点击某一个item对象
     * */
    public void onListItemClick(int type, int pos);

    /**
     * 进入编辑状态后，底部按钮需要显示的文字
     * */
    public String getBottomText();

    /**
     * 全部未选中状态下的顶部文字
     * */
    public String getTopUnSelectText();

    /**
     * 至少选中一个元素后的顶部文字
     * */
    public String getTopSelectedText();

    /**
     * 退出编辑状态
     * */
    public void exitEdit();

    /**
     * 进入到编辑状态
     * */
    public void gotoEdit(int type, int pos);

    /**
     * 删除已经选中的元素
     * */
    public void deleteSelected(Runnable after);

    /**
     * WebListEditController calls lockBelowView when it attaches and unLockBelowView when it
     * detaches, so the two always come in pairs.
     */
    public void lockBelowView();
    public void unLockBelowView();
}
