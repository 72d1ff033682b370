/*
 * A controller that shows a list of page controllers as pages of a SurfingBaseView. Its left
 * layout holds a back view that requests detach. Page i matches mPageControllers index i because
 * addTabPage adds to both in the same order. When the current page changes, the old page's
 * controller is deactivated and the new one activated. showPage, or the first activation, chooses
 * the starting page.
 */
package com.evlerio.reader.ui.general;

import android.view.LayoutInflater;
import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.readercore.R;

import java.util.ArrayList;

public class TabPageController extends Controller {
	
	private final ArrayList<Controller> mPageControllers = new ArrayList<Controller>();
	private final SurfingBaseView mSurfingView;
	/**
	 * -1 until showPage chooses a page.
	 */
	private int mPosition = -1;
	
	
	public TabPageController(final ManagedContextBase context) {

		super(context);
		
		mSurfingView = new SurfingBaseView(getContext()) {
			@Override
			protected boolean canDragToSwitch() {
				return TabPageController.this.canDragToSwitch();
			}
		};
		LayoutInflater.from(getContext()).inflate(R.layout.surfing__surfing_base_view__back, mSurfingView.getLeftLayout(), true).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestDetach();
			}
		});
		mSurfingView.setOnCurrentPageChangedListener(new SurfingBaseView.OnCurrentPageChangedListener() {
			@Override
			public void onCurrentPageChanged(int oldPageIndex, int newPageIndex) {
				// A negative index on either side skips both the deactivate and the activate
				// calls.
				if (oldPageIndex >= 0 && newPageIndex >= 0) {
					final Controller oldController = mPageControllers.get(oldPageIndex);
					final Controller newController = mPageControllers.get(newPageIndex);
					deactivate(oldController);
					activate(newController);
				}
			}
		});
		setContentView(mSurfingView);
	}
		
	public void addTabPage(final Controller controller, final String name) {
		mPageControllers.add(controller);
		addSubController(controller);
		mSurfingView.addPage(name, controller.getContentView());
	}
	
	public void showPage(final int position) {
		// Requests past the end are clamped to the last page: with 5 pages, position 9 gives 4.
		// With no pages, or a negative position, nothing is shown.
		mPosition = Math.min(position, mPageControllers.size() - 1);
		if (mPosition >= 0) {
			mSurfingView.showPage(mPosition);
			activate(mPageControllers.get(mPosition));
		}
	}
	
	@Override
	protected void onActive(boolean callSuper) {
	    super.onActive(callSuper);
	    
	    // Page 0 is chosen only when no page has been shown yet, so later activations keep the
	    // current page.
	    if (callSuper && mPosition < 0) {
		    if (mPageControllers.size() > 0) {
			    showPage(0);
		    }
	    }
	}
	
	/**
	 * Subclasses return false to stop switching pages by dragging.
	 */
	protected boolean canDragToSwitch() {
		return true;
	}
}
