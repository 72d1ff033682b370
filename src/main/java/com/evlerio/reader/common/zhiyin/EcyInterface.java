/*
 * Operations that EcyManager exposes and delegates. They cover SDK start-up, building a chapter's
 * page list as JSON, triggering a page lookup, and fetching a book file into a FileSystem; the
 * fetch may pass its result to the given ParamRunnable.
 */
package com.evlerio.reader.common.zhiyin;

import com.evlerio.core.io.FileSystem;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.reader.domain.bookshelf.PullFileResult;
import com.evlerio.reader.domain.bookshelf.SbkBook;

import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;

public interface EcyInterface {

    boolean initEcyManagerInstance();

    JSONObject pullChapterFile(String comicName, String comicId, String chapterId, String imageCount) throws Exception;

    void trackForRequestPic(SbkBook book, long outerId, int picIndex);

    Future<PullFileResult> pullFile(SbkBook ecySbkBook, String fileName,
                                    FileSystem fileSys, String httpUri,
                                    Map<String, String> referer,
                                    ParamRunnable<PullFileResult> onStart);
}
