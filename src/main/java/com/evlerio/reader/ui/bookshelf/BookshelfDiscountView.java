/*
 * Draws a dark overlay for a discounted book on the shelf: a chapter-count label, a clock icon
 * with the minutes and seconds left, and a discount or paid badge on a button background at the
 * right. setData fills the labels and registers the view with the countdown timer manager. Each
 * onTick call then refreshes the time and runs the timeout runnable once the end time has passed.
 * A purchased book switches to the paid badge, stops the ticks and runs the timeout five seconds
 * later. setData must run before the first draw, as only setData assigns the badge drawable that
 * draw uses.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.evlerio.core.sys.DkCountDownTimer.DkCountDownTimerListener;
import com.evlerio.core.sys.DkCountDownTimer.DkCountDownTimerManager;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DkFictionDiscountInfo;
import com.evlerio.reader.ui.general.TextDrawable;
import com.evlerio.readercore.R;

public class BookshelfDiscountView extends FrameLayout implements DkCountDownTimerListener {
	
	
    private BookshelfItem mBookItem;

	private final Context context;

	private TextDrawable mChapterNumLabel;
	private TextDrawable mTimeLabel;
	private Drawable mBtmBackGround;
	private Drawable mTimeIcon;
	private Drawable mHasPayedLabel;

    private Runnable mTimeOutRunable;
	
	
	public int getCurrentViewMargin() {
		// Splits the width left after the 43dp badge and three text heights into thirds, giving
		// both the left and right margin. At 200px width, an 86px badge and 18px text this gives
		// (200-86-54)/3 = 20.
		return Math.round((this.getMeasuredWidth() - UiUtils.dip2px(getContext(),43) - (int)mChapterNumLabel.getPaint().getTextSize() * 3) / 3);
	}
	
	public BookshelfDiscountView(Context context) {
		super(context);
		this.context = context;
		
		mChapterNumLabel = new TextDrawable(context);
        mChapterNumLabel.getPaint().setSubpixelText(true);
		mChapterNumLabel.getPaint().setTextSize(UiUtils.dip2px(context,9));
		mChapterNumLabel.getPaint().setColor(Color.WHITE);
		mChapterNumLabel.getPaint().setAntiAlias(true);
		mChapterNumLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		mTimeLabel = new TextDrawable(context);
        mTimeLabel.getPaint().setSubpixelText(true);
		mTimeLabel.getPaint().setTextSize(UiUtils.dip2px(context,8));
		mTimeLabel.getPaint().setColor(Color.WHITE);
		mTimeLabel.getPaint().setAntiAlias(true);
		mTimeLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		mBtmBackGround = context.getResources().getDrawable(R.drawable.bookshelf__shelf_item_discount_need_pay_bg);
        
        //需要绘制内容
		setWillNotDraw(false);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		// An alpha of 178 out of 255 makes the black about 70% opaque.
		this.setBackgroundColor(Color.argb(178, 0, 0, 0));
		mTimeIcon = getResources().getDrawable(R.drawable.bookshelf__shelf_item_discount_time_icon);
		
		// the position of the discount chapter count
		int currentHeight = UiUtils.dip2px(getContext(),8);
		int currentHeightEnd = currentHeight + (int)mChapterNumLabel.getPaint().getTextSize();
	    int currentWidth = getCurrentViewMargin();
        // The right edge is five text heights from the view's left edge, not from the label's
        // start.
        mChapterNumLabel.setBounds(currentWidth, currentHeight, (int)mChapterNumLabel.getPaint().getTextSize() * 5, currentHeightEnd);
        mChapterNumLabel.draw(canvas);
        
        currentHeight = currentHeightEnd + UiUtils.dip2px(getContext(),2);
        currentHeightEnd = currentHeight + mTimeIcon.getIntrinsicHeight();
        int currentWidthEnd = currentWidth + mTimeIcon.getIntrinsicWidth();
        mTimeIcon.setBounds(currentWidth, currentHeight, currentWidthEnd, currentHeightEnd);
        mTimeIcon.draw(canvas);
        
        // Centres the time text on the icon: the icon's top plus its bottom, minus the text size,
        // halved.
        currentHeight = (currentHeightEnd + currentHeight - (int)mTimeLabel.getPaint().getTextSize()) / 2;
        currentHeightEnd = currentHeight + (int)mTimeLabel.getPaint().getTextSize();
        currentWidth = currentWidthEnd + UiUtils.dip2px(getContext(),2);
        currentWidthEnd = currentWidth + (int)mTimeLabel.getPaint().getTextSize() * 5;
        
        mTimeLabel.setBounds(currentWidth, currentHeight, currentWidthEnd, currentHeightEnd);
        mTimeLabel.draw(canvas);
        
        currentWidthEnd = this.getMeasuredWidth() - getCurrentViewMargin();
        currentWidth = currentWidthEnd - UiUtils.dip2px(getContext(),43);
        // The badge box is 43dp by 17dp, centred vertically in the fixed 33dp height, which puts
        // its top at 8dp.
        currentHeight = (precomputationHeight() - UiUtils.dip2px(getContext(), 17)) / 2;
        currentHeightEnd = currentHeight + mBtmBackGround.getIntrinsicHeight();
        
        mBtmBackGround.setBounds(currentWidth, currentHeight, currentWidthEnd, currentHeightEnd);
        mBtmBackGround.draw(canvas);
        
        // The badge image is centred in that box from its intrinsic size.
        currentWidth = currentWidth + (UiUtils.dip2px(getContext(),43)  - mHasPayedLabel.getIntrinsicWidth()) / 2;
        currentWidthEnd = currentWidthEnd - (UiUtils.dip2px(getContext(),43) - mHasPayedLabel.getIntrinsicWidth()) / 2;
        currentHeight = currentHeight + (UiUtils.dip2px(getContext(), 17)  - mHasPayedLabel.getIntrinsicHeight()) / 2;
        currentHeightEnd = currentHeight + mHasPayedLabel.getIntrinsicHeight();
        
        mHasPayedLabel.setBounds(currentWidth, currentHeight, currentWidthEnd, currentHeightEnd);
        mHasPayedLabel.draw(canvas);
        
	}
	
    //获取高度
	public int precomputationHeight() {
		
		// The fixed height the overlay expects; draw also uses it to place the badge.
		return UiUtils.dip2px(getContext(),33);
	}

    //设置discountView数据,如果有String资源的话,可以在这里setText
    public void setData(final BookshelfItem item,Runnable timeOutRunable)
    {
    	// Items that are not a DkBook are ignored, and the view keeps its previous state.
    	if( !( item instanceof DkBook))
    	{
    		return;
    	}
        
        mBookItem = item;
        
        DkBook discountBook = (DkBook)mBookItem;
        
        // A null argument keeps the runnable given earlier for onTick. The purchased branch below
        // uses the argument itself, so there a null means no callback.
        if(timeOutRunable != null)
        {
        	mTimeOutRunable = timeOutRunable;
        }
        
        DkFictionDiscountInfo fictionDiscountInfo = discountBook.getFictionDiscountInfo();
        
        if(!fictionDiscountInfo.amomentPurchased)
        {
        	
        	this.setClickable(true);
            long endTime = discountBook.discountEndTime();
    		long currTime = System.currentTimeMillis();
    		
    		// Integer division truncates toward zero; 125000 ms left gives 125 s, shown as 2
    		// minutes 5 seconds.
    		long times = (endTime - currTime) / 1000;
    		
    		int minute = (int)(times / 60);
    		int second = (int)(times % 60);
    		
            String chapterNum = String.format(getResources().getString(R.string.bookshelf__discount__label), discountBook.discountChapterCount());
            mChapterNumLabel.setText(chapterNum);
            
            String timesLabel = String.format(getResources().getString(R.string.bookshelf__discount__time_label), minute,second);
            mTimeLabel.setText(timesLabel);
            
            DkCountDownTimerManager.get().addCountDownTimerListener(this);
            
            mBtmBackGround = context.getResources().getDrawable(R.drawable.bookshelf__shelf_item_discount_need_pay_bg);
            
            String prefix = "bookshelf__shelf_item_discount_";
            // Ten minus compatDiscountNumber's result, followed by a literal zero; a result of 7
            // yields "30_percent_off" after the prefix.
            String discountNumStr   =  String.format("%1$d0_percent_off", ( 10 - BookshelfUtils.compatDiscountNumber(fictionDiscountInfo.getDiscountNumber())));
            discountNumStr = prefix + discountNumStr;

            // getIdentifier returns 0 when no drawable has that name. getDrawable then throws
            // Resources.NotFoundException, which is ignored, so the badge from an earlier call (or
            // null) remains.
            int resId = getResources().getIdentifier(discountNumStr, "drawable",
    				getContext().getPackageName());
			try {
				mHasPayedLabel = getResources().getDrawable(resId);
			} catch (Exception e) {
			} catch (Throwable e) {
				throw(e);
			}
        }
        else
        {
        	
        	this.setClickable(false);
        	
        	// The purchase flag is cleared as soon as it is seen, so the next setData for this
        	// book shows the countdown state again.
        	fictionDiscountInfo.amomentPurchased = false;
        	
        	mBtmBackGround = context.getResources().getDrawable(R.drawable.bookshelf__shelf_item_discount_has_payed_bg);
        	mHasPayedLabel = context.getResources().getDrawable(R.drawable.bookshelf__shelf_item_discount_has_payed_label);
        	
        	// Stops the ticks so the countdown no longer triggers the timeout; the delayed run
        	// below takes its place.
        	DkCountDownTimerManager.get().removeCountDownTimerListener(this);
        	
    		//5秒后执行超时回调
        	MainThread.runLater(new Runnable(){
				@Override
				public void run() {
					if(timeOutRunable != null)
					{
						timeOutRunable.run();
					}
				}
        	}, 5000);
        	
        }
        invalidate();
        // Tags this view with the book under a fixed id for automatic logging.
        AutoLogManager.get().addExtraInfoToViewWithId("bookshelf__discount_view__view", mBookItem, this);
    }
    
    public void unloadTimer()
    {
    	// Call this when the view is no longer shown, so that onTick stops being called for it.
    	DkCountDownTimerManager.get().removeCountDownTimerListener(this);
    }

	@Override
	public void onTick() {
		
		// Assumes setData has already stored a DkBook.
		DkBook discountBook = (DkBook)mBookItem;
		
		long endTime = discountBook.discountEndTime();
		long currTime = System.currentTimeMillis();
		
		// Because of truncation the value only goes negative a full second past the end time; 500
		// ms past gives 0, which still shows 0:00.
		long times = (endTime - currTime) / 1000;
		
		int minute = (int)(times / 60);
		int second = (int)(times % 60);
		
		if(times < 0)
		{
			// onTick never unregisters the view, so this runs again on each later tick until
			// unloadTimer or a purchased setData removes the listener.
			if(mTimeOutRunable != null)
			{
				mTimeOutRunable.run();
			}
		}
		else
		{
			String chapterNum = String.format(getResources().getString(R.string.bookshelf__discount__label), discountBook.discountChapterCount());
			mChapterNumLabel.setText(chapterNum);
			
			String timesLabel = String.format(getResources().getString(R.string.bookshelf__discount__time_label), minute,second);
			mTimeLabel.setText(timesLabel);
		}
        invalidate();
	}
	
}
