/*
 * Pager adapter for the first layout variant: each page shows one recommended book's cover, title,
 * author, score, star rating and blurb, plus an open button that calls the listener. Page
 * positions index the bean list directly, so the count passed to bindViewPager must not exceed the
 * list size.
 */
package com.evlerio.reader.ui.surfing.newbie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.readercore.R;

import java.util.List;

public class NewbieAViewPagerAdapter extends BaseViewPagerAdapter{

    private Context mContext;
    private List<NewbieRecommendBean> mRecommendBeans;

    public NewbieAViewPagerAdapter(Context context, List<NewbieRecommendBean> recommendBeans, OpenBookListener listener) {
        super(context,listener);
        this.mContext = context;
        this.mRecommendBeans = recommendBeans;
    }

    @Override
    protected View itemView() {
        // No parent is given, so the root is inflated without layout params; instantiateItem adds
        // it to the pager itself.
        return LayoutInflater.from(mContext).inflate(R.layout.surfing__newbie_books_viewpager__item, null);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = itemView();
        NewbieRecommendBean recommendBean = mRecommendBeans.get(position);
        ImageView cover = view.findViewById(R.id.surfing__newbie_books_viewpager__item_book_cover);
        TextView title = view.findViewById(R.id.surfing__newbie_books_viewpager__item_title);
        TextView author = view.findViewById(R.id.surfing__newbie_books_viewpager__item_author);
        CustomRatingBar ratingBar = view.findViewById(R.id.surfing__newbie_books_viewpager__item_rating);
        TextView score = view.findViewById(R.id.surfing__newbie_books_viewpager__item_score);
        TextView content = view.findViewById(R.id.surfing__newbie_books_viewpager__item_content);
        TextView openBook = view.findViewById(R.id.surfing__newbie_books_viewpager__item_open_book);
        // The cover is a drawable looked up by the resource name in the bean; getIdentifier
        // returns 0 when no drawable has that name.
        int id = mContext.getResources().getIdentifier(recommendBean.getCover(), "drawable", mContext.getPackageName());
        cover.setImageDrawable(mContext.getResources().getDrawable(id));
        title.setText(recommendBean.getTitle());
        author.setText(recommendBean.getAuthor());
        score.setText(recommendBean.getScore());
        content.setText(recommendBean.getContent());
        container.addView(view);
        // The score string is treated as a 10-point value: "8.6" rounds to 9 and halves to 4.5, so
        // four stars fill and the fifth shows the half drawable; a non-numeric score throws
        // NumberFormatException here.
        ratingBar.setStar((float)(Math.round(Float.parseFloat(recommendBean.getScore())) * 0.5));
        // Set after setStar has already painted, and setStar does not read the step.
        ratingBar.setStepSize(CustomRatingBar.StepSize.half);
        // The "group_a" prefix plus the page index tells auto-logging which button in this variant
        // was used.
        openBook.setTag(R.id.tag_auto_log__extra_info, "group_a" + position);
        openBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is the listener given to the base constructor; every page's button
                // calls the same openBook.
                mListener.openBook();
            }
        });
        return view;
    }

}
