/*
 * Plays a media item in a video window that starts inline over the item's bounds on the page and
 * can switch to a full-screen landscape view. The constructor locks orientation, builds the layout
 * and registers a surface callback; once the surface exists playback is requested, and onPrepared
 * starts the player and the progress updates. Each update refreshes the seek bar and times and
 * counts toward auto-hiding the controller. Taps, pinches, the size button, the back key and
 * completion all go through toggleFullscreen, which resizes the views with doSizeChanged and tells
 * the listener.
 */
package com.evlerio.reader.ui.reading;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.ui.ViewGestureDetector;
import com.evlerio.reader.domain.document.Media;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.reading.gestures.MediaPlayerGesture;
import com.evlerio.readercore.R;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class VideoPlayerWindow extends MediaPlayerWindow {

	/**
	 * Number of progress updates the controller may stay visible without user action before
	 * checkControllerState hides it.
	 */
	private static final int DIS_TIME = 3;
	
	private View mPlayerView, mLoadView, mLoadingView;
	private View mScheduleView;
	private View mControllerView;
	private ImageButton mPlayOrPauseBtn;
	private ImageButton mChangeSizeBtn;
	private TextView mPlayTime, mLeftTime;
	private SeekBar mSeekBar;
	private TextView mLoadingTextView;
	private SurfaceView mSurfaceView;
	/**
	 * mIsRunning is set once the player is prepared; mIsPauseing marks a pause made with the
	 * play/pause button, so resizing does not restart a video the user paused.
	 */
	private boolean mIsRunning = false;
	private boolean mIsPauseing = false;
	private boolean mIsFullScreen = false;
	private boolean mIsPrepared = false;
	private final LayoutInflater mInflater;
	private DisplayMetrics mDisplayMetrics;
	/**
	 * Count of updates since the last user action on the controller; resetTiming sets it back to
	 * 0.
	 */
	private int mTiming = 0;
	/**
	 * Product of pinch factors since the last touch down.
	 */
	private float mScale = 1.0f;
	
	private ViewGestureDetector mDetector;
	/**
	 * The orientation requested before the window opened is restored on completion and on back;
	 * the orientation current at that moment is locked while inline and restored when leaving full
	 * screen.
	 */
	private final int mRequestedReadingOrientation;
	private final int mCurrentReadingOrientation;
	
	public VideoPlayerWindow(Activity activity, ReadingFeature feature,
			Media media, Rect bounds, MediaPlayerWindowListener listener) {
		super(activity, feature, media, bounds, listener);
		
		mInflater = LayoutInflater.from(activity);	
		mDisplayMetrics = new DisplayMetrics();
		final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
		
		mRequestedReadingOrientation = mActivity.getRequestedOrientation();
		mCurrentReadingOrientation = ((ManagedActivity)mActivity).getCurrentOrientation();
		// Pins the activity to its present orientation until playback ends or the user backs out.
		mActivity.setRequestedOrientation(mCurrentReadingOrientation);
		
		initLayout(new RectF(getMediaBounds()));
		mDetector = new ViewGestureDetector();
		mDetector.pushGesture(new MediaPlayerGesture(this));
		mDetector.attach(getContentView());
		// The gesture detector stays off while inline; notifyScreenChanged enables it only in full
		// screen.
		mDetector.setIsEnabled(false);
		// Only registers the surface callback; playback begins when the surface is created.
		start();
	}
	

	@Override
	public void onPrepared(MediaPlayer mp) {
		mIsPrepared = true;
		mIsRunning = true;
		mLoadingView.setVisibility(View.GONE);
		mLoadingTextView.setVisibility(View.GONE);
		// The surface holder is attached again before start so frames are drawn into the view.
		getPlayer().setDisplay(mSurfaceView.getHolder());
		getPlayer().start();
		// Schedules the first progress tick one second later on the shared handler.
		mHandle.sendEmptyMessageDelayed(WHAT_UPDATE, 1000);
		setPlayOrPauseState();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Full screen is left first so the inline layout is back before the original orientation
		// is restored and the window closes.
		if(mIsFullScreen){
			toggleFullscreen();
		}
		
		mActivity.setRequestedOrientation(mRequestedReadingOrientation);
		close();
	}

	@Override
	public void onLoadingStreamProgress(int percent) {
		mLoadingTextView.setText(percent+"%");
	}

	@Override
	protected void updatePlaybackProgress() {
		// Refreshes only while running, not paused by the user and with the controller shown; the
		// hide countdown below runs in every case.
		if(mIsRunning && !mIsPauseing && mControllerView.getVisibility() == View.VISIBLE){
			mSeekBar.setMax(getPlayer().getDuration());
			mSeekBar.setProgress(getPlayer().getCurrentPosition());
			// Example: position 125000 ms and duration 200000 ms show 02:05 and -01:15.
			SimpleDateFormat format = new SimpleDateFormat("mm:ss");
			// 按时长格式化，不受本地时区偏移影响
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			mPlayTime.setText(format.format(getPlayer().getCurrentPosition()));
			long left = getPlayer().getDuration() - getPlayer().getCurrentPosition();
			mLeftTime.setText("-"+format.format(left));
		}
		checkControllerState();
	}
	

	@Override
	public View getContentView() {
		return mPlayerView;
	}

	@Override
	public void onActivityConfigurationChanged(Configuration newConfig) {
		// Rotation changes the display size, so the full-screen video is fitted again.
		if(mIsFullScreen){
			doFullScreenSize();
		}
	}
	

	@Override
	public boolean onCheckMenuShowing() {
		// The menu counts as showing only in full screen, where the controller stands in for it.
		return mIsFullScreen && mControllerView.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean onShowMenu() {
		if( mIsFullScreen ){
			resetTiming();
			mSeekBar.setProgress(getPlayer().getCurrentPosition());
			mControllerView.setVisibility(View.VISIBLE);
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean onHideMenu() {
		if( mIsFullScreen ){
			resetTiming();
			mControllerView.setVisibility(View.INVISIBLE);
			return true;
		}
		
		return false;
	}
	

	@Override
	public boolean onBackKeyPressed() {
		
		if(mIsFullScreen){
			toggleFullscreen();
			return true;
		}
		
		mActivity.setRequestedOrientation(mRequestedReadingOrientation);
		
		return super.onBackKeyPressed();
	}

	
	@Override
	public void onTouchDown(View view, PointF point) {
		// Starts a new pinch so the factors in onScale multiply from 1.
		mScale = 1;
	}

	@Override
	public void onTouchUp(View view, PointF point) {
	}

	@Override
	public void onScale(View view, PointF center, float factor) {
		// Example: factors 1.2 then 1.3 give 1.56, above 1.5, so an inline player goes full
		// screen; dropping below 0.75 leaves it.
		mScale *= factor;
		
		if( mScale > 1.5 && !mIsFullScreen ){
			
			toggleFullscreen();
		}
		else if( mScale < 0.75 && mIsFullScreen ){
		
			toggleFullscreen();
		}
	}
	
	@Override
	public boolean onTap(View view, PointF point) {
		// Full-screen taps ask the activity to show or hide its menu, depending on whether the
		// controller is visible.
		if( mIsFullScreen ){
			
			if( !onCheckMenuShowing() ){
				((ManagedActivity)mActivity).requestShowMenu();
			}
			else{
				((ManagedActivity)mActivity).requestHideMenu();
			}
			
			return true;
		}
		
		// Inline, a tap inside the media bounds is consumed even before prepare, when the
		// controller is not toggled; taps elsewhere are not handled.
		if( getMediaBounds().contains( (int)(point.x), (int)(point.y) ) ){
			
			//如果是小屏状态
			if(mIsPrepared){
				//如果已经显示了控制条，隐藏之
				if( mControllerView.getVisibility() == View.VISIBLE ){
					mControllerView.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.general__shared__alpha_dismiss));
					mControllerView.setVisibility( View.INVISIBLE );
				}
				else{ //如果已经隐藏了控制条，现在应该显示
					resetTiming();
					mControllerView.setVisibility( View.VISIBLE );
				}
			}
			
			return true;
		}
		
		return false;
	}
	

	
	private void initLayout(RectF oldBounds){
		mPlayerView = mInflater.inflate(R.layout.general__videoplayer_view, null);
		mLoadView = mPlayerView.findViewById(R.id.general__videoplayer_view__load);
		mLoadingView = mPlayerView.findViewById(R.id.general__videoplayer_view__loading);
		mLoadingTextView = (TextView)mPlayerView.findViewById(R.id.general__videoplayer_view__loadingmsg);
		mControllerView = mPlayerView.findViewById(R.id.general__videoplayer_view__videocontroller);
		
		mSurfaceView = (SurfaceView)mPlayerView.findViewById(R.id.general__videoplayer_view__videoview);

		mSurfaceView.getHolder().setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
        mSurfaceView.getHolder().setFormat(PixelFormat.OPAQUE);

		
		mPlayOrPauseBtn = (ImageButton)mPlayerView.findViewById(R.id.general__videoplayer_view__statusicon);
		mPlayOrPauseBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Any press restarts the auto-hide countdown.
				resetTiming();
				
				// Three cases: playing pauses and marks a user pause; prepared but stopped
				// resumes; never prepared calls start, which registers another surface callback.
				if( getPlayer().isPlaying() ){
					getPlayer().pause();
					mListener.onMediaPause();
					mIsPauseing = true;
					setPlayOrPauseState();
				}
				else if( mIsRunning ){
					getPlayer().start();
					mListener.onMediaResume();
					mIsPauseing = false;
					setPlayOrPauseState();
				}
				else{
					start();
				}
			}
		} );
		
		mChangeSizeBtn = (ImageButton)mPlayerView.findViewById(R.id.general__videoplayer_view__sizechange);
		mChangeSizeBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTiming();
				toggleFullscreen();
			}
		} );
		
		
		mScheduleView = mPlayerView.findViewById(R.id.general__videoplayer_view__playerschedule);
		mPlayTime = (TextView)mScheduleView.findViewById(R.id.general__videoplayer_view__playtime);
		mLeftTime = (TextView)mScheduleView.findViewById(R.id.general__videoplayer_view__lefttime);
		mSeekBar = (SeekBar)mScheduleView.findViewById(R.id.general__videoplayer_view__playerseekbar);
		mSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks only when the thumb is released, not on each progress step while dragging.
				getPlayer().seekTo( seekBar.getProgress() );
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				resetTiming();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}
		} );

		// Applies the inline layout, since mIsFullScreen is still false here.
		doSizeChanged();
	}
	

	private void setPlayOrPauseState(){
		if( getPlayer().isPlaying() ){
			mPlayOrPauseBtn.setImageResource(R.drawable.general__shared__voice_play_btn_pause);
		}
		else{
			mPlayOrPauseBtn.setImageResource(R.drawable.general__shared__voice_play_btn_play);
		}
	}
	
	@TargetApi(18)
	private void toggleFullscreen(){
		// Ignored until onPrepared, so the video size is known when doFullScreenSize runs.
		if( mIsPrepared ){
			mIsFullScreen = !mIsFullScreen;
			
			if(mIsFullScreen){
				ReaderUi.requestOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
			}
			else{
				mActivity.setRequestedOrientation(mCurrentReadingOrientation);
			}
			
			doSizeChanged();
			notifyScreenChanged();
		}
	}	
	

	private void notifyScreenChanged(){
		if( mListener != null ){
			// Enabling the detector sits inside the listener check, so with no listener the
			// detector keeps its previous state.
			mDetector.setIsEnabled(mIsFullScreen);
			mListener.mediaPlayOnFullScreen( mIsFullScreen );
		}
	}
	

	private void doSizeChanged(){
		if( mIsFullScreen ){
			mChangeSizeBtn.setImageResource(R.drawable.general__shared__voice_play_btn_minisize);
			mScheduleView.setVisibility(View.VISIBLE);
			mScheduleView.setEnabled(true);
			// In full screen the controller spans the full width at the bottom of the parent.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mControllerView.getLayoutParams();
			params.leftMargin = 0;
			params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
			mControllerView.setLayoutParams( params );
			mReadingFeature.changeReadingMode(8, 20);
			
			doFullScreenSize();
		}
		else{
			mChangeSizeBtn.setImageResource(R.drawable.general__shared__voice_play_btn_max);
			mScheduleView.setVisibility(View.INVISIBLE);
			mScheduleView.setEnabled(false);
			
			int width = getMediaBounds().width();
			int height = getMediaBounds().height();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
			params.leftMargin = getMediaBounds().left;
			params.topMargin = getMediaBounds().top;
			// A value of 0 removes the CENTER_IN_PARENT rule set by doFullScreenSize; the surface
			// is placed by margins at the media bounds.
			params.addRule(RelativeLayout.CENTER_IN_PARENT,0);
			mSurfaceView.getHolder().setFixedSize(width, height);
			mSurfaceView.setLayoutParams(params);
			
			if( mLoadView.getVisibility() == View.VISIBLE ){
				params = new RelativeLayout.LayoutParams(width,height);
				params.leftMargin = getMediaBounds().left;
				params.topMargin = getMediaBounds().top;
				mLoadView.setLayoutParams( params );
				((LinearLayout)mLoadView).setGravity(Gravity.CENTER);
			}
			
			//恢复原来的阅读状态
			mReadingFeature.changeReadingMode(4, 24);
			
			if( !mIsPauseing && getPlayer().isPlaying() ){
				getPlayer().start();
			}
			
			params = (RelativeLayout.LayoutParams)mControllerView.getLayoutParams();
			params.leftMargin = getMediaBounds().left;
			params.width = width;
			// The controller is aligned to the bottom of the inline video with the same width, and
			// the parent-bottom rule from full screen is removed.
			params.addRule( RelativeLayout.ALIGN_BOTTOM, R.id.general__videoplayer_view__videoview );
			params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			mControllerView.setLayoutParams( params );
		}
	}
	
	
	private void doFullScreenSize(){
		// Video width is 0 until the player knows the size; the layout is then left unchanged.
		if(getPlayer().getVideoWidth() == 0){
			return ;
		}
		
		int width = 0;
		int height = 0;
		
		
		final WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(mDisplayMetrics);

		int vWidth = getPlayer().getVideoWidth();
		int vHeight = getPlayer().getVideoHeight();
		// pixtype is 1 when the video is relatively wider than the screen, so width fills and
		// height scales; 2 fills the height. Example: 1280x720 on 1920x1200 gives 0.667 > 0.6, so
		// 1920x1080, centered.
		int pixtype = (( vWidth/(double)mDisplayMetrics.widthPixels ) > vHeight/(double)mDisplayMetrics.heightPixels) ? 1 : 2;

		//宽度比较大以宽度为准
		if(pixtype == 1){
			height = (int)(mDisplayMetrics.widthPixels/(double)vWidth*vHeight);
			width = mDisplayMetrics.widthPixels;
		}
		else{
			width = (int)(mDisplayMetrics.heightPixels/(double)vHeight*vWidth);
			height = mDisplayMetrics.heightPixels;
		}
		
		
		// Playback is paused while the surface is resized and restarted only if prepared and not
		// paused by the user.
		getPlayer().pause();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mSurfaceView.setLayoutParams(params);
		mSurfaceView.getHolder().setFixedSize(width, height);
		
		if(!mIsPauseing && mIsRunning){
			getPlayer().start();
		}
	}	
	

	private void start(){
		// The player is bound to the surface and playMedia is called when the surface is created.
		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {}
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				getPlayer().setDisplay(mSurfaceView.getHolder());
				playMedia();
			}
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {}
		});
	
		setPlayOrPauseState();
	}
	
	private void resetTiming(){
		mTiming = 0;
	}
	
	private void checkControllerState(){
		if(mControllerView.getVisibility() == View.VISIBLE){
			// From a reset, three updates raise the count to 3 and the fourth hides the controller
			// with a fade.
			if(mTiming >= DIS_TIME ){
				mControllerView.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.general__shared__alpha_dismiss));
				mControllerView.setVisibility( View.INVISIBLE );
				mTiming = 0;
			}
			else{
				mTiming++;
			}
		}
	}
	
}
