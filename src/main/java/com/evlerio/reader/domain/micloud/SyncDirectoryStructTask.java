/*
 * Mirrors a cloud directory tree into a local store, starting from a work item's root path. The
 * entry point first fetches the storage quota and saves it. It then looks up the root item and
 * walks its directories breadth-first, replacing each directory's stored children with the listed
 * ones. Every step checks whether the work item is still executable and, if not, stops with a
 * user-cancel result. Remote "item not exists" answers (code 50202) prune local entries instead of
 * failing the task. Other service errors and caught exceptions become failure results.
 */
package com.evlerio.reader.domain.micloud;

import android.content.Context;
import android.util.Log;

import com.evlerio.reader.common.async.work.AsyncWorkItem.WorkExecutionResult;
import com.evlerio.reader.common.async.work.AsyncWorkNullPersistent;
import com.evlerio.reader.common.webservices.XiaomiWebServiceResult;
import com.evlerio.reader.domain.micloud.webservice.MiCloudFileSystemService;
import com.norlatix.common.account.ExtendedAuthToken;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Runs one sync of the directory structure described by its work item, using an injected store for
 * quota and item records.
 */
public class SyncDirectoryStructTask
        extends MiCloudFileSystemTask<SyncDirectoryStructTaskItem> {
    /**
     * Local store that receives the quota, item records and pruning; every change this task makes
     * outside the progress value goes through it.
     */
    private final IMiCloudDirectoryStructPersistent mDirectoryStructPersistent;

    public SyncDirectoryStructTask(
            Context context, SyncDirectoryStructTaskItem workItem,
            IMiCloudDirectoryStructPersistent directoryStructPersistent) {
        // The base class is given a fresh AsyncWorkNullPersistent rather than a caller-supplied
        // persistence.
        super(context, workItem, new AsyncWorkNullPersistent<SyncDirectoryStructTaskItem>());
        this.mDirectoryStructPersistent = directoryStructPersistent;
    }

    @Override
    protected WorkExecutionResult execute(final ExtendedAuthToken token) {
        return doExecution(token);
    }

    /**
     * Catches each service exception type separately so that each maps to its own error code and
     * flag pair. A RuntimeException thrown from queryItems also ends in the final Exception branch
     * here, because that call is inside this try.
     */
    private WorkExecutionResult doExecution(final ExtendedAuthToken token) {
        if (!getWorkItem().isExecutable()) {
            return WorkExecutionResult.createForUserCancel(-2, true, true);
        }

        try {
            XiaomiWebServiceResult<MiCloudFileSystemService.QuotaQueryResult> wsResult =
                    new MiCloudFileSystemService(
                            getWorkItem().getMiAccountId(), token, getWorkItem().getNamespace())
                            .queryQuota();
            // mValue is read before the status check, but it is used only when the result is ok.
            MiCloudFileSystemService.QuotaQueryResult mValue = wsResult.mValue;

            if (wsResult.isOk()) {
                mDirectoryStructPersistent.updateStorageQuota(mValue.mQuota);
                // Progress stays at 0 out of 100 until the whole walk ends; no intermediate
                // fractions are reported.
                updateProgress(0L, 100L);
                // The locally stored record for the root path is passed along so that it can be
                // dropped if the root turns out to be gone or is a plain file.
                return queryItems(mDirectoryStructPersistent.queryItem(getWorkItem().getRootPath()), token);
            } else {
                return WorkExecutionResult.createForFail(wsResult.mCode, wsResult.mDescription, true, true);
            }
        } catch (CipherException e) {
            Log.e("micloud", "", e);
            return WorkExecutionResult.createForFail(-10008, false, false);
        } catch (AccessDeniedException e) {
            Log.e("micloud", "", e);
            return WorkExecutionResult.createForFail(-40001, true, false);
        } catch (AuthenticationFailureException e) {
            Log.e("micloud", "", e);
            return WorkExecutionResult.createForFail(-40003, true, false);
        } catch (InvalidResponseException e) {
            Log.e("micloud", "", e);
            return WorkExecutionResult.createForFail(-40002, true, true);
        } catch (Exception e) {
            Log.e("micloud", "", e);
            return WorkExecutionResult.createForFail(
                    MiCloudErrorCode.fromExceptionOfNetworkOperation(e), true, true);
        }
    }

    /**
     * Fetches the root's remote info and then either prunes the root locally or walks its subtree.
     * The backup argument may be null, and every removal of it is guarded.
     */
    private WorkExecutionResult queryItems(final MiCloudItemInfo backupInfoForProgressRestoring,
                                           final ExtendedAuthToken token) {
        if (!getWorkItem().isExecutable()) {
            return WorkExecutionResult.createForUserCancel(-2, true, true);
        }

        MiCloudItemInfo info = null;
        try {
            XiaomiWebServiceResult<MiCloudFileSystemService.ItemInfoQueryResult> wsResult =
                    new MiCloudFileSystemService(
                            getWorkItem().getMiAccountId(), token, getWorkItem().getNamespace())
                            .queryItemInfo(getWorkItem().getRootPath());
            MiCloudFileSystemService.ItemInfoQueryResult mValue = wsResult.mValue;

            if (wsResult.isOk()) {
                info = mValue.mItemInfo;
            } else {
                if (wsResult.mCode != 50202) {  // item not exists.
                    return WorkExecutionResult.createForFail(wsResult.mCode, wsResult.mDescription, true, true);
                } else {
                    // The root no longer exists remotely, so local items under it and the prior
                    // local record are removed, and the sync still counts as successful.
                    mDirectoryStructPersistent.removeItems(getWorkItem().getRootPath());

                    if (backupInfoForProgressRestoring != null) {
                        mDirectoryStructPersistent.removeItems(Arrays.asList(backupInfoForProgressRestoring));
                    }

                    // update progress for total fraction of all querying.
                    updateProgress(100L, 100L);
                    return WorkExecutionResult.createForOk(0, true, true);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (CipherException e) {
            Log.e("micloud", "", e);
            return WorkExecutionResult.createForFail(-10008, false, false);
        } catch (AccessDeniedException e) {
            Log.e("micloud", "", e);
            return WorkExecutionResult.createForFail(-40001, true, false);
        } catch (AuthenticationFailureException e) {
            Log.e("micloud", "", e);
            return WorkExecutionResult.createForFail(-40003, true, false);
        } catch (InvalidResponseException e) {
            Log.e("micloud", "", e);
            return WorkExecutionResult.createForFail(-40002, true, true);
        } catch (Exception e) {
            Log.e("micloud", "", e);
            return WorkExecutionResult.createForFail(
                    MiCloudErrorCode.fromExceptionOfNetworkOperation(e), true, true);
        }

        // This is reached only on an ok response, since every other path above returns, so info
        // comes from the service result.
        if (!info.isDirectory()) {
            // just sync a file.
            mDirectoryStructPersistent.removeItems(getWorkItem().getRootPath());

            if (backupInfoForProgressRestoring != null) {
                mDirectoryStructPersistent.removeItems(Arrays.asList(backupInfoForProgressRestoring));
            }

            // update progress for total fraction of all querying.
            updateProgress(100L, 100L);
            return WorkExecutionResult.createForOk(0, true, true);
        } else {
            mDirectoryStructPersistent.saveItem(info);
            // FIFO queue, so directories are listed level by level. Only the root is saved before
            // the loop; other directories are saved after their own listing.
            Queue<MiCloudItemInfo> dirList = new LinkedList<>();
            dirList.add(info);

            // One list is reused for every directory, because queryAllChildItemsFromCloud clears
            // it on entry.
            List<MiCloudItemInfo> itemChildren = new ArrayList<>();
            while (!dirList.isEmpty()) {
                if (!getWorkItem().isExecutable()) {
                    return WorkExecutionResult.createForUserCancel(-2, true, true);
                }

                MiCloudItemInfo dInfo = dirList.poll();
                WorkExecutionResult result = queryAllChildItemsFromCloud(token, dInfo, itemChildren);
                if (result.isOk()) {
                    // In first-level mode nothing is enqueued, so only the root's children are
                    // listed. Files are always kept, and subdirectories are kept only when the
                    // files-only flag is off.
                    if (getWorkItem().isJustSyncFirstLevel()) {
                        List<MiCloudItemInfo> filterOfjustSyncFirstLvl =
                                new ArrayList<>(itemChildren.size());
                        for (MiCloudItemInfo item: itemChildren) {
                            if (item.isFile()) {
                                filterOfjustSyncFirstLvl.add(item);
                                continue;
                            }
                            if (!getWorkItem().isJustSyncFilesIfJustSyncFirstLevel()) {
                                filterOfjustSyncFirstLvl.add(item);
                            }
                        }
                        mDirectoryStructPersistent.replaceWithItems(dInfo.getPath(), filterOfjustSyncFirstLvl);
                    } else {
                        // Every non-file child goes onto the queue. For example, a root with two
                        // subfolders and three files stores five children and then lists each
                        // subfolder in turn.
                        mDirectoryStructPersistent.replaceWithItems(dInfo.getPath(), itemChildren);
                        for (MiCloudItemInfo item : itemChildren) {
                            if (!item.isFile()) {
                                dirList.add(item);
                            }
                        }
                    }
                    // The directory is marked refreshed and saved only after its children have
                    // been replaced.
                    dInfo.markFilesOfThisDirectoryRefreshed();
                    mDirectoryStructPersistent.saveItem(dInfo);
                } else {
                    // A directory that vanished between being listed and being queried is removed
                    // locally and the walk goes on. Any other failure aborts the whole walk and
                    // returns that result.
                    if (result.mCode != 50202) {  // not-exists error.
                        return result;
                    } else {
                        mDirectoryStructPersistent.removeItems(Arrays.asList(dInfo));
                    }
                }
            }

            // update progress for total fraction of all querying.
            updateProgress(100L, 100L);
            return WorkExecutionResult.createForOk(0, true, true);
        }
    }

    /**
     * Pages through one directory's listing, 1000 items per request, and collects unique items by
     * id into outputInfos. It returns ok when a page comes back empty.
     */
    private WorkExecutionResult queryAllChildItemsFromCloud(
            final ExtendedAuthToken token, final MiCloudItemInfo dirInfo,
            final List<MiCloudItemInfo> outputInfos) {
        outputInfos.clear();

        int offset = 0;
        MiCloudFileSystemService fs =
                new MiCloudFileSystemService(
                        getWorkItem().getMiAccountId(), token, getWorkItem().getNamespace());
        while (true) {
            if (!getWorkItem().isExecutable()) {
                return WorkExecutionResult.createForUserCancel(-2, true, true);
            }

            try {
                XiaomiWebServiceResult<MiCloudFileSystemService.ListItemsResult> wsResult =
                        fs.listItems(
                                dirInfo.getId(), dirInfo.getPath(), offset, 1000);
                MiCloudFileSystemService.ListItemsResult mValue = wsResult.mValue;

                if (wsResult.isOk()) {
                    for (MiCloudItemInfo info: mValue.mItems) {
                        // The duplicate check scans every collected item, so its cost grows with
                        // the square of the directory size.
                        boolean duplicate = false;
                        for (MiCloudItemInfo existsOne: outputInfos) {
                            if (existsOne.getId().equals(info.getId())) {
                                duplicate = true;
                                break;
                            }
                        }
                        if (!duplicate) {
                            outputInfos.add(info);
                        }
                    }

                    // Only an empty page ends the loop, so a directory with exactly 1000 items
                    // takes two requests.
                    if (mValue.mItems.isEmpty()) {
                        return WorkExecutionResult.createForOk(0, true, true);
                    } else {
                        // The next offset is the count of unique items so far, not of items
                        // received. For example, pages of 1000 and then 300 new items give offsets
                        // 1000 and 1300, and a second page holding 5 repeats gives 1295.
                        offset = outputInfos.size();
                    }
                } else {
                    if (wsResult.mCode != 50202) { // item not exists.
                        return WorkExecutionResult.createForFail(wsResult.mCode, wsResult.mDescription, true, true);
                    } else {
                        // The partial list is cleared and code 50202 is returned with both flags
                        // false; the caller recognises this by the code.
                        outputInfos.clear();
                        return WorkExecutionResult.createForFail(50202, wsResult.mDescription, false, false);
                    }
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (CipherException e) {
                Log.e("micloud", "", e);
                return WorkExecutionResult.createForFail(-10008, false, false);
            } catch (AccessDeniedException e) {
                Log.e("micloud", "", e);
                return WorkExecutionResult.createForFail(-40001, true, false);
            } catch (AuthenticationFailureException e) {
                Log.e("micloud", "", e);
                return WorkExecutionResult.createForFail(-40003, true, false);
            } catch (InvalidResponseException e) {
                Log.e("micloud", "", e);
                return WorkExecutionResult.createForFail(-40002, true, true);
            } catch (Exception e) {
                Log.e("micloud", "", e);
                return WorkExecutionResult.createForFail(
                        MiCloudErrorCode.fromExceptionOfNetworkOperation(e), true, true);
            }
        }
    }
}
