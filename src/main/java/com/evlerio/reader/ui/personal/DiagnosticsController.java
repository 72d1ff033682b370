/*
 * Shows a diagnostics page that runs a DiagnositicsSession and streams its text progress into a
 * scrolling log. The constructor builds the page, sizes a bottom placeholder from the theme, and
 * creates the session with callbacks bound to the log view. The session opens whenever the
 * controller becomes active and closes on back. On success, the whole log is written to the
 * debugger.
 */
package com.evlerio.reader.ui.personal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.ui.LinearScrollView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.diagnositics.DiagnositicsSession;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.readercore.R;

public class DiagnosticsController extends Controller{
    
    /**
     * Assigned in the constructor, so onBack and onActive use it without a null check.
     */
    DiagnositicsSession mTask = null;
    
    public DiagnosticsController(ManagedContextBase context) {
        super(context);
        
        setContentView(R.layout.personal__diagnostics_view);
       
        PageHeaderView header = (PageHeaderView)findViewById(R.id.personal__diagnostics_view__header);
        header.setLeftTitle(R.string.personal__personal_settings_view__diagnostics);

        ThemeFeature theme = getContext().queryFeature(ThemeFeature.class);
       
        View parent = findViewById(R.id.personal__diagnostics_view__placeholder);
        ViewGroup.LayoutParams params = parent.getLayoutParams();
        if(null == params){
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // With no ThemeFeature the placeholder height stays zero.
        int pad = 0;
        if(null != theme){
            pad = theme.getTheme().getPagePaddingBottom();
        }
        
        params.height = pad;
       
        final TextView logView = ((TextView)findViewById(R.id.personal__diagnostics_view__log));
        final LinearScrollView scrollView = ((LinearScrollView) 
                findViewById(R.id.personal__diagnostics_view__scrollerview));
        
        mTask = new DiagnositicsSession(getContext()) {
        	
			@Override
			protected <T> void onSessionProgressUpdate(T newValue) {
				// Only String progress values are appended; values of any other type are dropped.
				if (newValue instanceof String) {
					logView.append((String) newValue + "\n");
					//scroll to bottom
                    UiUtils.runAfterLayout(scrollView, new Runnable() {
                        @Override
                        public void run() {
                            final int overflow = scrollView.getContentHeight() - scrollView.getHeight();
                            if(overflow > 0){
                                scrollView.scrollTo(0, overflow);
                            }
                        }
                    });
                    
				}
			}

			@Override
			protected void onSessionSucceeded() {
				// Logs the full accumulated text at EVENT level under the DIAGNOSTICS tag.
				Debugger.get().printLine(LogLevel.EVENT, "DIAGNOSTICS", logView.getText().toString());
			}
		};
    }
    
    @Override
    protected boolean onBack() {
        mTask.close();
        return super.onBack();
    }
    
    @Override
    protected void onActive(boolean active){
        super.onActive(active);
        // open is called on every activation, not only the first.
        if(active){
            mTask.open();
        }
    }
}
