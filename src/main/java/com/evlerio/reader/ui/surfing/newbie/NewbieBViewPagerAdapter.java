/*
 * Pager adapter for the second layout variant: each page shows one recommended book's cover,
 * title, author, score and rating, plus a vertical list of reader comments and an open button. The
 * list is driven by the inner RecyclerAdapter, which binds one comment per row and loads each
 * avatar through Glide by drawable resource id, drawing it through a MaskingDrawable. As in the
 * first variant, page positions index the bean list, so the pager count must not exceed its size.
 */
package com.evlerio.reader.ui.surfing.newbie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evlerio.reader.ui.general.MaskingDrawable;
import com.evlerio.readercore.R;

import java.util.List;

public class NewbieBViewPagerAdapter extends BaseViewPagerAdapter {

    private Context mContext;
    private List<NewbieRecommendBean> mRecommendBeans;

    public NewbieBViewPagerAdapter(Context context, List<NewbieRecommendBean> recommendBeans, OpenBookListener listener) {
        super(context,listener);
        this.mContext = context;
        this.mRecommendBeans = recommendBeans;
    }

    @Override
    protected View itemView() {
        return LayoutInflater.from(mContext).inflate(R.layout.surfing__newbie_books_viewpager__another_item, null);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = itemView();
        // The page index is the list index, so a position past the end throws.
        NewbieRecommendBean newbieRecommendBean = mRecommendBeans.get(position);
        ImageView cover = view.findViewById(R.id.surfing__newbie_books_viewpager__item_book_cover);
        TextView title = view.findViewById(R.id.surfing__newbie_books_viewpager__item_title);
        TextView author = view.findViewById(R.id.surfing__newbie_books_viewpager__item_author);
        TextView score = view.findViewById(R.id.surfing__newbie_books_viewpager__item_score);
        CustomRatingBar ratingBar = view.findViewById(R.id.surfing__newbie_books_viewpager__item_rating);
        TextView openBook = view.findViewById(R.id.surfing__newbie_books_viewpager__another_item_open_book);
        RecyclerView listView = view.findViewById(R.id.surfing__newbie_books_viewpager__another_item_listview);

        // Looks up the drawable by the bean's cover name; a name with no drawable yields id 0.
        int id = mContext.getResources().getIdentifier(newbieRecommendBean.getCover(), "drawable", mContext.getPackageName());
        cover.setImageDrawable(mContext.getResources().getDrawable(id));
        title.setText(newbieRecommendBean.getTitle());
        author.setText(newbieRecommendBean.getAuthor());
        score.setText(newbieRecommendBean.getScore());
        // Each page gets its own comment adapter bound to that page's bean, so pages never share
        // rows.
        listView.setAdapter(new RecyclerAdapter(mContext, newbieRecommendBean));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(linearLayoutManager);
        container.addView(view);
        // Same mapping as the first variant: "7.4" rounds to 7 and halves to 3.5 stars, three
        // filled and one half.
        ratingBar.setStar((float)(Math.round(Float.parseFloat(newbieRecommendBean.getScore())) * 0.5));
        ratingBar.setStepSize(CustomRatingBar.StepSize.half);
        // The "group_b" prefix separates this variant's open-button events from the first
        // variant's in the auto log.
        openBook.setTag(R.id.tag_auto_log__extra_info, "group_b" + position);
        openBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.openBook();
            }
        });
        return view;
    }

    /**
     * Lists the comments of a single book; rows come from getCommends in order, and each holder
     * remembers the Glide target of its last avatar load.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.Holder> {

        private Context mContext;
        private NewbieRecommendBean mRecommendBean;

        public RecyclerAdapter(Context context, NewbieRecommendBean recommendBean) {
            mContext = context;
            mRecommendBean = recommendBean;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Inflated against the RecyclerView without attaching, so the row gets RecyclerView
            // layout params.
            View view = LayoutInflater.from(mContext).inflate(R.layout.surfing__newbie_books_recommend_commends_item, viewGroup, false);
            return new RecyclerAdapter.Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final Holder holder, int i) {
            // Row i shows comment i; the row count comes from the same list, so the two stay in
            // step.
            NewbieRecommendBean.CommentInfo commentInfo = mRecommendBean.getCommends().get(i);
            // The avatar is a drawable found by name, and its resource id is what Glide loads
            // below.
            final int avaterId = mContext.getResources().getIdentifier(commentInfo.getAvatar(), "drawable", mContext.getPackageName());
            holder.mUserName.setText(commentInfo.getUserName());
            holder.mComments.setText(commentInfo.getCommend());

            if (holder.mAvatarTarget != null) {
                // A recycled holder may still have a pending avatar load; clearing its target
                // cancels it so a late bitmap cannot land in the reused row.
                Glide.clear(holder.mAvatarTarget);
            }
            // A custom target is used so the bitmap can be wrapped before it reaches the ImageView
            // instead of being set directly.
            final SimpleTarget<Bitmap> avatarTarget = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.general__shared__round_btn_4_normal);
                    // The round button drawable is wrapped with a SRC_IN transfer mode, and the
                    // avatar bitmap is set as its mask.
                    MaskingDrawable maskingDrawable = new MaskingDrawable(drawable, new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    BitmapDrawable userAvatar = new BitmapDrawable(resource);
                    maskingDrawable.setMask(userAvatar);
                    holder.mAvatar.setImageDrawable(maskingDrawable);
                }
            };
            // The application context ties the request to the application's lifecycle rather than
            // an Activity's.
            Glide.with(mContext.getApplicationContext())
                    .load(avaterId).asBitmap()
                    .placeholder(R.drawable.comment__guest_avatar)
                    .into(avatarTarget);
            // Stored so the next bind of this holder can cancel this load.
            holder.mAvatarTarget = avatarTarget;
        }

        @Override
        public int getItemCount() {
            return mRecommendBean.getCommends().size();
        }

        class Holder extends RecyclerView.ViewHolder {
            private ImageView mAvatar;
            private TextView mUserName;
            private TextView mComments;
            /**
             * Null until the first bind, which is why the bind checks before clearing.
             */
            private SimpleTarget<Bitmap> mAvatarTarget;

            Holder(@NonNull View itemView) {
                super(itemView);
                mAvatar = itemView.findViewById(R.id.surfing__newbie_books_recommend_commends_item__avatar);
                mUserName = itemView.findViewById(R.id.surfing__newbie_books_recommend_commends_item__username);
                mComments = itemView.findViewById(R.id.surfing__newbie_books_recommend_commends_item__commends);
            }
        }
    }
}
