/*
 * Base pager adapter that inflates one view per page and sets the page count and the overlay page
 * transformer in bindViewPager. Subclasses supply itemView and usually override instantiateItem to
 * fill the page from their data. The view passed to setPrimaryItem is kept so callers can get the
 * current page.
 */
package com.evlerio.reader.ui.surfing.newbie;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public abstract class BaseViewPagerAdapter extends PagerAdapter {
    private Context mContext;
    private int mCount;
    protected OpenBookListener mListener;

    private View mCurrentView;

    public BaseViewPagerAdapter(Context context,OpenBookListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    public void bindViewPager(ViewPager viewPager,int count) {
        // The count doubles as the offscreen limit, so every page stays instantiated.
        bindViewPager(viewPager, count, count);
    }

    public void bindViewPager(ViewPager viewPager,int count,int offscreenLimit) {
        // Passes -1 for both screen sizes.
        bindViewPager(viewPager, count, offscreenLimit, -1,-1);
    }

    public void bindViewPager(ViewPager viewPager,int count,int offscreenLimit, float screenWidth, float screenHeight) {
        // Stored even when zero; getCount returns it, so bindViewPager must run before the pager
        // asks for pages.
        this.mCount = count;

        if (count > 0) {
            // Skipped for an empty count, leaving the pager's limit and transformer unchanged.
            viewPager.setOffscreenPageLimit(offscreenLimit);
            ViewPager.PageTransformer transformer = new OverlayTransformer(offscreenLimit);
            // Passing true makes ViewPager draw pages from last to first, so earlier pages sit on
            // top of the stacked cards that follow.
            viewPager.setPageTransformer(true, transformer);
        }
    }

    /**
     * 设置加载的item
     */
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Records the page the pager reports as current; getPrimaryItem returns it, or null before
        // the first call.
        mCurrentView = (View) object;
    }

    /**
     * 获取当前加载的item
     */
    public View getPrimaryItem() {
        return mCurrentView;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = itemView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Pages are the views themselves, so identity is enough to match them.
        return view == object;
    }

    protected abstract View itemView();

    public interface OpenBookListener{
        void openBook();
    }
}
