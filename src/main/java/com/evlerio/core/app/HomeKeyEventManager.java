/*
 * Detects Home key presses on one device model by watching the close-system-dialogs broadcast for
 * a "homekey" reason, then calls each registered listener. startup creates the shared instance and
 * get returns it. The receiver exists only on the supported model, so elsewhere register and
 * unregister return early and listeners are never called.
 */
package com.evlerio.core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class HomeKeyEventManager implements Singleton{
	static SingletonWrapper<HomeKeyEventManager> mSingleton = new SingletonWrapper<HomeKeyEventManager>();
	private Context mContext;
	private BroadcastReceiver mHomeKeyEventReceiver;
	public final String SYSTEM_REASON = "reason";
	public final String SYSTEM_HOME_KEY = "homekey";
	private Set<HomeKeyEventListener> mListeners = new HashSet<HomeKeyEventListener>() ;
	
	public HomeKeyEventManager(Context context) {
		mContext = context;
		if (supportHomeKey()) {
			mHomeKeyEventReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
						String reason = intent.getStringExtra(SYSTEM_REASON);
						// TextUtils.equals tolerates a missing extra: a null reason just fails to
						// match.
						if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
							notifyAllListener();
						}
					}
				}
			};
		}
	}

	public static void startup(Context context) {
		mSingleton.set(new HomeKeyEventManager(context));
	}

	public static HomeKeyEventManager get() {
		return mSingleton.get();
	}
	
	public static boolean supportHomeKey() {
		// Substring match, so any model name containing this text counts as supported.
		return Build.MODEL.contains("MiEvleRioReaderPro");
	}
	public void registerHomeKeyEventReceiver() {
		if (mHomeKeyEventReceiver == null) {
			return;
		}
		mContext.registerReceiver(mHomeKeyEventReceiver,
				new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	public void unregisterHomeKeyEventReceiver() {
		if (mHomeKeyEventReceiver == null) {
			return;
		}
		mContext.unregisterReceiver(mHomeKeyEventReceiver);
	}
	private void notifyAllListener(){
		// With no listeners nothing is copied or called.
		if(mListeners != null && mListeners.size() != 0){
			// Iterate over a copy so listeners may unregister while being notified
			Set<HomeKeyEventListener> tempListeners = new HashSet<HomeKeyEventListener>();
			tempListeners.addAll(mListeners);
			for(HomeKeyEventListener l :tempListeners){
				l.triggerHomeKey();
			}
		}
	}
	
	public interface HomeKeyEventListener{
		public void triggerHomeKey();
	}
	
	public void addHomeLeyListener(HomeKeyEventListener l ){
		if(l == null){
			return;
		}
		// The set keeps one entry per listener, so adding it twice still gives one call per press.
		mListeners.add(l);
	}
	
	public void removeHomeLeyListener(HomeKeyEventListener l ){
		if(l == null){
			return;
		}
		// Removing a listener that was never added changes nothing.
		mListeners.remove(l);
	}
}
