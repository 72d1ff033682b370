/*
 * Builds a date card: a background picture with today's day number and a year/month line drawn
 * over it, in one of two fixed pixel layouts. Only the four-argument constructor calls init().
 * init() uses the portrait layout when the real display is narrower than it is tall. Otherwise it
 * uses a landscape layout whose square container is rotated by 270 degrees. Both layouts read the
 * current date into year_c, month_c and day_c and copy it into static fields of
 * LockScreenCalendarAdapter before building views.
 */
package android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.internal.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A view which displays the current date over a calendar picture,
 * rotated when the display is in landscape.<br>
 *
 */
public class LunarCalendarView extends LinearLayout {

    private Context mContext;

    /**
     * Today's year, month (1 to 12) and day of month, filled by whichever layout builder runs;
     * they stay 0 until then.
     */
    private int year_c = 0;
    private int month_c = 0;
    private int day_c = 0;
    /**
     * Only getTitleBgResource reads this, to pick the charging variant of each background.
     */
    private boolean mCharging = false;
    /**
     * Background picture resource; 0, the value left by the shorter constructors, selects the
     * built-in photo2 drawable.
     */
    private int mResId;
    /**
     * When true, both text lines use the platform darker gray instead of white.
     */
    private boolean blackTextView;

    public LunarCalendarView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * The constructor chain sets mCharging, then mResId, then blackTextView, and only then runs
     * init(), so the layout sees all three. The other constructors leave the view empty.
     */
    public LunarCalendarView(Context context, boolean charging,int resId,boolean textView) {
        this(context, charging,resId);
        blackTextView = textView;
        init();
    }

    public LunarCalendarView(Context context, boolean charging,int resId) {
        this(context, charging);
        mResId = resId;

    }

    public LunarCalendarView(Context context, boolean charging) {
        this(context);
        mCharging = charging;

    }

    private void init() {
        // getRealSize does not subtract window decor, so the orientation test uses the physical
        // screen size; equal sides take the landscape branch.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        Display display = wm.getDefaultDisplay();
        display.getRealSize(point);
        if (point.x < point.y) {
            initView(mContext);
        } else {
            initView2(mContext);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    private void initView(Context context) {
        Date d1 = new Date();
        // The single-letter pattern gives unpadded numbers, so month 3 and day 5 appear as "3" and
        // "5". Each split part parses directly to an int.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        String s1 = sdf.format(d1);
        year_c = Integer.parseInt(s1.split("-")[0]);
        month_c = Integer.parseInt(s1.split("-")[1]);
        day_c = Integer.parseInt(s1.split("-")[2]);
        new LockScreenCalendarAdapter(context, getResources(), 0, 0, year_c, month_c, day_c);
        // Today's date goes into the adapter's static fields, so it is shared with every other
        // user of that class.
        LockScreenCalendarAdapter.year_click = year_c;
        LockScreenCalendarAdapter.month_click = month_c;
        LockScreenCalendarAdapter.day_click = day_c;
        getDayofWeek(year_c + "-" + month_c + "-" + day_c);
        this.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        // Fixed pixel size, not density-scaled; only the 30 dp bottom margin goes through dip2px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1404, 1872);
        layoutParams.setMargins(0, 0, 0, dip2px(30));
        relativeLayout.setLayoutParams(layoutParams);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        linearLayout.setLayoutParams(layoutParams3);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // FIT_XY with MATCH_PARENT stretches the picture over the whole container regardless of
        // its aspect ratio.
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(rp);
        if (mResId == 0) {
            imageView.setImageResource(R.drawable.photo2);
        } else {
            imageView.setImageResource(mResId);
        }
        relativeLayout.addView(imageView);

        TextView day = new TextView(context);
        RelativeLayout.LayoutParams tvParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels from the container's top-left: the day number sits 160 px in and
        // 103 px down, and the year/month line sits at 80 and 239. setTextSize(48) uses scaled
        // pixels, the TextView default unit.
        tvParams.setMargins(160, 103, 0, 0);
        day.setLayoutParams(tvParams);
        day.setTextSize(48);

        day.setTextColor(blackTextView?getResources().getColor(android.R.color.darker_gray):Color.WHITE);
        day.setGravity(Gravity.LEFT);
        day.setText(day_c + "");
        day.getPaint().setFakeBoldText(true);
        relativeLayout.addView(day);

        TextView monthChinses = new TextView(context);
        RelativeLayout.LayoutParams tvParams2 =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams2.setMargins(80, 239, 0, 0);
        monthChinses.setLayoutParams(tvParams2);
        monthChinses.setTextSize(24);
        monthChinses.setTextColor(blackTextView?getResources().getColor(android.R.color.darker_gray):Color.WHITE);
        monthChinses.setGravity(Gravity.LEFT);
        monthChinses.setTypeface(Typeface.DEFAULT_BOLD);

        // Reads year, the localized year label, month, then the localized month label, separated
        // by spaces.
        monthChinses.setText(year_c + " " + context.getResources().getString(R.string.chines_year) + " " +
                month_c + " " + context.getResources().getString(R.string.chines_month));
        relativeLayout.addView(monthChinses);

        addView(relativeLayout);
    }

    private void initView2(Context context) {
        Date d1 = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        String s1 = sdf.format(d1);
        year_c = Integer.parseInt(s1.split("-")[0]);
        month_c = Integer.parseInt(s1.split("-")[1]);
        day_c = Integer.parseInt(s1.split("-")[2]);
        new LockScreenCalendarAdapter(context, getResources(), 0, 0, year_c, month_c, day_c);
        LockScreenCalendarAdapter.year_click = year_c;
        LockScreenCalendarAdapter.month_click = month_c;
        LockScreenCalendarAdapter.day_click = day_c;
        getDayofWeek(year_c + "-" + month_c + "-" + day_c);
        this.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        // A square container keeps the same footprint when rotated 270 degrees about its centre; a
        // non-square box would swap its width and height on screen.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1872, 1872);
        relativeLayout.setLayoutParams(layoutParams);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(1872, 1872);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        linearLayout.setLayoutParams(layoutParams3);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(1404, 1872);
        // The portrait-sized picture is moved 470 px right. The text margins below are shifted by
        // a similar amount (160 to 625, 80 to 530) to stay over it.
        rp.setMargins(470, 0, 0, 0);
        imageView.setLayoutParams(rp);
        if (mResId == 0) {
            imageView.setImageResource(R.drawable.photo2);
        } else {
            imageView.setImageResource(mResId);
        }
        relativeLayout.addView(imageView);

        TextView day = new TextView(context);
        RelativeLayout.LayoutParams tvParams =
                new RelativeLayout.LayoutParams(1404, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.setMargins(625, 103, 0, 0);
        day.setLayoutParams(tvParams);
        day.setTextSize(48);

        day.setTextColor(blackTextView?getResources().getColor(android.R.color.darker_gray):Color.WHITE);
        day.setGravity(Gravity.LEFT);
        day.setText(day_c + "");
        day.getPaint().setFakeBoldText(true);
        relativeLayout.addView(day);

        TextView monthChinses = new TextView(context);
        RelativeLayout.LayoutParams tvParams2 =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams2.setMargins(530, 239, 0, 0);
        monthChinses.setLayoutParams(tvParams2);
        monthChinses.setTextSize(24);
        monthChinses.setTextColor(blackTextView?getResources().getColor(android.R.color.darker_gray):Color.WHITE);
        monthChinses.setGravity(Gravity.LEFT);
        monthChinses.setTypeface(Typeface.DEFAULT_BOLD);

        monthChinses.setText(year_c + " " + context.getResources().getString(R.string.chines_year) + " " +
                month_c + " " + context.getResources().getString(R.string.chines_month));
        relativeLayout.addView(monthChinses);
        // Applied after all children are added, this turns picture and text together about the
        // container's centre, the default pivot.
        relativeLayout.setRotation(270);
        addView(relativeLayout);
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 30 dp at density 2.625 gives 78.75
     * + 0.5 = 79.25, so 79 px.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5);
    }

    /**
     * Returns the Calendar weekday, 1 for Sunday through 7 for Saturday. An empty string means
     * now. Other text is parsed as year-month-day; the two-letter pattern still accepts the
     * unpadded numbers built above. On a parse failure the stack trace is printed and myDate stays
     * null, so the calendar keeps the current time and today's weekday is returned.
     */
    private int getDayofWeek(String date) {
        Calendar cal = Calendar.getInstance();
        Date myDate = null;
        if (date.equals("")) {
            myDate = new Date(System.currentTimeMillis());
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                myDate = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (myDate != null) {
            cal.setTime(new Date(myDate.getTime()));
        }
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * One background per quarter (months 1-3, 4-6, 7-9, 10-12), each with a charging variant.
     * Months above 12 give transparent, while 0 or negative months fall into the first quarter.
     */
    private int getTitleBgResource(int month) {
        if (month <= 3) {
            return mCharging ? R.drawable.lunar_calendar_view_top_bg_1_charging : R.drawable.lunar_calendar_view_top_bg_1;
        } else if (month <= 6) {
            return mCharging ? R.drawable.lunar_calendar_view_top_bg_2_charging : R.drawable.lunar_calendar_view_top_bg_2;
        } else if (month <= 9) {
            return mCharging ? R.drawable.lunar_calendar_view_top_bg_3_charging : R.drawable.lunar_calendar_view_top_bg_3;
        } else if (month <= 12) {
            return mCharging ? R.drawable.lunar_calendar_view_top_bg_4_charging : R.drawable.lunar_calendar_view_top_bg_4;
        } else {
            return android.R.color.transparent;
        }
    }

    /**
     * Any month other than 1 to 11, including 0 and 13, returns December.
     */
    private String getMonthEngStr(int month) {
        if (month == 1) {
            return "January";
        } else if (month == 2) {
            return "February";
        } else if (month == 3) {
            return "March";
        } else if (month == 4) {
            return "April";
        } else if (month == 5) {
            return "May";
        } else if (month == 6) {
            return "June";
        } else if (month == 7) {
            return "July";
        } else if (month == 8) {
            return "August";
        } else if (month == 9) {
            return "September";
        } else if (month == 10) {
            return "October";
        } else if (month == 11) {
            return "November";
        } else {
            return "December";
        }
    }

}
