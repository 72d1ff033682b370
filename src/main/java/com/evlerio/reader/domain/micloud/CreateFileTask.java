/*
 * Uploads one local file into a cloud file system namespace as a resumable state machine whose
 * progress lives on the work item. execute resets the per-run retry counters and hands off to
 * doExecution, which loops over doCurrentStep. A successful step fills in the next missing field
 * of the work item (block infos and SHA-1, cloud parent id, upload data, commit data, cloud file
 * info) and saves it, so a saved item resumes at the first missing stage. When the server or a
 * local file check forces a restart, the reinitializeFrom chain clears one stage and every later
 * one. In-step retries sleep and then recurse, or return ok so the loop reruns; the item's
 * executable flag is rechecked around each sleep. The byte transfer runs through KssMaster, with
 * inner callbacks that feed it the stored upload data, record commit data and report progress.
 */
package com.evlerio.reader.domain.micloud;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.http.IKscTransferListener;
import cn.sybedor.android.kss.IKssDownloadRequestResult;
import cn.sybedor.android.kss.IKssRequestor;
import cn.sybedor.android.kss.IKssUploadRequestResult;
import cn.sybedor.android.kss.KssMaster;
import cn.sybedor.android.kss.UploadRequestResult;
import cn.sybedor.android.kss.upload.KssUploadInfo;
import cn.sybedor.android.kss.upload.UploadFileInfo;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.common.async.work.AsyncWorkItem;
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

public class CreateFileTask extends MiCloudFileSystemTask<CreateFileTaskItem> {
    /**
     * Caps the successful steps in doExecution. i advances only when doCurrentStep returns ok, so
     * recursive in-step retries do not count toward it. Retries that restart a stage do count,
     * because they return ok. Using up all 25 steps without obtaining cloud file info ends the run
     * with -30001.
     */
    private static final int MAX_TOTAL_RETRY_STEPS = 25;

    private static final int MAX_FILE_CHANGE_RETRY_TIMES = 3;
    /**
     * Counts local file changes detected in this run. It is checked before it is incremented, so
     * the first three changes are retried and the fourth fails with -10002.
     */
    private int mFileChangeRetryTimes;

    private static final int MAX_COMMIT_INVALID_UPLOAD_ID_RETRY_TIMES = 3;
    /**
     * Counts commitFile results with code 10017 that sent the item back to file creation; at most
     * 3 such restarts per run.
     */
    private int mInvalidUploadIdRetryTimes;

    private static final int MAX_KSS_RE_REQUEST_RETRY_TIMES = 6;
    /**
     * Counts -30004 KSS results that restarted the item from local file info; at most 6, and only
     * while the network is not mobile.
     */
    private int mKssReRequestRetryTimes;

    private static final int MAX_CREATE_TIMEOUT_RETRY_TIMES = 3;
    /**
     * Counts re-sends of the create request after code 50010 with a retry hint. The count is
     * passed to the service with each request and is reset whenever file creation restarts.
     */
    private int mCreateTimeoutRetryTimes;

    private static final int MAX_CLOUD_PARENT_NOT_FOUND_RETRY_TIMES = 6;
    /**
     * Shared by requestCreateFile and commitFile for code 50202. No reinitializeFrom method resets
     * it, only execute does, so the 6 tries are spread over both stages within one run.
     */
    private int mCloudParentNotFoundRetryTimes;

    private static final int MAX_KSS_TIMEOUT_RETRY_TIMES = 10;
    /**
     * Counts -30003 KSS retries and also drives their back-off of 20 s per try, capped at 60 s.
     */
    private int mKssTimeoutRetryTimes;

    private static final int MAX_COMMIT_TIMEOUT_RETRY_TIMES = 3;
    /**
     * Counts commit re-sends after code 50010 with a retry hint. It is passed to the service with
     * each commit and reset whenever the commit stage is reinitialized.
     */
    private int mCommitTimeoutRetryTimes;

    private static final int MIN_UPDATE_PROGRESS_INTERVAL = 1000;
    /**
     * Time of the last progress report that went out. Reports that are not forced are dropped
     * until more than 1000 ms have passed since this time.
     */
    private long mLastUpdateProgressTime = 0L;

    public CreateFileTask(Context context,
                          CreateFileTaskItem workItem,
                          IAsyncWorkPersistent<CreateFileTaskItem> workItemPersistent) {
        super(context, workItem, workItemPersistent);
    }

    /**
     * Returns 3 when NetworkMonitor reports no connection and 6 otherwise, reading the network
     * state at the moment it is called.
     */
    @Override
    protected int processRetriableFailAfterMaxRetryTimes(AsyncWorkItem.WorkExecutionResult result) {
        if (!NetworkMonitor.get().isNetworkConnected()) {
            return 3;
        } else {
            return 6;
        }
    }

    /**
     * Retry counters last only for one run and start from zero on each call. The stage fields on
     * the work item persist and decide where the run resumes. This run's uploading data is reset
     * both before and after doExecution, so none of it carries into the next run.
     */
    @Override
    protected AsyncWorkItem.WorkExecutionResult execute(ExtendedAuthToken authToken) {
        mFileChangeRetryTimes = 0;
        mInvalidUploadIdRetryTimes = 0;
        mKssReRequestRetryTimes = 0;
        mCreateTimeoutRetryTimes = 0;
        mCloudParentNotFoundRetryTimes = 0;
        mKssTimeoutRetryTimes = 0;
        mCommitTimeoutRetryTimes = 0;

        getWorkItem().resetThisTimeUploadingData();

        long executionBeginTime = System.currentTimeMillis();

        File file = new File(getWorkItem().getLocalFilePath());
        AsyncWorkItem.WorkExecutionResult result = doExecution(authToken, file);

        getWorkItem().resetThisTimeUploadingData();
        return result;
    }

    /**
     * The deepest restart. It zeroes the uploaded length, then clears local file info and every
     * later stage, so the next step hashes the file again.
     */
    private void reinitializeBecauseOfFileChange() {
        getWorkItem().updateUploadedLength(0, 0);
        reinitializeFromInitLocalFileInfo();

    }

    /**
     * Sets time and size to 0 and clears block infos and SHA-1, which makes doCurrentStep pick
     * initLocalFileInfo. With a size of 0, getProgressDenominator then returns 0.
     */
    private void reinitializeFromInitLocalFileInfo() {
        getWorkItem().initLocalFileInfo(0, 0, null, null);
        reinitializeFromQueryParentId();
    }

    /**
     * Clearing the parent id makes the next step run queryParentId again. The cascade also clears
     * upload data, commit data and cloud file info.
     */
    private void reinitializeFromQueryParentId() {
        getWorkItem().updateCloudParentId(null);
        reinitializeFromFileCreation();
    }

    /**
     * Clears upload data so that requestCreateFile runs next, and restarts the create retry count,
     * because a new create request begins a fresh sequence.
     */
    private void reinitializeFromFileCreation() {
        mCreateTimeoutRetryTimes = 0;
        getWorkItem().updateFileUploadData(null);
        reinitializeFromKssUpload();
    }

    /**
     * Clears commit data so that kssUpload runs next, and resets the KSS back-off count.
     */
    private void reinitializeFromKssUpload() {
        mKssTimeoutRetryTimes = 0;
        getWorkItem().updateFileCommitData(null);
        reinitializeFromCommitFile();
    }

    /**
     * The shallowest restart: only the commit result and its retry count are cleared.
     */
    private void reinitializeFromCommitFile() {
        mCommitTimeoutRetryTimes = 0;
        getWorkItem().updateCloudFileInfo(null);
    }

    private AsyncWorkItem.WorkExecutionResult doExecution(ExtendedAuthToken authToken, File file) {
        // i is advanced at the bottom only on ok, so each pass either advances one stage or
        // returns. The file checks below run before every step.
        for (int i = 0; i < MAX_TOTAL_RETRY_STEPS;) {
            Debugger.get().printLine(LogLevel.INFO, "micloud-task", "execute create file for the " + i + " time(s)");

            // Checked first on each pass. Once cloud file info exists, whether from a commit or
            // from the server saying the file was already uploaded, the run ends with ok.
            if (getWorkItem().getCloudFileInfo() != null) {
                return AsyncWorkItem.WorkExecutionResult
                        .createForOk(0, false, false);
            }

            //work item is canceled during processing.
            if (!getWorkItem().isExecutable()) {
                return AsyncWorkItem.WorkExecutionResult
                        .createForUserCancel(-2,
                                true, true);

            }

            // File checks stop once commit data exists. The bytes are then already stored and only
            // the commit remains, so a later change to the local file no longer restarts the
            // upload.
            boolean needCheckingFileChange = true;
            if (getWorkItem().getCloudFileInfo() != null
                    || getWorkItem().getFileCommitData() != null) {
                needCheckingFileChange = false;
            }
            if (needCheckingFileChange) {
                //source file is deleted during processing.
                if (!file.exists()) {
                    // A missing file clears every stage and saves before failing with -10001, so a
                    // later run starts from hashing. No in-run retry is made here.
                    reinitializeBecauseOfFileChange();

                    updateProgress(true);
                    saveWork();

                    return AsyncWorkItem.WorkExecutionResult
                            .createForFail(-10001, true, false);
                }

                // Change detection needs the time and size recorded with the block infos, so it
                // only applies after initLocalFileInfo has succeeded. FileUtils.isFileCorrect
                // compares those recorded values against the file.
                if (getWorkItem().getFileBlockInfos() != null) {
                    //source file has been changed
                    if (!FileUtils.isFileCorrect(file,
                            getWorkItem().getLocalFileLastModifiedTime(),
                            getWorkItem().getLocalFileSize())) {
                        reinitializeBecauseOfFileChange();

                        updateProgress(true);
                        saveWork();

                        // State is cleared and saved before this check, so even the final failure
                        // leaves a clean item. Trace: the first, second and third changes sleep 6,
                        // 12 and 18 s, and the fourth returns -10002.
                        if (mFileChangeRetryTimes >= MAX_FILE_CHANGE_RETRY_TIMES) {
                            return AsyncWorkItem.WorkExecutionResult
                                    .createForFail(-10002,
                                            true, false);
                        }
                        ++mFileChangeRetryTimes;

                        if (!getWorkItem().isExecutable()) {
                            return AsyncWorkItem.WorkExecutionResult
                                    .createForUserCancel(-2,
                                            true, true);
                        }

                        // An interrupt only ends the sleep early. The isExecutable check that
                        // follows decides whether to stop.
                        try {
                            Thread.sleep(mFileChangeRetryTimes
                                    * 6L * 1000L);
                        } catch (InterruptedException e) {

                        }

                        if (!getWorkItem().isExecutable()) {
                            return AsyncWorkItem.WorkExecutionResult
                                    .createForUserCancel(-2,
                                            true, true);
                        }
                    }
                }
            }

            // Any non-ok result ends the whole run with that result. An ok result moves on to the
            // next pass.
            AsyncWorkItem.WorkExecutionResult result = doCurrentStep(authToken, file);
            if (!result.isOk()) {
                return result;
            } else {
                ++i;
            }
        }

        // Reached only after 25 ok steps that never produced cloud file info.
        return AsyncWorkItem.WorkExecutionResult
                .createForFail(-30001, true, false);
    }

    /**
     * Selects the stage from the first missing field, in a fixed order, and forces a progress
     * report before each step. Because every stage saves its field on success, this order is also
     * the resume order for a persisted item.
     */
    private AsyncWorkItem.WorkExecutionResult doCurrentStep(ExtendedAuthToken authToken, File file) {
        updateProgress(true);

        //init local file info
        if (getWorkItem().getFileBlockInfos() == null) {
            return initLocalFileInfo(authToken, file);
        }

        //query parent id
        if (TextUtils.isEmpty(getWorkItem().getCloudParentId())) {
            return queryParentId(authToken, file);
        }

        //request create file
        if (getWorkItem().getFileUploadData() == null) {
            return requestCreateFile(authToken, file);
        }

        //upload file to kss
        if (getWorkItem().getFileCommitData() == null) {
            return kssUpload(authToken, file);
        }

        return commitFile(authToken, file);
    }

    /**
     * Hashes the file and records its last-modified time, length, block infos and SHA-1 in one
     * call, then saves. Success returns ok so that the loop moves on to the parent query.
     */
    private AsyncWorkItem.WorkExecutionResult initLocalFileInfo(ExtendedAuthToken authToken, File file) {
        try {
            Pair<String, KssFileBlockInfos> fileUploadInfo = getFileUploadInfo(file);
            if (fileUploadInfo == null) {
                return AsyncWorkItem.WorkExecutionResult
                        .createForUserCancel(-2,
                                true, true);

            } else {
                getWorkItem().initLocalFileInfo(
                        file.lastModified(),
                        file.length(),
                        fileUploadInfo.second,
                        fileUploadInfo.first);

                updateProgress(true);
                saveWork();

                return AsyncWorkItem.WorkExecutionResult
                        .createForOk(0, true, true);
            }
        } catch (RuntimeException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-39999, false, false);

        } catch (InterruptedException e) {
            AsyncWorkLog.e("micloud", "", e);
            if (!getWorkItem().isExecutable()) {
                return AsyncWorkItem.WorkExecutionResult
                        .createForUserCancel(-2,
                                true, true);

            } else {
                //this should not happen
                return AsyncWorkItem.WorkExecutionResult
                        .createForOk(0, true, true);
            }
        } catch (KscException e) {
            AsyncWorkLog.e("micloud", "", e);
            // The KscException is mapped through MiCloudErrorCode. -30002 and -30008 get both
            // flags false; every other mapped code gets both flags true.
            int code = MiCloudErrorCode.fromKscExceptionOfUpload(getApplicationContext(), file, e);

            if (code == -30002) {
                return AsyncWorkItem.WorkExecutionResult
                        .createForFail(code, false, false);
            } else if (code == -30008) {
                return AsyncWorkItem.WorkExecutionResult
                        .createForFail(code, false, false);
            } else {
                return AsyncWorkItem.WorkExecutionResult
                        .createForFail(code, true, true);
            }
        } catch (Exception e) {
            AsyncWorkLog.e("micloud", "", e);
            // Other checked exceptions, such as the JSONException that getFileUploadInfo can
            // throw, are mapped as local file operation errors.
            int code = MiCloudErrorCode.fromExceptionOfLocalFileOperation(e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(code, true, true);
        }
    }

    /**
     * Builds the pair (SHA-1, block infos) from a single UploadFileInfo.getFileInfo pass over the
     * file; the SHA-1 is the first element.
     */
    private Pair<String, KssFileBlockInfos> getFileUploadInfo(File file)
            throws KscException, InterruptedException, JSONException {
        String sha1 = null;

        UploadFileInfo info = UploadFileInfo.getFileInfo(file);
        sha1 = info.getSha1();
        KssFileBlockInfos blockInfos = new KssFileBlockInfos(info);
        return new Pair<>(sha1, blockInfos);
    }

    /**
     * Looks up the cloud parent path. On code 50202 it creates a directory at that same path and
     * stores the new directory's id instead. Any other failure of either call returns the
     * service's code and description with both flags true.
     */
    private AsyncWorkItem.WorkExecutionResult queryParentId(ExtendedAuthToken authToken, File file) {
        try {
            MiCloudFileSystemService service = new MiCloudFileSystemService(getWorkItem().getMiAccountId(),
                    authToken,
                    getWorkItem().getNamespace());
            XiaomiWebServiceResult<MiCloudFileSystemService.ItemInfoQueryResult> result = service.queryItemInfo(getWorkItem().getCloudFileParentPath());

            MiCloudFileSystemService.ItemInfoQueryResult data = result.mValue;
            if (result.isOk()) {
                getWorkItem().updateCloudParentId(data.mItemInfo.getId());

                updateProgress(true);
                saveWork();

                return AsyncWorkItem.WorkExecutionResult
                        .createForOk(0, true, true);
            } else {
                if (result.mCode == 50202) {

                    XiaomiWebServiceResult<MiCloudFileSystemService.CreateDirectoryResult> result1 = service.createDirectory(getWorkItem().getCloudFileParentPath());
                    MiCloudFileSystemService.CreateDirectoryResult data1 = result1.mValue;
                    if (result1.isOk()) {
                        getWorkItem().updateCloudParentId(data1.mItemInfo.getId());

                        updateProgress(true);
                        saveWork();

                        return AsyncWorkItem.WorkExecutionResult
                                .createForOk(0, true, true);
                    } else {
                        return AsyncWorkItem.WorkExecutionResult
                                .createForFail(result1.mCode, result1.mDescription, true, true);
                    }
                } else {
                    return AsyncWorkItem.WorkExecutionResult
                            .createForFail(result.mCode, result.mDescription, true, true);
                }
            }
        } catch (RuntimeException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-39999, false, false);
        } catch (CipherException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-10008, false, false);
        } catch (AccessDeniedException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-40001, true, false);
        } catch (AuthenticationFailureException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-40003, true, false);
        } catch (InvalidResponseException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-40002, true, true);
        } catch (Exception e) {
            AsyncWorkLog.e("micloud", "", e);
            int code = MiCloudErrorCode.fromExceptionOfNetworkOperation(e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(code, true, true);
        }
    }

    /**
     * Sends the parent id and path, file name, SHA-1, current create retry count and block infos.
     * The reply either completes the file outright or returns the upload data needed for
     * kssUpload.
     */
    private AsyncWorkItem.WorkExecutionResult requestCreateFile(ExtendedAuthToken authToken, File file) {
        try {
            MiCloudFileSystemService service = new MiCloudFileSystemService(getWorkItem().getMiAccountId(),
                    authToken,
                    getWorkItem().getNamespace());
            XiaomiWebServiceResult<MiCloudFileSystemService.FileCreationRequestResult> result = service
                    .requestCreateFile(getWorkItem().getCloudParentId(),
                            getWorkItem().getCloudFileParentPath(),
                            getWorkItem().getCloudFileName(),
                            getWorkItem().getLocalFileSha1(),
                            mCreateTimeoutRetryTimes,
                            getWorkItem().getFileBlockInfos());

            MiCloudFileSystemService.FileCreationRequestResult data = result.mValue;
            if (result.isOk()) {
                // When the server reports the file as already uploaded, its info is stored
                // directly, skipping the KSS and commit stages. The ok result carries both flags
                // false, and the check at the top of the next pass then ends the run.
                if (data.mFileUploaded) {
                    getWorkItem().updateCloudFileInfo(data.mFileInfo);

                    updateProgress(true);
                    saveWork();

                    return AsyncWorkItem.WorkExecutionResult
                            .createForOk(0, false, false);

                } else {
                    // The upload id from the stored upload data is also passed to updateCloudId
                    // before saving.
                    getWorkItem().updateFileUploadData(data.mUpload);
                    updateCloudId(getWorkItem().getFileUploadData().getUploadId());

                    updateProgress(true);
                    saveWork();

                    return AsyncWorkItem.WorkExecutionResult
                            .createForOk(0, true, true);
                }
            } else {
                // For code 50010 with a retry hint, the request is re-sent recursively up to 3
                // times, each time after the delay the server gave; a delay of 5 means 5000 ms.
                // These re-sends do not use loop steps. Without a hint, or after 3 re-sends, it
                // fails with both flags true.
                if (result.mCode == 50010) {
                    if (data.mRetry != null && mCreateTimeoutRetryTimes < MAX_CREATE_TIMEOUT_RETRY_TIMES) {
                        ++mCreateTimeoutRetryTimes;

                        if (!getWorkItem().isExecutable()) {
                            return AsyncWorkItem.WorkExecutionResult
                                    .createForUserCancel(-2,
                                            true, true);
                        }

                        try {
                            Thread.sleep(data.mRetry.getDelayedSecondsForRetry() * 1000L);
                        } catch (InterruptedException e) {

                        }

                        if (!getWorkItem().isExecutable()) {
                            return AsyncWorkItem.WorkExecutionResult
                                    .createForUserCancel(-2,
                                            true, true);
                        }
                        return requestCreateFile(authToken, file);
                    } else {
                        return AsyncWorkItem.WorkExecutionResult
                                .createForFail(result.mCode, true, true);
                    }
                } else if (result.mCode == 50202) {
                    // The parent id is cleared and saved first, so the next loop step queries (and
                    // if needed creates) the parent again. Tries 1 through 6 sleep 6, 12, 18, 24,
                    // 30 and 36 s, then return ok so the loop carries on.
                    reinitializeFromQueryParentId();

                    updateProgress(true);
                    saveWork();

                    if (mCloudParentNotFoundRetryTimes < MAX_CLOUD_PARENT_NOT_FOUND_RETRY_TIMES) {
                        ++mCloudParentNotFoundRetryTimes;

                        if (!getWorkItem().isExecutable()) {
                            return AsyncWorkItem.WorkExecutionResult
                                    .createForUserCancel(-2,
                                            true, true);
                        }

                        try {
                            Thread.sleep(mCloudParentNotFoundRetryTimes
                                    * 6L * 1000L);
                        } catch (InterruptedException e) {

                        }

                        if (!getWorkItem().isExecutable()) {
                            return AsyncWorkItem.WorkExecutionResult
                                    .createForUserCancel(-2,
                                            true, true);
                        }
                        return AsyncWorkItem.WorkExecutionResult
                                .createForOk(0, true, true);
                    } else {
                        return AsyncWorkItem.WorkExecutionResult
                                .createForFail(result.mCode, result.mDescription, true, false);
                    }

                } else if (result.mCode == 10017) {
                    return AsyncWorkItem.WorkExecutionResult
                            .createForFail(result.mCode, result.mDescription, true, false);
                } else if (result.mCode == 50006) {
                    return AsyncWorkItem.WorkExecutionResult
                            .createForFail(result.mCode, result.mDescription, true, false);
                } else if (result.mCode == 50203) {
                    return AsyncWorkItem.WorkExecutionResult
                            .createForFail(result.mCode, result.mDescription, false, false);
                } else if (result.mCode == 23000) {
                    return AsyncWorkItem.WorkExecutionResult
                            .createForFail(result.mCode, result.mDescription, false, false);
                } else {
                    return AsyncWorkItem.WorkExecutionResult
                            .createForFail(result.mCode, result.mDescription, true, true);
                }
            }
        } catch (RuntimeException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-39999, false, false);
        } catch (CipherException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-10008, false, false);
        } catch (AccessDeniedException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-40001, true, false);
        } catch (AuthenticationFailureException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-40003, true, false);
        } catch (InvalidResponseException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-40002, true, true);
        } catch (Exception e) {
            AsyncWorkLog.e("micloud", "", e);
            int code = MiCloudErrorCode.fromExceptionOfNetworkOperation(e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(code, true, true);
        }
    }

    /**
     * Passes KssMaster the SHA-1 and the kss.block_infos array from the stored block infos.
     * KssMaster uses KssUploadRequestor for the upload request and commit, and
     * KscUploadTransferListener for byte counts. The stage advances only if commitUpload has
     * stored commit data; otherwise the next step runs kssUpload again.
     */
    private AsyncWorkItem.WorkExecutionResult kssUpload(ExtendedAuthToken authToken, File file) {
        try {
            getWorkItem().startUploadFileToKss();

            KssMaster<KssUploadRemote> master = new KssMaster<KssUploadRemote>(getApplicationContext(),
                    new KssUploadRequestor(), null);
            JSONObject jsonData = new JSONObject();
            jsonData.put("sha1", getWorkItem().getLocalFileSha1());
            jsonData.put("block_infos", getWorkItem().getFileBlockInfos().getData()
                    .getJSONObject("kss").getJSONArray("block_infos"));
            KssUploadRemote remote = new KssUploadRemote();
            master.upload(file, remote,
                    new UploadFileInfo(jsonData.toString()), new KscUploadTransferListener());

            updateProgress(true);
            saveWork();

            return AsyncWorkItem.WorkExecutionResult
                    .createForOk(0, true, true);

        } catch (RuntimeException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-39999, false, false);

        } catch (InterruptedException e) {
            AsyncWorkLog.e("micloud", "", e);
            if (!getWorkItem().isExecutable()) {
                return AsyncWorkItem.WorkExecutionResult
                        .createForUserCancel(-2,
                                true, true);

            } else {
                //this should not happen
                return AsyncWorkItem.WorkExecutionResult
                        .createForOk(0, true, true);
            }
        } catch (KscException e) {
            AsyncWorkLog.e("micloud", "", e);
            int code = MiCloudErrorCode.fromKscExceptionOfUpload(getApplicationContext(), file, e);

            // -30010 fails with the first flag true. The second flag is true only when the network
            // is not mobile at this moment.
            if (code == -30010) {
                return AsyncWorkItem.WorkExecutionResult
                        .createForFail(code, true, !isUsingFlowChargingNetwork());
            } else if (code == -30002) {
                return AsyncWorkItem.WorkExecutionResult
                        .createForFail(code, false, false);
            } else if (code == -30003) {
                if (!isUsingFlowChargingNetwork() && mKssTimeoutRetryTimes < MAX_KSS_TIMEOUT_RETRY_TIMES) {
                    ++mKssTimeoutRetryTimes;

                    if (!getWorkItem().isExecutable()) {
                        return AsyncWorkItem.WorkExecutionResult
                                .createForUserCancel(-2,
                                        true, true);
                    }

                    try {
                        int sec = mKssTimeoutRetryTimes * 20;
                        if (sec > 60) {
                            sec = 60;
                        }
                        Thread.sleep(sec * 1000L);
                    } catch (InterruptedException e2) {

                    }

                    if (!getWorkItem().isExecutable()) {
                        return AsyncWorkItem.WorkExecutionResult
                                .createForUserCancel(-2,
                                        true, true);
                    }

                    //do not retry on a metered network that became active while waiting.
                    if (isUsingFlowChargingNetwork()) {
                        return AsyncWorkItem.WorkExecutionResult
                                .createForFail(code, true, false);
                    }
                    return kssUpload(authToken, file);
                } else {
                    return AsyncWorkItem.WorkExecutionResult
                            .createForFail(code, true,
                                    !isUsingFlowChargingNetwork());
                }

            } else if (code == -30004) {
                // Every stage is cleared as for a file change, so the following steps hash the
                // file, query the parent and create the file again. This ok-returning restart is
                // allowed 6 times per run, only on a non-mobile network.
                reinitializeBecauseOfFileChange();

                updateProgress(true);
                saveWork();

                if (!isUsingFlowChargingNetwork() && mKssReRequestRetryTimes < MAX_KSS_RE_REQUEST_RETRY_TIMES) {
                    ++mKssReRequestRetryTimes;
                    return AsyncWorkItem.WorkExecutionResult
                            .createForOk(0, true, true);
                } else {
                    return AsyncWorkItem.WorkExecutionResult
                            .createForFail(code, true,
                                    !isUsingFlowChargingNetwork());
                }

            } else if (code == -30006
                    || code == -30007) {
                return AsyncWorkItem.WorkExecutionResult
                        .createForFail(code, true, false);

            } else if (code == -30008) {
                return AsyncWorkItem.WorkExecutionResult
                        .createForFail(code, false, false);

            } else if (code == -30009) {
                return AsyncWorkItem.WorkExecutionResult
                        .createForFail(code, false, false);

            } else {
                // Unlisted codes report a user cancel if the item has stopped being executable,
                // and the generic -30001 otherwise.
                if (!getWorkItem().isExecutable()) {
                    return AsyncWorkItem.WorkExecutionResult
                            .createForUserCancel(-2,
                                    true, true);

                } else {
                    return AsyncWorkItem.WorkExecutionResult
                            .createForFail(-30001,
                                    true, !isUsingFlowChargingNetwork());
                }
            }
        } catch (Exception e) {
            // Any other checked exception becomes -30001, with the second flag depending on
            // whether the network is mobile.
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-30001,
                            true, !isUsingFlowChargingNetwork());
        }
    }

    /**
     * Hands KssMaster the upload data that requestCreateFile stored, instead of making a request
     * of its own. Downloads are not supported.
     */
    private class KssUploadRequestor implements IKssRequestor<KssUploadRemote> {
        @Override
        public IKssDownloadRequestResult requestDownload(KssUploadRemote remote)
                throws KscException, InterruptedException {
            //should not happen
            throw new UnsupportedOperationException();
        }

        @Override
        public IKssUploadRequestResult requestUpload(File file, KssUploadRemote remote,
                                                     UploadFileInfo info)
                throws KscException, InterruptedException {
            // The stored KSS upload data gets a "stat" of "OK" and is serialized into the request
            // result. If the put fails, the JSON is used as it was.
            JSONObject json = getWorkItem().getFileUploadData().getKssFileUploadData().getData();
            try {
                json.put("stat", "OK");
            } catch (JSONException e) {
                //ignored
            }
            return UploadRequestResult.create(json.toString());
        }

        @Override
        public void commitUpload(File file, KssUploadRemote remote,
                                 KssUploadInfo info)
                throws KscException, InterruptedException {
            // Commit data built from the KssUploadInfo is stored and saved immediately, so a
            // persisted item resumes at commitFile even if the transfer call is interrupted
            // afterwards.
            getWorkItem().updateFileCommitData(KssFileCommitData.createFromKssUploadInfo(info));

            updateProgress(true);
            saveWork();
        }
    }

    /**
     * Identity string given to KssMaster for this upload: a fixed prefix followed by account id,
     * namespace and local path, joined with underscores.
     */
    private class KssUploadRemote implements KssMaster.IRemote {
        @Override
        public String getIdentity() {
            return "CreateFileTask_" + getWorkItem().getMiAccountId()
                    + "_" + getWorkItem().getNamespace()
                    + "_" + getWorkItem().getLocalFilePath();
        }
    }

    /**
     * Keeps the running sent position and forwards it to the work item. Receive and total
     * callbacks are ignored because this task only uploads.
     */
    private class KscUploadTransferListener implements IKscTransferListener {
        private long mSendPos = 0L;

        @Override
        public void received(long bytes) {
            //do nothing
        }

        @Override
        public void sended(long bytes) {
            // Accumulates chunk sizes into the position. Only the first chunk after position 0
            // forces a report. Trace: sended(4096) gives 4096 == 4096, an immediate report; the
            // next sended(4096) gives 8192 != 4096, a throttled report.
            mSendPos += bytes;

            getWorkItem().updateUploadedLength(mSendPos, bytes);

            updateProgress(mSendPos == bytes);
        }

        @Override
        public void setSendPos(long pos) {
            // Jumps to an absolute position, for example a resumed offset. It reports a delta of 0
            // and always forces a progress report.
            mSendPos = pos;

            getWorkItem().updateUploadedLength(mSendPos, 0);

            updateProgress(true);
        }

        @Override
        public void setReceivePos(long pos) {
            //do nothing
        }

        @Override
        public void setSendTotal(long total) {
            //do nothing
        }

        @Override
        public void setReceiveTotal(long total) {
            //do nothing
        }

    }

    /**
     * Interrupts the thread that calls onPaused before the base class handles it. The sleeps in
     * this class ignore the interrupt itself and rely on the isExecutable checks that follow them.
     */
    @Override
    protected void onPaused() {
        //let kss master stop
        Thread.currentThread().interrupt();

        super.onPaused();
    }

    /**
     * Uses the same interrupt-then-delegate order as onPaused.
     */
    @Override
    protected void onCanceled() {
        //let kss master stop
        Thread.currentThread().interrupt();

        super.onCanceled();
    }

    /**
     * Sends the upload id, parent path, commit retry count and commit data. On success it stores
     * the cloud file info, and the top of the next loop pass ends the run.
     */
    private AsyncWorkItem.WorkExecutionResult commitFile(ExtendedAuthToken authToken, File file) {
        try {
            MiCloudFileSystemService service = new MiCloudFileSystemService(getWorkItem().getMiAccountId(),
                    authToken,
                    getWorkItem().getNamespace());

            XiaomiWebServiceResult<MiCloudFileSystemService.FileCommitResult> result = service
                    .commitFile(getWorkItem().getFileUploadData().getUploadId(),
                            getWorkItem().getCloudFileParentPath(),
                            mCommitTimeoutRetryTimes,
                            getWorkItem().getFileCommitData());
            MiCloudFileSystemService.FileCommitResult data = result.mValue;
            if (result.isOk()) {
                getWorkItem().updateCloudFileInfo(data.mFileInfo);

                updateProgress(true);
                saveWork();

                return AsyncWorkItem.WorkExecutionResult
                        .createForOk(0, true, true);
            } else {
                // Mirrors the create retry: a recursive re-send after the server's delay, at most
                // 3 times, counted by mCommitTimeoutRetryTimes.
                if (result.mCode == 50010) {
                    if (data.mRetry != null && mCommitTimeoutRetryTimes < MAX_COMMIT_TIMEOUT_RETRY_TIMES) {
                        ++mCommitTimeoutRetryTimes;

                        if (!getWorkItem().isExecutable()) {
                            return AsyncWorkItem.WorkExecutionResult
                                    .createForUserCancel(-2,
                                            true, true);
                        }

                        try {
                            Thread.sleep(data.mRetry.getDelayedSecondsForRetry() * 1000L);
                        } catch (InterruptedException e) {

                        }

                        if (!getWorkItem().isExecutable()) {
                            return AsyncWorkItem.WorkExecutionResult
                                    .createForUserCancel(-2,
                                            true, true);
                        }
                        return commitFile(authToken, file);
                    } else {
                        return AsyncWorkItem.WorkExecutionResult
                                .createForFail(result.mCode, true, true);
                    }

                } else if (result.mCode == 10017) {
                    // Clears the upload data and everything after it, so the next steps request
                    // creation again and upload again. This is allowed 3 times per run; after that
                    // it fails with the second flag false.
                    reinitializeFromFileCreation();

                    updateProgress(true);
                    saveWork();

                    if (mInvalidUploadIdRetryTimes < MAX_COMMIT_INVALID_UPLOAD_ID_RETRY_TIMES) {
                        ++mInvalidUploadIdRetryTimes;
                        return AsyncWorkItem.WorkExecutionResult
                                .createForOk(0, true, true);
                    } else {
                        return AsyncWorkItem.WorkExecutionResult
                                .createForFail(result.mCode, true, false);
                    }
                } else if (result.mCode == 50202) {
                    // Mirrors the 50202 handling in requestCreateFile and shares its counter, so
                    // parent restarts in both stages together stop after 6.
                    reinitializeFromQueryParentId();

                    updateProgress(true);
                    saveWork();

                    if (mCloudParentNotFoundRetryTimes < MAX_CLOUD_PARENT_NOT_FOUND_RETRY_TIMES) {
                        ++mCloudParentNotFoundRetryTimes;

                        if (!getWorkItem().isExecutable()) {
                            return AsyncWorkItem.WorkExecutionResult
                                    .createForUserCancel(-2,
                                            true, true);
                        }

                        try {
                            Thread.sleep(mCloudParentNotFoundRetryTimes
                                    * 6L * 1000L);
                        } catch (InterruptedException e) {

                        }

                        if (!getWorkItem().isExecutable()) {
                            return AsyncWorkItem.WorkExecutionResult
                                    .createForUserCancel(-2,
                                            true, true);
                        }
                        return AsyncWorkItem.WorkExecutionResult
                                .createForOk(0, true, true);
                    } else {
                        return AsyncWorkItem.WorkExecutionResult
                                .createForFail(result.mCode, result.mDescription, true, false);
                    }

                } else if (result.mCode == 50006) {
                    return AsyncWorkItem.WorkExecutionResult
                            .createForFail(result.mCode, result.mDescription, true, false);
                } else if (result.mCode == 50203) {
                    return AsyncWorkItem.WorkExecutionResult
                            .createForFail(result.mCode, result.mDescription, false, false);
                } else if (result.mCode == 23000) {
                    return AsyncWorkItem.WorkExecutionResult
                            .createForFail(result.mCode, result.mDescription, false, false);
                } else {
                    return AsyncWorkItem.WorkExecutionResult
                            .createForFail(result.mCode, result.mDescription, true, true);
                }
            }
        } catch (RuntimeException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-39999, false, false);
        } catch (CipherException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-10008, false, false);
        } catch (AccessDeniedException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-40001, true, false);
        } catch (AuthenticationFailureException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-40003, true, false);
        } catch (InvalidResponseException e) {
            AsyncWorkLog.e("micloud", "", e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(-40002, true, true);
        } catch (Exception e) {
            AsyncWorkLog.e("micloud", "", e);
            int code = MiCloudErrorCode.fromExceptionOfNetworkOperation(e);
            return AsyncWorkItem.WorkExecutionResult
                    .createForFail(code, true, true);
        }
    }

    /**
     * Throttles progress reports. Trace: with the last report at 10000 ms, a report at 10800 is
     * skipped (800 is not more than 1000) and one at 11001 is sent. The time is stored only when a
     * report goes out.
     */
    private void updateProgress(boolean immediately) {
        if (immediately
                || (System.currentTimeMillis() - mLastUpdateProgressTime) > MIN_UPDATE_PROGRESS_INTERVAL) {
            updateProgress(getProgressNumerator(), getProgressDenominator());
            mLastUpdateProgressTime = System.currentTimeMillis();
        }
    }

    /**
     * Equals the denominator once cloud file info exists, and 0 before upload data is stored. In
     * between it is the uploaded length capped at the file size; for example, 5000 uploaded of
     * 4096 gives 4096.
     */
    private long getProgressNumerator() {
        if (getWorkItem().getCloudFileInfo() != null) {
            return getProgressDenominator();
        } else {
            if (getWorkItem().getFileUploadData() == null) {
                return 0;
            } else {
                return getWorkItem().getUploadedLength() < getWorkItem().getLocalFileSize() ?
                        getWorkItem().getUploadedLength() : getWorkItem().getLocalFileSize();
            }
        }
    }

    /**
     * Returns the recorded local file size, which is 0 after a reinitialization has cleared the
     * local file info.
     */
    private long getProgressDenominator() {
        if (getWorkItem().getLocalFileSize() == 0L) {
            return 0L;
        } else {
            return getWorkItem().getLocalFileSize();
        }
    }

    /**
     * Every flow-charging check reduces to NetworkMonitor's mobile-connection state at the moment
     * of the call, so a check made before a sleep can differ from one made after it.
     */
    private boolean isUsingFlowChargingNetwork() {
        return NetworkMonitor.get().isMobileConnected();
    }

}
