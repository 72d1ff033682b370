/*
 * Fiction store page controller. loadHome loads the fiction home URL into the inherited web
 * controller and logs a cold-start stage, while getStoreType maps the user's saved gender to a
 * store type.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.account.prefs.PersonalPrefsInterface;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.store.DkServerUriConfig;

public class FictionStoreControllerCore extends StoreControllerCore {
    public FictionStoreControllerCore(ManagedContextBase context, StorePageScrollListener listener) {
        super(context, listener);
    }

    protected void loadHome() {
        this.mWebController.loadUrl(DkServerUriConfig.get().getFictionStoreHomeUrl());
        DkReporter.get().logColdStartStage("serial_store", 3);
    }

    /**
     * Male gives 3, female gives 4, and any other gender value gives 2; the male value matches
     * MaleFictionStoreControllerCore.
     */
    protected int getStoreType() {
        return PersonalPrefs.get().getUserGender() == PersonalPrefsInterface.UserGender.MALE.ordinal() ? 3 : PersonalPrefs.get().getUserGender() == PersonalPrefsInterface.UserGender.FEMALE.ordinal() ? 4 : 2;
    }
}
