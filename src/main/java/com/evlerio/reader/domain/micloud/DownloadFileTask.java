/*
 * Downloads one cloud file to a local path for a work item in two phases. requestDownloadFile asks
 * MiCloudFileSystemService for download data and stores it on the item. kssDownload then hands
 * that data to KssMaster, writes a temp file and renames it to the final path. execute resets the
 * retry counters and runs doExecution, which repeats doCurrentStep up to ten times and picks the
 * phase by whether the item already holds download data. The work item carries the shared state
 * (download data, downloaded length, kss-downloaded flag), and saveWork persists it after each
 * phase; a cancel deletes both the temp and the final file.
 */
package com.evlerio.reader.domain.micloud;

import android.content.Context;
import android.util.Log;

import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.http.IKscTransferListener;
import cn.sybedor.android.kss.DownloadRequestResult;
import cn.sybedor.android.kss.IKssDownloadRequestResult;
import cn.sybedor.android.kss.IKssRequestor;
import cn.sybedor.android.kss.IKssUploadRequestResult;
import cn.sybedor.android.kss.KssMaster;
import cn.sybedor.android.kss.upload.KssUploadInfo;
import cn.sybedor.android.kss.upload.UploadFileInfo;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.common.async.work.AsyncWorkItem;
import com.evlerio.reader.common.async.work.AsyncWorkItem.WorkExecutionResult;
import com.evlerio.reader.common.async.work.AsyncWorkLog;
import com.evlerio.reader.common.async.work.IAsyncWorkPersistent;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.XiaomiWebServiceResult;
import com.evlerio.reader.domain.micloud.webservice.MiCloudFileSystemService;
import com.norlatix.common.account.ExtendedAuthToken;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on a DownloadFileTaskItem. The four retry counters below are fields, so the recursive
 * retries in requestDownloadFile and kssDownload and the repeated passes of doExecution all share
 * one budget per execute call.
 */
public class DownloadFileTask extends MiCloudFileSystemTask<DownloadFileTaskItem> {

    // 发生KssReRequest错误时候重新请求downloadFile调用接口的时候的最大次数，相当于每次任务最多请求4次
    private static final int MAX_KSS_RE_REQUEST_RETRY_TIMES = 3;
    // 出现下载请求超时错误时的最大的重试次数
    private static final int MAX_REQUEST_DOWNLOAD_TIMEOUT_RETRY_TIMES = 3;

    /**
     * Cap on retries after error -30003 in kssDownload. With waits of 20, 40 and 60 seconds
     * between them, this allows at most four download attempts per budget.
     */
    private static final int MAX_KSS_TIMEOUT_RETRY_TIMES = 3;

    /**
     * The rename loop runs while the counter is at most this value, which allows up to four
     * renameTo attempts.
     */
    private static final int MAX_RENAME_FILE_RETRY_TIMES = 3;

    /**
     * Bound on passes through doExecution's loop. A request step and a download step each use one
     * pass, and so does every -30004 re-request.
     */
    private static final int MAX_TOTAL_RETRY_STEPS = 10;

    /**
     * Feeds download progress into the work item. setReceivePos replaces the running position and
     * received adds a delta; both then refresh progress. The send callbacks are ignored because
     * upload is unsupported here.
     */
    private class KscDownloadTransferListener implements IKscTransferListener {
        /**
         * Starts at 0 for each listener, and kssDownload creates a new listener on every call,
         * including each recursive retry.
         */
        private long mReceivePos = 0;

        @Override
        public void setSendPos(long pos) {
            // do nothing.
        }

        @Override
        public void setSendTotal(long total) {
            // do nothing.
        }

        @Override
        public void setReceiveTotal(long total) {
            // do nothing.
        }

        @Override
        public void setReceivePos(long pos) {
            mReceivePos = pos;
            // The absolute position passes 0 as the second argument, whereas received passes the
            // byte count of the chunk.
            getWorkItem().updateDownloadedLength(mReceivePos, 0);
            updateProgress();
        }

        @Override
        public void sended(long length) {
            // do nothing.
        }

        @Override
        public void received(long length) {
            mReceivePos += length;
            getWorkItem().updateDownloadedLength(mReceivePos, length);
            updateProgress();
        }
    }

    /**
     * Gives KssMaster an identity built from the account id, namespace and cloud file id, e.g.
     * "DownloadFileTask_a_ns_f" for account a, namespace ns and file f.
     */
    private class KssDownloadRemote implements KssMaster.IRemote {
        @Override
        public String getIdentity() {
            return "DownloadFileTask_" + getWorkItem().getMiAccountId() + "_" + getWorkItem().getNamespace() + "_" + getWorkItem().getCloudFileId();
        }
    }

    /**
     * Answers the download request from data the item already holds instead of making a new
     * service call. Both upload methods throw UnsupportedOperationException.
     */
    private class KssDownloadRequestor implements IKssRequestor<KssDownloadRemote> {
        @Override
        public IKssUploadRequestResult requestUpload(File file, KssDownloadRemote remote, UploadFileInfo info) throws KscException, InterruptedException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void commitUpload(File file, KssDownloadRemote remote, KssUploadInfo info) throws KscException, InterruptedException {
            throw new UnsupportedOperationException();
        }

        @Override
        public IKssDownloadRequestResult requestDownload(KssDownloadRemote remote) throws KscException, InterruptedException {
            // This JSON came from requestDownloadFile; doCurrentStep only reaches kssDownload when
            // the item's download data is non-null.
            JSONObject fileDownloadDataJo = getWorkItem().getFileDownloadData().getKssFileDownloadData().getData();
            try {
                // Adds a "stat" field set to "OK" before the JSON goes to
                // DownloadRequestResult.create; a JSONException here is ignored.
                fileDownloadDataJo.put("stat", "OK");
            } catch (JSONException e) {
            }
            return DownloadRequestResult.create(fileDownloadDataJo.toString());
        }
    }

    public DownloadFileTask(Context context, DownloadFileTaskItem workItem, IAsyncWorkPersistent<DownloadFileTaskItem> persistent) {
        super(context, workItem, persistent);
    }

    /**
     * Returns 3 when NetworkMonitor reports no connection and 6 otherwise.
     */
    @Override
    protected int processRetriableFailAfterMaxRetryTimes(AsyncWorkItem.WorkExecutionResult executionResult) {
        if (!NetworkMonitor.get().isNetworkConnected()) {
            return 3;
        }
        return 6;
    }

    private int mKssReRequestRetryTimes;
    private int mRequestDownloadTimeoutRetryTimes;
    private int mKssTimeoutRetryTimes;
    private int mRenameFileRetryTimes;

    @Override
    protected AsyncWorkItem.WorkExecutionResult execute(ExtendedAuthToken authToken) {
        // Each run starts with full retry budgets; reinitializeDownload later resets every counter
        // except mKssReRequestRetryTimes.
        mKssReRequestRetryTimes = 0;
        mRequestDownloadTimeoutRetryTimes = 0;
        mKssTimeoutRetryTimes = 0;
        mRenameFileRetryTimes = 0;
        long startingTime = System.currentTimeMillis();
        // Per-run downloading data is cleared both before and after doExecution.
        getWorkItem().resetThisTimeDownloadingData();
        WorkExecutionResult result = doExecution(authToken);
        getWorkItem().resetThisTimeDownloadingData();
        // A cancel seen after the run removes both the temp and the final file, whatever result
        // doExecution returned.
        if (getWorkItem().isCanceled()) {
            cleanDownloadFile();
        }
        return result;
    }

    /**
     * Sends the download back to the request phase. Clearing the download data makes the next
     * doCurrentStep call requestDownloadFile, and the downloaded length and both files are
     * dropped. mKssReRequestRetryTimes is not reset, so the -30004 cap in kssDownload counts
     * across re-requests.
     */
    private void reinitializeDownload() {
        mRequestDownloadTimeoutRetryTimes = 0;
        getWorkItem().updateFileDownloadData(null);
        getWorkItem().updateDownloadedLength(0, 0);
        mKssTimeoutRetryTimes = 0;
        mRenameFileRetryTimes = 0;
        cleanDownloadFile();
    }

    /**
     * Each pass checks executability, then whether the job is done (final file present or
     * kss-downloaded flag set), then runs one step; the first non-ok step result is returned
     * unchanged. Example: pass 1 requests data, pass 2 downloads and renames, and pass 3 sees the
     * final file and returns ok. Ten passes without finishing give -30001.
     */
    private AsyncWorkItem.WorkExecutionResult doExecution(ExtendedAuthToken authToken) {
        int retryTimes = 0;
        // If this file already exists before any step, the first pass returns ok without
        // downloading.
        File localFile = new File(getWorkItem().getLocalFilePath());
        while (retryTimes < MAX_TOTAL_RETRY_STEPS) {
            Debugger.get().printLine(LogLevel.INFO, "micloud-task", "execute download file for the " + retryTimes + " time(s)");
            retryTimes += 1;
            if (getWorkItem().isExecutable()) {
                // do nothing.
            } else {
                return AsyncWorkItem.WorkExecutionResult.createForUserCancel(-2, true, true);
            }
            // Calling updateProgress before returning lets a kss-downloaded item report a full
            // bar.
            if (localFile.exists() || getWorkItem().isKssDownloaded()) {
                updateProgress();
                return WorkExecutionResult.createForOk(0, true, true);
            }
            WorkExecutionResult executionResult = doCurrentStep(authToken);
            if (!executionResult.isOk()) {
                return executionResult;
            }
        }
        return WorkExecutionResult.createForFail(-30001, true, false);
    }

    /**
     * Picks the phase from state: with no download data it requests that data, otherwise it
     * downloads with it.
     */
    private AsyncWorkItem.WorkExecutionResult doCurrentStep(ExtendedAuthToken token) {
        updateProgress();
        if (getWorkItem().getFileDownloadData() == null) {
            return requestDownloadFile(token);
        } else {
            return kssDownload(token);
        }
    }

    /**
     * Asks the service for download data for the cloud file, passing the current timeout retry
     * count, and stores the result on the item. Error 50010 retries by recursion after the
     * server's delay. RuntimeException is logged and rethrown, while account and network
     * exceptions are mapped to fixed or derived fail codes.
     */
    private AsyncWorkItem.WorkExecutionResult requestDownloadFile(ExtendedAuthToken authToken) {
        try {
            Debugger.get().printLine(LogLevel.INFO, "micloud-task", "request download file info");
            MiCloudFileSystemService cloudFileSystemService = new MiCloudFileSystemService(
                    getWorkItem().getMiAccountId(), authToken, getWorkItem().getNamespace());
            XiaomiWebServiceResult result = cloudFileSystemService.requestDownloadFile(getWorkItem().getCloudFileId(),
                    mRequestDownloadTimeoutRetryTimes);
            // Cast before the isOk check because both the ok path and the 50010 branch read it.
            MiCloudFileSystemService.FileDownloadRequestResult value = (MiCloudFileSystemService.FileDownloadRequestResult) result.mValue;
            if (result.isOk()) {
                // do nothing.
            } else if (result.mCode == 10017) {
                // Codes 10017 and 50202 fail with both flags false, unlike the catch-all branch
                // below, which passes true, true.
                return WorkExecutionResult.createForFail(10017,
                        result.mDescription, false, false);
            } else if (result.mCode == 50010) {
                // Retries only when the server supplied mRetry and fewer than three retries have
                // been used. Counts 0, 1 and 2 retry, so at most four requests are made; at a
                // count of 3 the call fails with 50010.
                if (value.mRetry == null
                        || mRequestDownloadTimeoutRetryTimes >= MAX_REQUEST_DOWNLOAD_TIMEOUT_RETRY_TIMES) {
                    // 重试3次都失败了，直接返回失败即可
                    return WorkExecutionResult.createForFail(
                            50010, true, true);
                } else {
                    // 只有错误是超时的错误的时候才给重试
                    ++mRequestDownloadTimeoutRetryTimes;
                }
                // 中途还有可能任务被取消，则直接返回取消即可
                if (!getWorkItem().isExecutable()) {
                    return WorkExecutionResult.createForUserCancel(-2, true, true);
                }
                try {
                    // Waits the server-suggested delay. An interrupt ends the wait early, and the
                    // check below decides whether to go on.
                    Thread.sleep(value.mRetry.getDelayedSecondsForRetry() * 1000L);
                } catch (InterruptedException e) {
                }
                // 中途返回的时候有可能任务被取消，则直接返回取消即可
                if (!getWorkItem().isExecutable()) {
                    return WorkExecutionResult.createForUserCancel(-2, true, true);
                }
                // 发生错误之后，重新请求
                return requestDownloadFile(authToken);
            } else if (result.mCode == 50202) {
                return WorkExecutionResult.createForFail(50202,
                        result.mDescription, false, false);
            } else {
                return WorkExecutionResult.createForFail(result.mCode, result.mDescription, true, true);
            }

            // Reached only on isOk. Storing the data is what sends the next doCurrentStep to
            // kssDownload, and saveWork persists it.
            getWorkItem().updateFileDownloadData(value.mDownload);
            updateProgress();
            saveWork();

            return WorkExecutionResult.createForOk(0, true, true);
        } catch (RuntimeException e) {
            Log.e("micloud", "", e);
            throw e;
        } catch (CipherException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult.createForFail(-10008, false, false);
        } catch (AccessDeniedException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult.createForFail(-40001,
                    true, false);
        } catch (AuthenticationFailureException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult.createForFail(
                    -40003, true, false);
        } catch (InvalidResponseException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult.createForFail(-40002,
                    true, true);
        } catch (Exception e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult.createForFail(MiCloudErrorCode.fromExceptionOfNetworkOperation(e),
                    true, true);
        }
    }

    /**
     * Downloads through KssMaster into the temp file, checks its length against the cloud size,
     * then renames it to the final path and marks the item kss-downloaded. KscException codes
     * decide between failing, waiting and recursing (-30003), or resetting to the request phase
     * (-30004). Every fail result here carries false as its third argument while a mobile
     * connection is active.
     */
    private AsyncWorkItem.WorkExecutionResult kssDownload(ExtendedAuthToken authToken) {
        try {
            Debugger.get().printLine(LogLevel.INFO, "micloud-task", "kss download file");
            File kssDownloadTempFile;
            getWorkItem().startDownloadFromKss();
            kssDownloadTempFile = new File(getWorkItem().getLocalDownloadTempFilePath());
            // Creates the temp file and its parent directories when missing; an existing temp file
            // is left in place.
            if (!kssDownloadTempFile.exists()) {
                kssDownloadTempFile.getParentFile().mkdirs();
                kssDownloadTempFile.createNewFile();
            }
            KssMaster<KssDownloadRemote> kssMaster = new KssMaster<KssDownloadRemote>(
                    getApplicationContext(), new KssDownloadRequestor(), null);
            KssDownloadRemote cssRemote = new KssDownloadRemote();
            kssMaster.download(cssRemote, kssDownloadTempFile,
                    new KscDownloadTransferListener(), true);
            updateProgress();
            saveWork();
            // 再一次校验一下文件大小
            if (kssDownloadTempFile.length() != getWorkItem().getCloudFileInfo().getSize()) {
                if (kssDownloadTempFile.length() > getWorkItem().getCloudFileInfo().getSize()) {
                    kssDownloadTempFile.delete();
                }
                return WorkExecutionResult.createForFail(
                        -30001, true,
                        !isUsingFlowChargingNetwork());
            }
            // 成功的时候需要重命名
            int errCode = -1;
            File localFile = new File(getWorkItem().getLocalFilePath());
            // The counter is a field that is reset on each execute. Trace: failures raise it to 1,
            // 2, 3 and 4 with waits of 20, 40, 60 and 80 seconds, and after the fourth failed
            // rename the loop ends with -10003.
            while (mRenameFileRetryTimes <= MAX_RENAME_FILE_RETRY_TIMES) {
                if (kssDownloadTempFile.renameTo(localFile)) {
                    getWorkItem().markKssDownloaded();
                    updateProgress();
                    saveWork();
                    errCode = 0;
                    break;
                }
                // 失败了一定要重试一下
                if (localFile.exists()) {
                    // 重命名失败了，但是目标文件已经存在，这种情况下直接也认为
                    // 下载到kss成功了
                    getWorkItem().markKssDownloaded();
                    updateProgress();
                    saveWork();
                    errCode = 0;
                    break;
                } else {
                    errCode = -10003;
                    //用户操作停止的要退出循环
                    ++mRenameFileRetryTimes;
                    if (getWorkItem().isExecutable()) {
                        // do nothing.
                    } else {
                        return WorkExecutionResult.createForUserCancel(-2,
                                true, true);
                    }
                }
                try {
                    Thread.sleep(mRenameFileRetryTimes * 20 * 1000);
                } catch (InterruptedException e) {
                }
                if (!getWorkItem().isExecutable()) {
                    return WorkExecutionResult.createForUserCancel(-2,
                            true, true);
                }
            }
            if (errCode == -10004) {
                return WorkExecutionResult.createForFail(errCode, false, false);
            }
            // Rename retries are exhausted, so the step fails with the last errCode.
            if (errCode != 0) {
                return WorkExecutionResult.createForFail(errCode, true, !isUsingFlowChargingNetwork());
            }
            return WorkExecutionResult.createForOk(0, true, true);
        } catch (InterruptedException e) {
            AsyncWorkLog.e("micloud", "", e);
            return WorkExecutionResult.createForUserCancel(
                    -2, true, false);
        } catch (KscException e) {
            AsyncWorkLog.e("micloud", "", e);
            // Maps the exception to a code using the application context; the branches below act
            // on that code.
            int errorCode = MiCloudErrorCode.fromKscExceptionOfDownload(getApplicationContext(), e);
            if (errorCode == -30010) {
                return WorkExecutionResult.createForFail(errorCode, true, !isUsingFlowChargingNetwork());
            } else if (errorCode == -30003) {
                //kss服务器连接不上，每次等待时间递增20s后重试，最多重试3次
                if (isUsingFlowChargingNetwork() || mKssTimeoutRetryTimes >= MAX_KSS_TIMEOUT_RETRY_TIMES) {
                    return WorkExecutionResult.createForFail(errorCode, true,
                            !isUsingFlowChargingNetwork());
                }
                ++mKssTimeoutRetryTimes;
                if (getWorkItem().isExecutable()) {
                    // do nothing.
                } else {
                    return WorkExecutionResult.createForUserCancel(-2,
                            true, true);
                }
                try {
                    // Waits 20 seconds times the new count (20, 40, 60 s), then re-checks
                    // executability and the network type, since either may change during the wait.
                    Thread.sleep(mKssTimeoutRetryTimes * 20 * 1000);
                } catch (InterruptedException e1) {
                }
                if (getWorkItem().isExecutable()) {
                    // do nothing.
                } else {
                    return WorkExecutionResult.createForUserCancel(-2,
                            true, true);
                }
                if (isUsingFlowChargingNetwork()) {
                    return WorkExecutionResult.createForFail(errorCode, true, false);
                } else {
                    // The recursion repeats the whole download, temp-file creation and size check
                    // included, with the raised counter.
                    return kssDownload(authToken);
                }
            } else if (errorCode == -30004) {
                // Drops the download data and files so a later pass asks for fresh data; progress
                // and state are saved before deciding whether to retry.
                reinitializeDownload();
                updateProgress();
                saveWork();
                if (isUsingFlowChargingNetwork() || mKssReRequestRetryTimes >= MAX_KSS_RE_REQUEST_RETRY_TIMES) {
                    return WorkExecutionResult.createForFail(-30004,
                            true, !isUsingFlowChargingNetwork());
                }
                ++mKssReRequestRetryTimes;
                // An ok result here is not success. doExecution loops again and, with no download
                // data, requests it anew, using another of its ten passes.
                return WorkExecutionResult.createForOk(0, true, true);
            } else if (errorCode == -30011) {
                return WorkExecutionResult.createForFail(errorCode, false, false);
            } else if (errorCode == -30007) {
                return WorkExecutionResult.createForFail(errorCode, true, false);
            } else if (errorCode == -30008) {
                return WorkExecutionResult.createForFail(errorCode, false, false);
            } else {
                // Unmapped codes fail with -30001, unless the item is no longer executable, in
                // which case a cancel is reported.
                if (getWorkItem().isExecutable()) {
                    return WorkExecutionResult.createForFail(-30001, true,
                            !isUsingFlowChargingNetwork());
                } else {
                    return WorkExecutionResult.createForUserCancel(
                            -2, true, true);
                }
            }
        } catch (Exception e) {
            AsyncWorkLog.e("micloud", "", e);
            return WorkExecutionResult.createForFail(-30001, true,
                    !isUsingFlowChargingNetwork());
        }
    }

    /**
     * Sets the interrupt flag of the calling thread before the base pause logic. The sleeps in
     * this class swallow the resulting InterruptedException and then check isExecutable.
     */
    @Override
    protected void onPaused() {
        Thread.currentThread().interrupt();
        super.onPaused();
    }

    @Override
    protected void onCanceled() {
        // Interrupts like onPaused, then deletes the temp and final files before the base cancel
        // logic runs.
        Thread.currentThread().interrupt();
        cleanDownloadFile();
        super.onCanceled();
    }

    /**
     * Deletes the temp file and the final file. A missing file only makes File.delete return
     * false, and any exception is ignored.
     */
    private void cleanDownloadFile() {
        try {
            new File(getWorkItem().getLocalDownloadTempFilePath()).delete();
            new File(getWorkItem().getLocalFilePath()).delete();
        } catch (Exception e) {
            // ignored
        }
    }

    private void updateProgress() {
        updateProgress(getProgressNumerator(), getProgressDenominator());
    }

    /**
     * Returns the full size when kss-downloaded, and 0 without cloud file info or download data.
     * Otherwise it returns the downloaded length clamped to the file size. Example: with a size of
     * 1000, a downloaded length of 1200 gives 1000 and one of 300 gives 300.
     */
    private long getProgressNumerator() {
        if (getWorkItem().isKssDownloaded()) {
            return getProgressDenominator();
        }
        if (getWorkItem().getCloudFileInfo() == null) {
            return 0;
        }
        // 进度条的分子只会在0到文件大小之间，即便是临时文件超过了文件大小，也不应该显示
        long totalLength = getWorkItem().getCloudFileInfo().getSize();
        long thisTimeDownloadingData = getWorkItem().getDownloadedLength();
        if (getWorkItem().getFileDownloadData() == null) {
            return 0;
        }
        return thisTimeDownloadingData < totalLength ? thisTimeDownloadingData : totalLength;
    }

    /**
     * Returns the file size from the cloud info, or 0 when that info is absent.
     */
    private long getProgressDenominator() {
        if (getWorkItem().getCloudFileInfo() == null) {
            return 0;
        }
        return getWorkItem().getCloudFileInfo().getSize();
    }

    /**
     * A mobile connection counts as charged: it stops the kssDownload retries and turns the third
     * argument of fail results to false.
     */
    private boolean isUsingFlowChargingNetwork() {
        return NetworkMonitor.get().isMobileConnected();
    }
}
