/*
 * Shows the personal-settings screen with a header and bind and unbind buttons, all inflated from
 * one layout resource.
 */
package com.evlerio.reader.ui.personal;

import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.readercore.R;

public class CmReadController extends Controller {
	private final HeaderView mHeaderView;
	
	public CmReadController(ManagedContext context) {
		super(context);
		
		// The layout must be set before any findViewById call, since each lookup below searches
		// this content view.
		setContentView(R.layout.personal__cmread_settings_view);
		
		mHeaderView = (HeaderView) findViewById(R.id.personal__cmread_settings_view__header);
		mHeaderView.setLeftTitle(R.string.personal__cmread_settings_view__title);
		
		findViewById(R.id.personal__cmread_settings_view__bind)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		
		findViewById(R.id.personal__cmread_settings_view__unbind)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
	}
}
