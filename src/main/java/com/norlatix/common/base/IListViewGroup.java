/*
 * Pairs one group value of type G with items of type I, read by index.
 */
package com.norlatix.common.base;

import java.util.ArrayList;

public interface IListViewGroup<G, I> {
    G getGroup();
    void setGroup(G group);

    int getSize();

    I getItem(int index);
    void addItem(I item);
    void addItemSet(ArrayList<I> itemSet);
}
