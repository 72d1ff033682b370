/*
 * Hosts a three-page pager of gift card lists, one page per card type, with a row of text headers
 * above it that mirrors the selected page. Page positions 0 to 2 map to types 1 to 3. The adapter
 * builds each tab with its type in the arguments, the page listener recolors the headers when the
 * page changes, and a click on a header moves the pager to that type's page. The views bound
 * during inflation must exist before the activity-created step wires them up.
 */
package com.xiaomi.payment.giftcard;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norlatix.common.base.BaseFragment;
import com.xiaomi.payment.platform.R;

public class GiftcardFragment extends BaseFragment {
    private static final int FRAGMENT_ITEM_COUNT = 3;

    private ViewPager mGiftcardPagerView;
    private TextView mAvailableTextView;
    private TextView mUnavailableTextView;
    private TextView mUsedTextView;
    private GiftcardFragmentPagerAdapter mGiftcardFragmentPagerAdapter;

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_giftcard_container, null);
        mGiftcardPagerView = view.findViewById(R.id.giftcard_pager);

        mAvailableTextView = view.findViewById(R.id.available_text);
        mUnavailableTextView = view.findViewById(R.id.unavailable_text);
        mUsedTextView = view.findViewById(R.id.used_text);

        return view;
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        setTitle(R.string.mibi_giftcard_record);

        mGiftcardFragmentPagerAdapter = new GiftcardFragmentPagerAdapter(getFragmentManager());
        mGiftcardPagerView.setAdapter(mGiftcardFragmentPagerAdapter);
        mGiftcardPagerView.addOnPageChangeListener(new PagerScrollListener());
        // With three pages, a limit of three keeps every tab alive while the user swipes, so lists
        // are not rebuilt on each page change.
        mGiftcardPagerView.setOffscreenPageLimit(FRAGMENT_ITEM_COUNT);

        // Only the first header is colored here. The other two keep the color the layout gives
        // them until a page change recolors all three.
        setSelectedTitleColor(GiftcardContract.TYPE_AVAILABLE, true);

        mAvailableTextView.setOnClickListener(new HeaderClickListener(GiftcardContract.TYPE_AVAILABLE));
        mUnavailableTextView.setOnClickListener(new HeaderClickListener(GiftcardContract.TYPE_UNAVAILABLE));
        mUsedTextView.setOnClickListener(new HeaderClickListener(GiftcardContract.TYPE_USED));
    }

    /**
     * Throws IllegalStateException for any type other than 1, 2 or 3, so callers must pass
     * contract types, not pager positions.
     */
    public void setSelectedTitleColor(int giftcardType, boolean selected) {
        TextView textView;
        switch (giftcardType) {
            case GiftcardContract.TYPE_AVAILABLE:
                textView = mAvailableTextView;
                break;
            case GiftcardContract.TYPE_UNAVAILABLE:
                textView = mUnavailableTextView;
                break;
            case GiftcardContract.TYPE_USED:
                textView = mUsedTextView;
                break;
            default:
                throw new IllegalStateException("type is not available:type = " + giftcardType);
        }

        textView.setTextColor(getResources().getColor(selected ? R.color.mibi_text_color_giftcard_header_selected : R.color.mibi_text_color_giftcard_header_default));
    }

    /**
     * Maps a pager position to a card type: 0 gives available (1), 1 gives unavailable (2) and 2
     * gives used (3).
     */
    private int indexToType(int position) {
        return position + 1;
    }

    private class GiftcardFragmentPagerAdapter extends FragmentPagerAdapter {

        public GiftcardFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            GiftcardTabFragment fragment = new GiftcardTabFragment();
            // Starts from a copy of the host fragment's own arguments so each tab inherits them,
            // then adds the tab's type to the copy and not to the host's bundle.
            Bundle arguments = new Bundle(getArguments());
            arguments.putInt(GiftcardContract.KEY_GITF_CARD_TYPE, indexToType(position));
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public int getCount() {
            return FRAGMENT_ITEM_COUNT;
        }
    }

    private class PagerScrollListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {
            // Every header is set on each change, so only one stays highlighted: selecting
            // position 2 colors type 3 as selected and types 1 and 2 as default.
            for (int i = 0; i < FRAGMENT_ITEM_COUNT; i++) {
                setSelectedTitleColor(indexToType(i), position == i);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    private class HeaderClickListener implements View.OnClickListener {
        private int mGiftcardType;

        public HeaderClickListener(int giftcardType) {
            this.mGiftcardType = giftcardType;
        }

        @Override
        public void onClick(View v) {
            // This is the inverse of indexToType, so type 2 opens page 1. The page-selected
            // callback then updates the header colors.
            mGiftcardPagerView.setCurrentItem(mGiftcardType - 1);
        }
    }
}
