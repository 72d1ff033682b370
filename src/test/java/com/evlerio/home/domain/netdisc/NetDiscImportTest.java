package com.evlerio.home.domain.netdisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.evlerio.baidu.Baidu;
import com.evlerio.baidu.BaiduDialog;
import com.evlerio.baidu.BaiduDialogError;
import com.evlerio.baidu.BaiduException;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.reader.services.DkClientFactory;
import com.evlerio.reader.services.NetDiscBookInfo;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/** R20: net disc sign-in, browsing and the download of a chosen book onto the reader's shelf (web API stand-in). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetDiscImportTest {

    /** A plain home-process screen the net disc's loading dialog can show over. */
    public static class Host extends ManagedActivity {
    }

    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 10 && ref.get() == null; i++) {
            AppHarness.settle();
        }
        return ref.get();
    }

    private static BaiduFile list(BaiduService service, String path) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        service.queryFileList(path, new BaiduService.FetchBaiduFileHandler() {
            @Override
            public void onFetchBaiduFileOk(BaiduFile file) {
                result.set(file);
            }

            @Override
            public void onFetchBaiduFileError(int errorCode) {
                result.set(errorCode);
            }
        });
        Object value = await(result);
        assertTrue(String.valueOf(value), value instanceof BaiduFile);
        return (BaiduFile) value;
    }

    @Test
    public void signInBrowseAndDownloadToShelf() throws Exception {
        AppHarness.setProcessName(AppHarness.PACKAGE);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("web_access_confirmed", true).commit();
        AppHarness.pointAtWebApi();
        com.evlerio.home.DkHomeApp.get().setWebAccessConfirmed(true);
        AppHarness.settle();
        for (int i = 0; i < 10 && DkClientFactory.get() == null; i++) {
            AppHarness.settle();
        }
        AppHarness.startReaderProcessBesideHome();
        AppHarness.registerReaderAgentService();
        Host host = Robolectric.buildActivity(Host.class).setup().get();

        AtomicReference<Object> signIn = new AtomicReference<>();
        new Baidu("YOUR_BAIDU_API_KEY", host).authorize(host, new String[]{"basic", "netdisk"}, true, false,
                new BaiduDialog.BaiduDialogListener() {
                    @Override
                    public void onComplete(Bundle values) {
                        signIn.set(values.getString("access_token"));
                    }

                    @Override
                    public void onBaiduException(BaiduException e) {
                        signIn.set(e);
                    }

                    @Override
                    public void onError(BaiduDialogError e) {
                        signIn.set(e);
                    }

                    @Override
                    public void onCancel() {
                        signIn.set("cancelled");
                    }
                });
        Object token = await(signIn);
        assertTrue(String.valueOf(token), token instanceof String && !((String) token).isEmpty());

        BaiduService service = new BaiduService();
        service.setToken((String) token);
        BaiduFile root = list(service, null);
        assertFalse(root.mFiles.isEmpty());
        BaiduFile folder = root.mFiles.get(0);
        assertEquals(1, folder.mIsDir);
        BaiduFile books = list(service, folder.mPath);
        BaiduFile chosen = books.mFiles.get(0);
        assertEquals(0, chosen.mIsDir);

        HashMap<String, BaiduFile> selection = new HashMap<>();
        selection.put(chosen.mFsId, chosen);
        AtomicReference<HashMap<String, BaiduFile>> links = new AtomicReference<>();
        service.queryFileDownloadLink(selection, new BaiduService.FetchFileDonwloadLinkHandler() {
            @Override
            public void onFetchBaiduFileOk(HashMap<String, BaiduFile> dlink) {
                links.set(dlink);
            }

            @Override
            public void onFetchBaiduFileError(String error) {
                throw new AssertionError(error);
            }
        });
        BaiduFile linked = await(links).get(chosen.mFsId);
        assertNotNull(linked.mDlink);

        // As the net disc page hands the chosen files to the reader's shelf.
        NetDiscBookInfo info = new NetDiscBookInfo();
        info.mFileName = linked.mFileName;
        info.mDlink = linked.mDlink;
        info.mSize = linked.mSize;
        info.mPath = new File(new File(Environment.getExternalStorageDirectory(), "Evlerio/NetDisc/"), linked.mPath).getAbsolutePath();
        info.mId = linked.mFsId;
        AtomicReference<Boolean> added = new AtomicReference<>();
        DkClientFactory.get().getShelfClient().addAndDownloadBookInfo(Collections.singletonList(info), added::set);
        assertEquals(Boolean.TRUE, await(added));

        File downloaded = new File(new File(Environment.getExternalStorageDirectory(), "Evlerio/NetDisc"), linked.mFileName);
        for (int i = 0; i < 10 && !(downloaded.exists() && downloaded.length() == linked.mSize); i++) {
            AppHarness.settle();
        }
        assertTrue(downloaded.getPath(), downloaded.exists());
        assertEquals(linked.mSize, downloaded.length());
    }
}
