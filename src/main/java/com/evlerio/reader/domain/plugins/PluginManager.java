/*
 * Base class for a named plugin's installer. Subclasses report the state and do the installing.
 * This class keeps the listener list and sends each install event to every registered listener in
 * the order they were added.
 */
package com.evlerio.reader.domain.plugins;

import android.content.Context;

import com.evlerio.reader.DkApp;

import java.util.LinkedList;

public abstract class PluginManager {
    protected DkApp mApp;
    protected String mPluginName;
    /**
     * Starts as DISABLE, and nothing in this class changes it afterwards.
     */
    protected PluginState mPluginState = PluginState.DISABLE;

    /**
     * A plain LinkedList with no locking. A listener added twice receives each event twice, and
     * remove drops only its first occurrence. Adding or removing a listener from inside a notify
     * loop makes the iteration throw ConcurrentModificationException.
     */
    protected LinkedList<PluginInstallListener> mListenerList = new LinkedList<>();

    public enum PluginState {
        INSTALLED, INSTALLING, INSTALL_FAILED, DISABLE
    }

    protected PluginManager(DkApp app, String pluginName) {
        this.mApp = app;
        this.mPluginName = pluginName;
    }

    public void addInstallListener(PluginInstallListener listener) {
        mListenerList.add(listener);
    }

    public void removeInstallListener(PluginInstallListener listener) {
        mListenerList.remove(listener);
    }

    public void notifyListenersStartInstall() {
        for (PluginInstallListener listener : mListenerList) {
            listener.onStartInstall();
        }
    }

    public void notifyListenersInstalling(float progress) {
        for (PluginInstallListener listener : mListenerList) {
            listener.onInstalling(progress);
        }
    }

    public void notifyListenersInstalled() {
        for (PluginInstallListener listener : mListenerList) {
            listener.onInstalled();
        }
    }

    public void notifyListenersInstallFailed() {
        for (PluginInstallListener listener : mListenerList) {
            listener.onInstallFailed();
        }
    }

    public void notifyListenersInstallCancel() {
        for (PluginInstallListener listener : mListenerList) {
            listener.onInstallCanceled();
        }
    }
    
    public abstract PluginState getPluginState();

    public abstract void installPlugin(Context context);



}
