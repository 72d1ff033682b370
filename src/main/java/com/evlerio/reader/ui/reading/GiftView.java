/*
 * Shows a gift card's giver face, message and a "from" line with the giver's name and date inside
 * a scroll view, and draws divider lines over them. The child views are looked up in
 * onFinishInflate, so setGiftCart and setStatusColor only work after inflation. setStatusColor
 * recolors the text and the shared Paint, then invalidates so onDraw strokes the reused Path in
 * that color.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.core.ui.FrameScrollView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.cloud.DkCloudRedeemBenefit;
import com.evlerio.reader.ui.general.DkBigFaceView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.deprecatedDkTextView;
import com.evlerio.readercore.R;

public class GiftView extends FrameLayout implements FilledViewListener {
    private TextView mFromView;
    private TextView mLabelView;
    private deprecatedDkTextView mMsgView;
    private Paint mPaint = new Paint();
    private View mSpaceView;
    private Path mPath = new Path();

    public GiftView(Context context) {
        this(context, null);
    }
    
    public GiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // FrameLayout skips onDraw by default, and clearing this flag lets the divider path be
        // drawn. Stroke width 0 gives a hairline stroke.
        this.setWillNotDraw(false);
        this.mPaint.setAntiAlias(true);
        this.mPaint.setStrokeWidth(0.0f);
        this.mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setGiftCart(DkCloudRedeemBenefit giftCard) {
        DkBigFaceView faceView = (DkBigFaceView) findViewById(R.id.reading__gift_view__face);
        faceView.setUser(giftCard.getGiver());
        this.mMsgView.setText(giftCard.getMessage());
        // Falls back to the user id when the nickname is null or empty.
        String name = TextUtils.isEmpty(giftCard.getGiver().mNickName) ? giftCard.getGiver().mUserId : giftCard
                .getGiver().mNickName;
        mFromView.setText(getResources().getString(R.string.reading__gift_view__from, name, ReaderUi.formatDate(
                getContext(), giftCard.getWordUpdatedTime().getTime(), false)));
    }

    @Override
    public void setStatusColor(int color) {
        // Label and message get the color at twice its alpha, capped at 255. Alpha 100 becomes
        // 200, and alpha 160 becomes 255 rather than 320. The from line and the dividers keep the
        // original color.
        int alpha = Math.min(255, Color.alpha(color) * 2);
        int transColor = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        this.mLabelView.setTextColor(transColor);
        this.mMsgView.setTextColor(transColor);
        this.mFromView.setTextColor(color);
        this.mPaint.setColor(color);
        
        // Nothing else repaints after the Paint color changes, so onDraw is requested here.
        this.invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.mLabelView = (TextView) findViewById(R.id.reading__gift_view__label);
        this.mSpaceView = findViewById(R.id.reading__gift_view__space);
        this.mMsgView = (deprecatedDkTextView) findViewById(R.id.reading__gift_view__msg);
        this.mFromView = (TextView) findViewById(R.id.reading__gift_view__from);
        
        FrameScrollView scroll = (FrameScrollView) findViewById(R.id.reading__gift_view__scroll);
        scroll.setMaxOverScrollHeight(UiUtils.getScaledOverScrollLength(getContext()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Despite its name, this is the full height of the notch, which is 10dp in pixels.
        int halfHeight = UiUtils.dip2px(getContext(), 10f);
        int paddingTop = this.getPaddingTop();
        int paddingLeft = this.getPaddingLeft();
        int paddingRight = this.getPaddingRight();
        
        // Horizontal center of the padded area. Integer division drops an odd pixel.
        float x = paddingLeft + (this.getWidth() - paddingLeft - paddingRight) / 2;
        // Puts the notch's apex so the notch centers on mSpaceView's vertical middle. With a space
        // top of 100, a bottom of 140, zero padding and a halfHeight of 20, y is 110 and the base
        // is 131.
        float y = paddingTop + (this.mSpaceView.getTop() + this.mSpaceView.getBottom()) / 2 - halfHeight / 2;
        
        float lineX = x;
        float lineY = y + halfHeight + 1;
        // The same Path is rebuilt on every draw, so the old segments must be cleared first.
        this.mPath.reset();
        
        // Spans the padded width, with an upward triangular notch whose base runs from x minus
        // halfHeight to x plus halfHeight and whose apex is at y.
        this.mPath.moveTo(paddingLeft, lineY);
        this.mPath.lineTo(lineX - halfHeight, lineY);
        this.mPath.lineTo(lineX, y);
        this.mPath.lineTo(lineX + halfHeight, lineY);
        this.mPath.lineTo(this.getWidth() - paddingRight, lineY);
        
        // Second plain line, one pixel below the bottom of the from text and shifted down by the
        // top padding.
        lineY = paddingTop + 1 + mFromView.getBottom();
        this.mPath.moveTo(paddingLeft, lineY);
        this.mPath.lineTo(this.getWidth() - paddingRight, lineY);
        
        canvas.drawPath(this.mPath, this.mPaint);
    }
}
