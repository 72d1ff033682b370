/*
 * Timer task scheduled by FontsManager.updateFont: marks finished font downloads handled, rebuilds
 * the font lists off the main thread, and optionally notifies listeners on the main thread.
 */
package com.evlerio.reader.domain.font;

import com.evlerio.core.sys.MainThread;

import java.util.TimerTask;

class FontUpdateTask extends TimerTask{
	final FontsManager manager;
	final boolean shouldNotify;
	FontUpdateTask(FontsManager manager, boolean shouldNotify){
		this.manager = manager;
		this.shouldNotify = shouldNotify;
	}
	@Override
	public void run() {
		manager.markSucceededFontTasksHandled();
		
		manager.initFonts();

		if (shouldNotify) {
			MainThread.run(()->{
				manager.notifyListeners();
			});
		}	
	}


}
