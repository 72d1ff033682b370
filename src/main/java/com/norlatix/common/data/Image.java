/*
 * Wraps a Glide request in a chainable builder. A load call turns an image path into a full URL
 * and creates the request, later calls configure it, and an into call starts it into a view or a
 * callback. The builder is null until load runs, so load must come first, and a second load
 * discards earlier settings. Results seen by the listener or the callback target are logged and
 * sent as an image_load analytics event. ThumbnailFormat turns resize options into a path segment
 * placed between the thumbnail host and the image path.
 */
package com.norlatix.common.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.util.HashMap;
import java.util.Map;

public class Image {

    /**
     * thumbnail
     */
    private static String THUMBNAIL_HOST = "http://files.example/mfc/thumbnail/";
    /**
     * normal download
     */
    private static String NORMAL_HOST = "http://files.example/mfc/download/";

    private static final String TAG = "PaymentImage";
    private Context mContext;
    /**
     * Created by innerLoad and used directly by every configuring and into method.
     */
    private DrawableRequestBuilder<String> mRequestBuilder;

    private Image(Context context) {
        // Keeps the application context instead of the given one, so a long-lived request does not
        // hold an Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * 创建Image
     *
     * @param context 上下文
     */
    public static Image get(Context context) {
        // Each call makes a new instance, so separate requests never share a builder.
        return new Image(context);
    }

    /**
     * 根据参数拼装url地址
     *
     * @param imgUrl       图片链接
     * @param isSourceFile 是否是原图
     *                     当请求原图时，直接返回该地址
     *                     当请求缩略图时，当format为null时，直接返回原图地址，format有值时，返回拼接后的地址
     * @param format       缩略图的格式
     */
    public final String getUrl(String imgUrl, boolean isSourceFile, ThumbnailFormat format) {
        // A source file uses the given URL unchanged. Otherwise the path goes under the normal
        // download host, unless format yields a property. For example, max width 40 as JPEG at
        // default quality gives "jpeg/w40q80", which is joined to the thumbnail host and then to
        // the path.
        if (isSourceFile) {
            return imgUrl;
        }

        if (format == null) {
            return Utils.joinUrl(NORMAL_HOST, imgUrl);
        }

        String thumnailProperty = format.getThumbnailFormatProperty();
        // A format that fails checkFormat gives null here, so the URL falls back to the normal
        // download host.
        if (TextUtils.isEmpty(thumnailProperty)) {
            return Utils.joinUrl(NORMAL_HOST, imgUrl);
        }

        return Utils.joinUrl(Utils.joinUrl(THUMBNAIL_HOST, thumnailProperty), imgUrl);
    }

    /**
     * 指定图片对应的url
     *
     * @param url 图片对应的url
     * @return 返回对象本身便于链式调用
     */
    public Image load(String url) {
        // Same as passing false: the path resolves under the normal download host.
        return load(url, false);
    }

    public Image load(String url, ThumbnailFormat format) {
        // The result is always a thumbnail or normal-host URL, never the given URL as is.
        String realUrl = getUrl(url, false, format);
        return innerLoad(realUrl);
    }

    /**
     * 指定图片对应的url
     *
     * @param url        图片对应的url
     * @param sourceFile 是否为原图
     * @return 返回对象本身便于链式调用
     */
    public Image load(String url, boolean sourceFile) {
        String realUrl = getUrl(url, sourceFile, null);
        return innerLoad(realUrl);
    }

    private Image innerLoad(String realUrl) {
        // Every request caches the source data on disk and cross-fades in. A repeated call
        // replaces the builder and its earlier options.
        mRequestBuilder = Glide.with(mContext)
                .load(realUrl)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade();
        return this;
    }

    /**
     * 设置占位图
     *
     * @param drawable 占位图对于的Drawalbe
     * @return 返回对象本身便于链式调用
     */
    public Image placeHolder(Drawable drawable) {
        // A null drawable is skipped, leaving Glide's default placeholder.
        if (drawable != null) {
            mRequestBuilder.placeholder(drawable);
        }
        return this;
    }

    /**
     * 数据压缩，当width or height 小于0时，课保留源图片大小
     *
     * @return 返回对象本身便于链式调用
     */
    public Image override(int width, int height) {
        // Both sizes must be positive; override(200, 0), for example, sets no override.
        boolean needOverride = width > 0 && height > 0;
        if (needOverride) {
            mRequestBuilder.override(width, height);
        }
        return this;
    }

    /**
     * 设置加载失败时显示的图片，当Drawable，为null时，不设置
     *
     * @param drawable 加载失败显示的图片对于的Drawable
     * @return 返回对象本身便于链式调用
     */
    public Image error(Drawable drawable) {
        // Same null rule as placeHolder.
        boolean needAdd = drawable != null;
        if (needAdd) {
            mRequestBuilder.error(drawable);
        }
        return this;
    }

    /**
     * 设置图片变法，需要继承BitmapTransformation类
     *
     * @param transformation 继承自BitmapTransformation类的子类
     * @return 返回对象本身便于进行链式调用
     */
    public Image bitmapTransform(BitmapTransformation transformation) {
        // The transformation is passed to Glide as given.
        mRequestBuilder.bitmapTransform(transformation);
        return this;
    }

    /**
     * 回调接口
     *
     * @param listener 需要使用的回调接口
     * @return 返回对象本身便于进行链式调用
     */
    public Image listener(final ImageLoadListener listener) {
        // Each callback logs, records analytics, then forwards to the listener. Its boolean goes
        // back to Glide, where true means the listener handled the result and Glide does not
        // update the target itself.
        mRequestBuilder.listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e,
                                       String model,
                                       Target<GlideDrawable> target,
                                       boolean isFirstResource) {
                Log.d(TAG, "load image failed for url : " + model, e);
                sendAnalyticsData("exception");
                // With no listener, false lets Glide handle the failure normally; a null exception
                // becomes a null message.
                return listener == null ? false : listener.onLoadFailed(e == null ? null
                        : e.getMessage());
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource,
                                           String model,
                                           Target<GlideDrawable> target,
                                           boolean isFromMemoryCache,
                                           boolean isFirstResource) {
                Log.d(TAG, "load image success for url : " + model);
                sendAnalyticsData("success");
                // The listener gets resource.getCurrent(), not the GlideDrawable itself.
                return listener == null ? false : listener.onLoadSuccess(resource.getCurrent());
            }
        });
        return this;
    }

    public void into(ImageView imgView) {
        // Starts the request; analytics are sent only if listener was called before this.
        mRequestBuilder.into(imgView);
    }

    public void into(LoadProcessCallBack callBack) {
        final LoadProcessCallBack finalCallBack = callBack;
        // The drawable goes to the callback instead of a view. A null callback is allowed, and
        // logging and analytics still happen.
        mRequestBuilder.into(new SimpleTarget<GlideDrawable>() {
            @Override
            public void onStart() {
                if (finalCallBack != null) {
                    finalCallBack.onStart();
                }
            }

            @Override
            public void onResourceReady(GlideDrawable resource,
                                        GlideAnimation<? super GlideDrawable> glideAnimation) {
                Log.d(TAG, "load image success");
                sendAnalyticsData("success");
                if (finalCallBack != null) {
                    finalCallBack.onLoadSuccess(resource.getCurrent());
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                Log.d(TAG, "load image failed", e);
                sendAnalyticsData("exception");
                if (finalCallBack != null) {
                    finalCallBack.onLoadFailed(e == null ? null : e.getMessage());
                }
            }
        });
    }

    /**
     * @param status success or exception
     */
    private void sendAnalyticsData(String status) {
        // Each event carries a single entry, status, under the event name image_load.
        Map<String, String> map = new HashMap<>();
        map.put("status", status);
        MistatisticUtils.sendAnalyticsData("image_load", map);
    }

    /**
     * 加载图片流程回调
     */
    public static interface LoadProcessCallBack {
        /**
         * Called as the request starts, before either result callback.
         */
        void onStart();

        void onLoadSuccess(Drawable drawable);

        void onLoadFailed(String msg);
    }

    /**
     * 图片加载完成回调
     */
    public static interface ImageLoadListener {
        /**
         * 图片加载成功时的图片处理，如进行变换后，返回true,否则返回false
         *
         * @return 如进行变换后，返回true,否则返回false
         */
        boolean onLoadSuccess(Drawable drawable);

        /**
         * 图片加载失败回调
         * 参数 Exception内容
         *
         * @return 如进行变换后，返回true,否则返回false
         */
        boolean onLoadFailed(String errorMsg);

    }

    /**
     * 图片变换
     */
    public static class CycleBitmapTransformation extends BitmapTransformation {

        private Context mContext;

        public CycleBitmapTransformation(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return null;
        }

        @Override
        public String getId() {
            // Glide uses this id in keys for cached transformed results, so it must differ from
            // other transformations' ids.
            return "CycleBitmapTransformation";
        }
    }

    /**
     * 获取缩略图片格式
     */
    public static class ThumbnailFormat {
        /**
         * 以最长边为基准进行缩放
         */
        public static final int THUMBNAIL_MAX_LENGTH = 0;

        /**
         * 以最大宽度为基准，高度自动变化
         */
        public static final int THUMBNAIL_MAX_WIDTH = 1;
        /**
         * 以最大高度为基准，宽度自动变化
         */
        public static final int THUMBNAIL_MAX_HEIGHT = 2;
        /**
         * 以最大宽度和最大高度为基准
         */
        public static final int THUMBNAIL_MAX_WIDTH_HEIGHT = 3;
        /**
         * Used when no quality is set, and whenever setImageQuality gets a value outside 0 to 100.
         */
        public static final int QUALITY_DEFAULT = 80;
        public static final int FORMAT_JPEG = 0;
        public static final int FORMAT_PNG = 1;
        public static final int FORMAT_WEBP = 2;

        // 缩放后的图片宽度
        private int mMaxWidth = 0;
        // 缩放后的图片高度
        private int mMaxHeight = 0;
        // 图片最大的长度，宽度和高度中最大的一个
        private int mMaxLength = 0;
        // 缩放后图片的质量
        private int mImageQuality = QUALITY_DEFAULT;
        // 缩放类型
        private int mThumbnailType;
        // 图片格式 jpeg png webp
        private int mImageFormat;

        /**
         * 以宽度和高度都设置缩略图
         */
        public static ThumbnailFormat getMaxWidthHeightThumnail(int width, int height,
                int imageFormat) {
            // Each factory sets only the fields its type reads; the rest stay 0, and quality stays
            // at the default until setImageQuality runs.
            ThumbnailFormat format = new ThumbnailFormat();
            format.mMaxWidth = width;
            format.mMaxHeight = height;
            format.mThumbnailType = ThumbnailFormat.THUMBNAIL_MAX_WIDTH_HEIGHT;
            format.mImageFormat = imageFormat;
            return format;
        }

        /**
         * 以最长边设置缩略图
         */
        public static ThumbnailFormat getMaxLengthThumnail(int length, int imageFormat) {
            ThumbnailFormat format = new ThumbnailFormat();
            format.mMaxLength = length;
            format.mThumbnailType = ThumbnailFormat.THUMBNAIL_MAX_LENGTH;
            format.mImageFormat = imageFormat;
            return format;
        }

        /**
         * 以宽度设置缩略图
         */
        public static ThumbnailFormat getMaxWidthThumnail(int width, int imageFormat) {
            ThumbnailFormat format = new ThumbnailFormat();
            format.mMaxWidth = width;
            format.mThumbnailType = ThumbnailFormat.THUMBNAIL_MAX_WIDTH;
            format.mImageFormat = imageFormat;
            return format;
        }

        /**
         * 以高度设置缩略图
         */
        public static ThumbnailFormat getMaxHeightThumnail(int height, int imageFormat) {
            ThumbnailFormat format = new ThumbnailFormat();
            format.mMaxHeight = height;
            format.mThumbnailType = ThumbnailFormat.THUMBNAIL_MAX_HEIGHT;
            format.mImageFormat = imageFormat;
            return format;
        }

        /**
         * 设置缩小后图片的质量
         */
        public void setImageQuality(int quality) {
            // Out-of-range input falls back to the default rather than being clamped: 120 gives
            // 80, not 100, while 0 and 100 are kept.
            if (quality > 100 || quality < 0) {
                mImageQuality = QUALITY_DEFAULT;
            } else {
                mImageQuality = quality;
            }
        }

        /**
         * 获取缩略图的参数，返回格式"jpeg|png|webp/w40h50q80"
         */
        String getThumbnailFormatProperty() {
            // Null here makes getUrl fall back to the normal download host.
            if (!checkFormat()) {
                return null;
            }

            StringBuilder sb = new StringBuilder();

            // Example: max width 40, max height 50, PNG and quality 80 build "png/w40h50q80".
            if (mImageFormat == FORMAT_JPEG) {
                sb.append("jpeg");
            } else if (mImageFormat == FORMAT_PNG) {
                sb.append("png");
            } else if (mImageFormat == FORMAT_WEBP) {
                sb.append("webp");
            }
            sb.append("/");
            // The size letters depend on the type, with "l" used for max length, and quality is
            // appended last in every case.
            if (mThumbnailType == THUMBNAIL_MAX_LENGTH) {
                sb.append("l" + mMaxLength);
            } else if (mThumbnailType == THUMBNAIL_MAX_WIDTH) {
                sb.append("w" + mMaxWidth);
            } else if (mThumbnailType == THUMBNAIL_MAX_HEIGHT) {
                sb.append("h" + mMaxHeight);
            } else if (mThumbnailType == THUMBNAIL_MAX_WIDTH_HEIGHT) {
                sb.append("w" + mMaxWidth);
                sb.append("h" + mMaxHeight);
            }
            sb.append("q" + mImageQuality);

            return sb.toString();
        }

        public boolean checkFormat() {
            // Valid only with a known image format and a positive value for each dimension the
            // type uses. For example, the width type with width 0 fails, and an unknown type
            // always fails.
            if (mImageFormat != FORMAT_JPEG &&
                    mImageFormat != FORMAT_PNG &&
                    mImageFormat != FORMAT_WEBP) {
                return false;
            }
            if ((mThumbnailType == THUMBNAIL_MAX_LENGTH) && (mMaxLength > 0)) {
                return true;
            }
            if ((mThumbnailType == THUMBNAIL_MAX_WIDTH) && (mMaxWidth > 0)) {
                return true;
            }
            if ((mThumbnailType == THUMBNAIL_MAX_HEIGHT) && (mMaxHeight > 0)) {
                return true;
            }
            if ((mThumbnailType == THUMBNAIL_MAX_WIDTH_HEIGHT) && (mMaxWidth > 0) &&
                    (mMaxHeight > 0)) {
                return true;
            }
            return false;
        }
    }
}
