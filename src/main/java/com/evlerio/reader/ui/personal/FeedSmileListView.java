/*
 * Shows a horizontal row with a smile icon and count on the left and, filling the rest of the
 * width, a row of small face views for the users who smiled. The inner SmileListView builds its
 * face children during measure, creating as many as fit the width rather than one per user; slots
 * with no user get a grey placeholder. Clicks on a user's face reach the listener passed to
 * setOnClickUserListener. Faces are rebuilt only after setSmileUsers clears the built flag, so
 * later width changes alone do not change the face count.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.ui.general.DkNumView;
import com.evlerio.reader.ui.general.DkSmallFaceView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

public class FeedSmileListView extends LinearLayout {
	private final DkNumView mSmileCountView;
	private final SmileListView mSmileListView;

	public FeedSmileListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		mSmileCountView = new DkNumView(getContext(), null);
		mSmileCountView.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.personal__feed_smile_list_view__icon), null, null,
				null);
		mSmileCountView.setCompoundDrawablePadding(ReaderUi.dip2px(getContext(), 12));
		mSmileCountView
				.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.general_font__shared__a));
		mSmileCountView.setTextColor(getResources().getColor(R.color.general__shared__888888));
		mSmileCountView.setGravity(Gravity.CENTER);
		addView(mSmileCountView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mSmileListView = new SmileListView(context);
		// Zero width with weight 1 makes the face row take all space left after the count view.
		addView(mSmileListView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		// Starts with "0" and no users, so only placeholders show until callers supply data.
		setSmileUserCount(0);
		setSmileUsers(new User[0]);
	}

	public void setOnClickUserListener(OnClickUserListener onClickUserLisener) {
		mSmileListView.setOnClickUserListener(onClickUserLisener);
	}

	public void setSmileUserCount(int count) {
		mSmileCountView.setText("" + count);
	}

	public void setSmileUsers(User[] users) {
		mSmileListView.setSmileUsers(users);
	}

	private class SmileListView extends FrameLayout {
		private User[] mUsers = new User[0];
		private DkSmallFaceView mFaceView;
		/**
		 * True once faces exist for the current mUsers; setSmileUsers resets it so the next
		 * measure pass rebuilds them.
		 */
		private boolean mIsLayout = false;
		private int mViewSpace;

		private OnClickUserListener mOnClickUserLisener = null;

		public SmileListView(Context context) {
			super(context);
			setWillNotDraw(false);

			mViewSpace = ReaderUi.dip2px(getContext(), 7);
			setPadding(ReaderUi.dip2px(getContext(), 22), 0, ReaderUi.dip2px(getContext(), 5), 0);
			// Never added as a child; it serves as a template measured to learn the size of one
			// face.
			mFaceView = new DkSmallFaceView(getContext(), null);
			mFaceView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int width = MeasureSpec.getSize(widthMeasureSpec);
			// The template face is measured with at most the full width, and this view's height is
			// then taken from that face.
			mFaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);

			setMeasuredDimension(width, mFaceView.getMeasuredHeight());
			// Children are created here, inside measure, so they exist before the measuring loop
			// below runs.
			attchSmileView(getMeasuredWidth(), getMeasuredHeight());

			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), 0,
						MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY), 0);
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			final int count = getChildCount();

			final int size = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
			final int childWidth = mFaceView.getMeasuredWidth();
			int space = mViewSpace;
			// Example: size 200, childWidth 30, space 7 gives number = 200 / 37 = 5, then space =
			// (200 - 150) / 4 = 12, so faces start at 0, 42, 84, 126, 168 and the last ends at
			// 198.
			final int number = size / (childWidth + space);
			// Spread the faces evenly across the available width
			if (number > 1) {
				// Dividing by number - 1 needs at least two faces; with one face the default
				// spacing is kept.
				space = (size - number * childWidth) / (number - 1);
			}

			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				// Each face is placed from the left padding at (width + space) * i and aligned to
				// the top.
				child.layout(getPaddingLeft() + (child.getMeasuredWidth() + space) * i, 0, getPaddingLeft()
						+ (child.getMeasuredWidth() + space) * i + child.getMeasuredWidth(), child.getMeasuredHeight());

			}
		}

		/**
		 * The array reference is stored as is; clearing the flag and requesting layout makes the
		 * next measure recreate the faces.
		 */
		public void setSmileUsers(User[] users) {
			mUsers = users;

			mIsLayout = false;
			requestLayout();
		}

		public void setOnClickUserListener(OnClickUserListener onClickUserLisener) {
			mOnClickUserLisener = onClickUserLisener;
		}

		private void bindViewListener(View view, final User user) {
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener is read at click time, so one set after the faces were built
					// still applies, and clicks before any listener is set are ignored.
					if (mOnClickUserLisener != null) {
						mOnClickUserLisener.onClickUser(user);
					}
				}
			});

		}

		private void attchSmileView(int width, int height) {
			// Skips while the width is still unknown or when faces are already built for the
			// current users.
			if (width <= 0 || mIsLayout) {
				return;
			}
			removeAllViews();

			final int size = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
			// Same formula as onLayout, so the child count matches the spacing computed there; a
			// width narrower than one face plus spacing gives zero faces.
			final int number = size / (mFaceView.getMeasuredWidth() + mViewSpace);

			for (int i = 0; i < number; i++) {
				final DkSmallFaceView faceView = new DkSmallFaceView(getContext(), null);
				// Users beyond the number of slots are not shown, and slots beyond the users get
				// the placeholder colour.
				if (mUsers.length > i) {
					faceView.setUser(mUsers[i]);
					bindViewListener(faceView, mUsers[i]);
				} else {
					faceView.setDefaultPic(new ColorDrawable(getContext().getResources().getColor(
							R.color.general__shared__c7c7c7)));
				}
				addView(faceView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}

			mIsLayout = true;
		}
	}

	public static interface OnClickUserListener {
		public void onClickUser(User user);
	}
}
