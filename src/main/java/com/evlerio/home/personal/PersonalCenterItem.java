package com.evlerio.home.personal;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.home.R;

/**
 * One row of the personal page or of the settings list: an icon, a title, an optional subtitle.
 * The row view is handed in with setContentView (by its list or page); activating the row shows
 * its icon and title there and makes the whole row call onClick.
 */
public abstract class PersonalCenterItem extends Controller implements View.OnClickListener {
    private final int mIconResId;
    private final String mTitle;

    public PersonalCenterItem(ManagedContextBase context, int iconResId, int titleResId) {
        this(context, iconResId, context.getString(titleResId));
    }

    public PersonalCenterItem(ManagedContextBase context, int iconResId, String title) {
        super(context);
        mIconResId = iconResId;
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        View row = getContentView();
        if (row == null) {
            return;
        }
        ImageView icon = (ImageView) findViewById(R.id.personal__icon);
        if (icon != null) {
            icon.setImageResource(mIconResId);
        }
        TextView title = (TextView) findViewById(R.id.personal__title);
        if (title != null) {
            title.setText(mTitle);
        }
        View subTitle = findViewById(R.id.personal__sub_title);
        if (subTitle != null) {
            subTitle.setVisibility(View.GONE);
        }
        row.setOnClickListener(this);
    }

    @Override
    public abstract void onClick(View v);
}
