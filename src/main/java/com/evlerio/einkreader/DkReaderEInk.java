/*
 * Adapts the shared reader application for e-ink devices by overriding DkReader hooks. Extra
 * document formats are registered when the class loads, before any instance exists. onCreate
 * changes global UiUtils settings at once and defers preference changes until runWhenAppReady
 * fires. uiScaleRate derives a UI scale from the screen width against a 1080-pixel, 320-dpi
 * reference. The remaining overrides return fixed flags, identifiers and delegations that the base
 * reader reads.
 */
package com.evlerio.einkreader;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.DkReader;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.account.oauth.weixin.WeixinFactory;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.ui.personal.account.AccountStateBroadcast;
import com.evlerio.home.utils.DpiUtils;

public class DkReaderEInk extends DkReader {

    /**
     * Reference screen width in pixels; a screen whose width (the short side on tablets) converts
     * to this many pixels keeps the reference density.
     */
    private static final int STANDARD_WIDTH_PIX = 1080;
    private static final int STANDARD_DPI = 320;

    private AccountStateBroadcast mAccountStateBroadcast;

    static {
        // Runs once at class load, so these formats are known to BookFormat before onCreate or any
        // reader code runs.
        BookFormat.setOtherFormats("DOC", "DOCX", "PPT", "PPTX", "XLS", "XLSX", "WPS", "CSV", "ET", "DPS", "HTML", "MHT");
    }

    @Override
    public boolean forMoan() {
        // True when the device model string contains "103" anywhere, not only as an exact match.
        return Build.MODEL.contains("103");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helper is built right after super.onCreate so it receives the application
        // as a fully created context.
        this.mAccountStateBroadcast = new AccountStateBroadcast(this);

        UiUtils.setDurationScale(0.f);
        UiUtils.setScaledOverScrollLength(0);

        // Bookshelf and ReaderEnv are touched only once the app reports ready; commitPrefs must
        // follow setPrefBoolean or the flag may not be persisted.
        runWhenAppReady(new Runnable() {
            @Override
            public void run() {
                Bookshelf.get().setAutoUploadBooksOnWifi(false);
                ReaderEnv.get().setPrefBoolean(BaseEnv.PrivatePref.READING, "reading_prompt_font", true);
                ReaderEnv.get().commitPrefs();
            }
        });
    }

    @Override
    public float uiScaleRate() {
        // Works on a copy of the configuration, so nothing here changes the live resources.
        Configuration conf = new Configuration(getResources().getConfiguration());
        float newPixW;
        if (DpiUtils.isTablet(getBaseContext())) {
            // Tablets use the shorter side so the scale does not change with rotation; phones use
            // the current width.
            newPixW = UiUtils.dip2px(getBaseContext(), Math.min(conf.screenWidthDp, conf.screenHeightDp)) * 1f / STANDARD_WIDTH_PIX;
        } else {
            newPixW = UiUtils.dip2px(getBaseContext(), conf.screenWidthDp) * 1f / STANDARD_WIDTH_PIX;
        }
        float newDpi = newPixW * STANDARD_DPI;
        // Example: if dip2px gives 1080 px, newPixW is 1.0 and newDpi is 320, so at densityDpi 480
        // the rate is 320/480 ≈ 0.667.
        return 1.f * Math.round(newDpi) / conf.densityDpi;
    }

    @Override
    public ManagedContextBase webContext(ManagedContextBase context) {
        // Below API 17 the given context is returned unchanged; from API 17 on it is rebuilt from
        // noDensityScaleContext and wrapped again as a ManagedContext.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return context;
        } else {
            return ManagedContext.of(noDensityScaleContext((Context) context));
        }
    }

    @Override
    public boolean supportWxPay() {
        // A new factory and client are built on every call, using the PrivacyManager instance.
        return new WeixinFactory().build(PrivacyManager.get()).isWeiXinPaySupported(this);
    }

    @Override
    public boolean isWebAccessEnabled() {
        return super.isWebAccessEnabled();
    }

    @Override
    public boolean isWebAccessConfirmed() {
        return super.isWebAccessConfirmed();
    }

    @Override
    public String[] getFontAssets() {
        String[] assets;
        try {
            // Lists the root of the app assets; any Throwable yields an empty array, so this
            // failure path never reaches the caller as an exception.
            assets = getAssets().list("");
        } catch (Throwable ex) {
            assets = new String[]{};
        }
        return assets;
    }

    @Override
    public boolean forEInk() {
        return true;
    }

    @Override
    public String getDeviceIdPrefix() {
        return "D107";
    }

    @Override
    public String getMiAppId() {
        return "MI_APP_ID_PLACEHOLDER";
    }

    @Override
    public String getMiAppKey() {
        return "MI_APP_KEY_PLACEHOLDER";
    }

    @Override
    public String getWxAppKey() {
        return "WX_APP_KEY_PLACEHOLDER";
    }

    @Override
    public int supportAdSdkVersion() {
        return 2017021600;
    }

    @Override
    public boolean supportPush() {
        return false;
    }
}
