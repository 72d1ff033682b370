/*
 * Loads an item's cover URLs into one cover view, or into three side-by-side views when scale is
 * set. Glide draws each with a placeholder, a center crop and 3 dp rounded corners.
 */
package com.evlerio.reader.ui.discovery.render;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.discovery.DiscoveryItem;
import com.evlerio.reader.ui.general.glide.GlideRoundTransformCore;
import com.evlerio.readercore.R;

import java.util.List;

public class CoverListRender extends ViewListRender<ImageView> {

	public CoverListRender(View itemView, boolean scale) {
		super(itemView, scale ? new int[]{
				R.id.discovery__list_item__cover_left,
				R.id.discovery__list_item__cover_mid,
				R.id.discovery__list_item__cover_right
		} : new int[]{
				R.id.discovery__list_item__cover
		});
	}

	private void setCovers(List<String> urlList) {
		// A null list returns early and leaves whatever images the views already had.
		if (urlList == null) {
			return;
		}
		int urlCount = urlList.size();
		int viewCount = mViewList.size();
		// Only as many covers load as both lists allow. With 2 URLs and 3 views, two load and the
		// third is cleared, so a reused row shows no stale cover.
		int limitCount = Math.min(urlCount, viewCount);
		if (limitCount > 0) {
			Context baseContext = mViewList.get(0).getContext();
			for (int i = 0; i < limitCount; i++) {
				String url = urlList.get(i);
				ImageView view = mViewList.get(i);
				Glide.with(view.getContext()).load(url)
						.placeholder(R.drawable.discovery__list_item__placeholder)
						// 设置缩放类型和圆角
						.transform(new BitmapTransformation[]{new CenterCrop(baseContext),
								new GlideRoundTransformCore(baseContext, UiUtils.dip2px(baseContext, 3.0F))})
						.into(view);
			}
		}
		for (int i = limitCount; i < viewCount; i++) {
			mViewList.get(i).setImageDrawable(null);
		}
	}

	@Override
	public void render(DiscoveryItem item) {
		setCovers(item.getCoverList());
	}
}
