/*
 * Deletes an item's cloud files in batches of up to ten through the cloud file-system service.
 * After every accepted request it marks that batch deleted, updates progress and saves the item.
 * It stops early with a user-cancel result when the item is no longer executable, or with the
 * service's code when a batch is rejected. Checked SDK exceptions map to fixed error codes, and
 * runtime exceptions propagate.
 */
package com.evlerio.reader.domain.micloud;

import android.content.Context;
import android.util.Log;

import com.evlerio.reader.common.async.work.AsyncWorkItem;
import com.evlerio.reader.common.async.work.IAsyncWorkPersistent;
import com.evlerio.reader.common.webservices.XiaomiWebServiceResult;
import com.evlerio.reader.domain.micloud.webservice.MiCloudFileSystemService;
import com.norlatix.common.account.ExtendedAuthToken;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.util.ArrayList;

public class DeleteFilesTask
		extends MiCloudFileSystemTask<DeleteFilesTaskItem> {

	public DeleteFilesTask(Context applicationContext, DeleteFilesTaskItem workItem,
			IAsyncWorkPersistent<DeleteFilesTaskItem> persistent) {
		super(applicationContext, workItem, persistent);
	}

	@Override
	protected AsyncWorkItem.WorkExecutionResult execute(ExtendedAuthToken authToken) {
		AsyncWorkItem.WorkExecutionResult result;
		try {
			MiCloudFileSystemService service = new MiCloudFileSystemService(getWorkItem()
					.getMiAccountId(), authToken, getWorkItem().getNamespace());
			
			// With 23 files, requests go out at i = 9, 19 and 22, carrying 10, 10 and 3 ids; with
			// no files the loop is skipped and the result is ok.
			final int BATCH_SIZE = 10;
			ArrayList<MiCloudItemInfo> infos = new ArrayList<MiCloudItemInfo>(BATCH_SIZE);
			ArrayList<String> ids = new ArrayList<String>(BATCH_SIZE);
			
			for (int i = 0; i < getWorkItem().getCloudFileInfos().size(); ++i) {
				// Checked before every file, so a cancel takes effect within one file. Batches
				// already sent stay marked and saved, while ids gathered for the current batch are
				// never sent.
				if (!getWorkItem().isExecutable()) {
					result = AsyncWorkItem.WorkExecutionResult.createForUserCancel(
							-2,
							true,
							true);
					return result;
				}
				
				MiCloudItemInfo info = getWorkItem().getCloudFileInfos().get(i);
				
				infos.add(info);
				ids.add(info.getId());
				
				// Send a delete request once a batch is full or the last file is reached
				if (i != getWorkItem().getCloudFileInfos().size() - 1 &&
						ids.size() != BATCH_SIZE)
					continue;
				
				// infos and ids grow in step, so the ids sent match the infos marked below.
				XiaomiWebServiceResult xiaomiWebServiceResult = service.batchDeleteFiles(ids,
						getWorkItem().isPermanent());
				// A rejected batch ends the task without marking or saving its files.
				if (!xiaomiWebServiceResult.isOk()) {
					result = AsyncWorkItem.WorkExecutionResult.createForFail(xiaomiWebServiceResult.mCode,
							xiaomiWebServiceResult.mDescription, true, false);
					return result;
				}
				
				for (MiCloudItemInfo fileInfo : infos) {
					getWorkItem().markFileDeleted(fileInfo);
				}
				// Progress is deleted files over total files, e.g. 20 of 23 after the second batch
				// above when each mark adds one deleted file.
				updateProgress(getWorkItem().getDeletedFileInfos().size(), getWorkItem().getCloudFileInfos().size());
				// Saving after each batch keeps the stored record of deleted files current if the
				// task stops later.
				saveWork();
				
				// Without this clear, ids already sent would be sent again with the next batch.
				infos.clear();
				ids.clear();
			}
			
			result = AsyncWorkItem.WorkExecutionResult.createForOk(0,
					true,
					true);
			return result;
		} catch (RuntimeException e) {
			throw e;
		} catch (CipherException e) {
			Log.e("micloud", "", e);
			result = AsyncWorkItem.WorkExecutionResult.createForFail(-10008,
					false,
					false);
		} catch (AccessDeniedException e) {
			Log.e("micloud", "", e);
			result = AsyncWorkItem.WorkExecutionResult.createForFail(-40001,
					true,
					false);
		} catch (AuthenticationFailureException e) {
			Log.e("micloud", "", e);
			// -40003 is one of the two codes for which AuthFailureErrorChecker requests a fresh
			// token.
			result = AsyncWorkItem.WorkExecutionResult.createForFail(-40003,
					true,
					false);
		} catch (InvalidResponseException e) {
			Log.e("micloud", "", e);
			result = AsyncWorkItem.WorkExecutionResult.createForFail(-40002,
					true,
					false);
		} catch (Exception e) {
			// Any other exception gets its code from MiCloudErrorCode.
			Log.e("micloud", "", e);
			result = AsyncWorkItem.WorkExecutionResult.createForFail(MiCloudErrorCode.fromExceptionOfNetworkOperation(e),
					true,
					false);
		}
		return result;
	}
}
