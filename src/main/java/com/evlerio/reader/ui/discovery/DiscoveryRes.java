/*
 * Maps each discovery item kind to its list layout, its record type string and its view holder
 * class, and builds holders by reflection. The ordinal serves both as the view type and as the
 * index into the localized type-name array.
 */
package com.evlerio.reader.ui.discovery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.DkApp;
import com.evlerio.readercore.R;

import java.lang.reflect.Constructor;

/**
 * 发现页资源
 */
public enum DiscoveryRes {
    TITLE(R.layout.discovery__list_item__normal, "title", ViewHolder.NormalViewHolder.class),
    FEED(R.layout.discovery__list_item__feed, "feed", ViewHolder.FeedViewHolder.class),
    IDEA(R.layout.discovery__list_item__idea, "idea", ViewHolder.IdeaViewHolder.class),
    EXCERPT(R.layout.discovery__list_item__excerpt, "excerpt", ViewHolder.ExcerptViewHolder.class),
    /**
     * Shares the excerpt layout and holder; fixLogId tells the two apart for statistics.
     */
    COMMENT(R.layout.discovery__list_item__excerpt, "comment", ViewHolder.ExcerptViewHolder.class),
    /**
     * THREE_COVER and BIG_COVER come from title records with a pic_type, so their type string is
     * title.
     */
    THREE_COVER(R.layout.discovery__list_item__three_cover, "title", ViewHolder.ThreeCoverViewHolder.class),
    BIG_COVER(R.layout.discovery__list_item__big_cover, "title", ViewHolder.NormalViewHolder.class),;
    int mLayoutId;
    String mType;
    Class<?> mHolderClazz;

    private static final String[] TYPE_NAMES = DkApp.get().getResources()
            .getStringArray(R.array.discovery__type_name__array);

    DiscoveryRes(@LayoutRes int layoutId, String type, Class<?> holderClazz) {
        mLayoutId = layoutId;
        mType = type;
        mHolderClazz = holderClazz;
    }

    public String getType() {
        return mType;
    }

    public String getTypeName() {
        int index = ordinal();
        // Falls back to the first name when the resource array has fewer entries than there are
        // constants.
        if (index >= TYPE_NAMES.length) {
            index = 0;
        }
        return TYPE_NAMES[index];
    }

    public ViewHolder.ViewHolderBase generateViewHolder(ManagedContext context, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(mLayoutId, parent, false);
        try {
            // Holder classes need a public constructor taking a single View, because
            // getConstructor finds only public constructors.
            Constructor<?> constructor = mHolderClazz.getConstructor(View.class);
            ViewHolder.ViewHolderBase holderBase = (ViewHolder.ViewHolderBase) constructor.newInstance(view);
            holderBase.setContext(context);
            return holderBase;
        } catch (Throwable e) {
            Debugger.get().printThrowable(LogLevel.ERROR, "discovery", "fail to create view holder.", e);
        }
        // After any reflection failure, the inflated view is wrapped in a NormalViewHolder whose
        // context is not set.
        return new ViewHolder.NormalViewHolder(view);
    }

    public void fixLogId(View view) {
        // 摘录和书评共用同一布局，按类型区分统计id
        if (mLayoutId == R.layout.discovery__list_item__excerpt) {
            // For example, COMMENT tags its view discovery__list_item__comment, while EXCERPT gets
            // discovery__list_item__excerpt.
            view.setTag(R.id.tag_auto_log__layout_id,
                    "discovery__list_item__" + mType);
        }
    }
}
