/*
 * Holds one ready-built list of rows, returned as given, and always reports a single item type.
 */
package com.evlerio.reader.ui.personal.purchased;

import com.evlerio.reader.ui.personal.common.Render;

import java.util.List;

public class SingleRenderGroups extends RenderGroups {
    private final List<Render> mRenders;

    public SingleRenderGroups(List<Render> renders) {
        mRenders = renders;
    }

    @Override
    List<Render> getRenders() {
        return mRenders;
    }

    @Override
    int getItemTypeCount() {
        return 1;
    }
}
