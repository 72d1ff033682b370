/*
 * A list of rows together with the number of distinct row types an adapter has to handle.
 */
package com.evlerio.reader.ui.personal.purchased;

import com.evlerio.reader.ui.personal.common.Render;

import java.util.List;

public abstract class RenderGroups {
    abstract int getItemTypeCount();

    abstract List<Render> getRenders();
}
