/*
 * Exposes the reader's bookshelf to other processes through an IShelfAgent binder stub: clients
 * can list the shelf, look books up, add, delete and move them, start downloads, and sync files
 * found on external storage into the shelf. Incoming ids go through findBookById, which tries a
 * local uuid first and then a cloud id, and shelf books are turned into ShelfBookItem and
 * ShelfCategoryItem values by createShelfItem and creatShelfCategoryItem. getAllBooks returns its
 * list through a DkAidlBasicListObject backed by the MMKV ashmem region that the constructor
 * opens. Downloads run in a WebSession: its try step fetches store details and its success step
 * starts the transfers. getAllBooks and queryShelfBookItem both leave out cloud-only and
 * ABK-format books.
 */
package com.evlerio.einkreader.services;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.PublicFunc;
import com.evlerio.common.ReaderUtils;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.io.FileUtils;
import com.evlerio.core.sys.Coming;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.kernel.DkUtils;
import com.evlerio.lib.archive.DkarchLib;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.bookshelf.AbkBook;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.domain.bookshelf.BookOrderHelper;
import com.evlerio.reader.domain.bookshelf.BookPackageType;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.bookshelf.EpubBook;
import com.evlerio.reader.domain.bookshelf.MiCloudBookItemInfo;
import com.evlerio.reader.domain.bookshelf.MiCloudBooksManager;
import com.evlerio.reader.domain.bookshelf.ReadingPosition;
import com.evlerio.reader.domain.bookshelf.SbkBook;
import com.evlerio.reader.domain.bookshelf.SerialDetail;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedBook;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedBooksManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.domain.font.FontsManager;
import com.evlerio.reader.domain.store.DefaultSessionConfig;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.reader.domain.store.DkStoreBookDetailInfo;
import com.evlerio.reader.domain.store.DkStoreBookService;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.domain.store.DkStoreFictionDetailInfo;
import com.evlerio.reader.domain.store.DkStoreItem;
import com.evlerio.reader.domain.store.DkStoreItemDetail;
import com.evlerio.reader.domain.store.DkStoreOrderService;
import com.evlerio.reader.services.DkAidlBasicListObject;
import com.evlerio.reader.services.IShelfAgent;
import com.evlerio.reader.services.NetDiscBookInfo;
import com.evlerio.reader.services.ShelfBaseItem;
import com.evlerio.reader.services.ShelfBookId;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.services.ShelfCategoryItem;
import com.evlerio.reader.ui.general.BookCoverPicDecoder;
import com.evlerio.reader.ui.general.FileTransferPrompter;
import com.evlerio.reader.ui.store.DkSeller;
import com.evlerio.readercore.R;
import com.tencent.mmkv.MMKV;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server side of IShelfAgent. Each override is an entry point that a client reaches through the
 * stub, and the private helpers after the constructor do the shared work of lookup, conversion,
 * download and preload.
 */
public class ShelfAgentImpl extends IShelfAgent.Stub {



    /**
     * Tag used for every Debugger and Log line written by this class.
     */
    static final String TAG = "ShelfAgentImpl";
    /**
     * Multi-process MMKV region keyed by this process id and sized at 20 MiB in the constructor.
     * getAllBooks writes its result list into it.
     */
    private MMKV mAshmem;




    /**
     * Walks the top-level items of the main category. Books become ShelfBookItem values,
     * categories become ShelfCategoryItem values holding their direct books, and any other item
     * kind is dropped. The result keeps the order returned by getBookshelfItems.
     */
    @Override
    public DkAidlBasicListObject getAllBooks() {
        LinkedList<ShelfBaseItem> datas=new LinkedList<ShelfBaseItem>();

        try {
            List<BookshelfItem> items=getBookshelfItems();
            for(BookshelfItem item:items){
                ShelfBaseItem shelfItem=null;
                if(item instanceof Book){
                    Book book = (Book) item;
                    // Cloud-only and ABK books are left out here, as they are in
                    // queryShelfBookItem and inside categories.
                    if(book.isCloudOnlyItem()||book.getBookFormat().equals(BookFormat.ABK))
                        continue;
                    shelfItem=createShelfItem(book);
                }else if (item instanceof BookCategory){
                    BookCategory category=(BookCategory) item;
                    // Passing true also drops cloud-only books inside the category. A category
                    // left with no books comes back null and is skipped below.
                    shelfItem = creatShelfCategoryItem( true,category);
                }

                if(shelfItem!=null){
                    datas.add(shelfItem);
                }
            }
        } catch (Exception e) {
            Debugger.get().printThrowable(LogLevel.ERROR, TAG, "aidl server get shelfItems info error", e);
            // The catch is for Exception and the method declares nothing, so only unchecked
            // exceptions reach this point. They are logged and then passed on unchanged to the
            // caller.
            throw e;
        }

        // The list is written into the shared MMKV region instead of being returned as a plain
        // list. The element class name is stored together with the values.
        DkAidlBasicListObject<ShelfBaseItem> obj=new DkAidlBasicListObject<>(mAshmem);
        obj.setValue(datas,ShelfBaseItem.class.getName());
        return obj;
    }

    @Override
    public void requestDownloadBookItem(ShelfBookId bookId) {
        Book book = findBookById(bookId.getValidBookId());
        downloadBooks(book);
    }

    @Override
    public List<ShelfBaseItem> queryShelfBookItem(List<ShelfBookId> bookIds) {
        List<ShelfBaseItem> list=new LinkedList<>();
        for(ShelfBookId bookId:bookIds){
            Book book = findBookById(bookId.getValidBookId());
            if(book!=null){
                if(book.isCloudOnlyItem()||book.getBookFormat().equals(BookFormat.ABK))continue;
                list.add(createShelfItem(book));
            }
        }
        return list;
    }

    @Override
    public boolean checkBookPurchased(ShelfBookId shelfBookId) {
        if(!shelfBookId.isValid()){
            return false;
        }
        if(!Book.isDkStoreBook(shelfBookId.getValidBookId())){
            return false;
        }

        DkCloudPurchasedBook item = DkUserPurchasedBooksManager.get().getBookEssential(shelfBookId.getValidBookId());
        if(item!=null)return true;

        if(DkUserPurchasedFictionsManager.get().getFictionEssential(shelfBookId.getValidBookId())!=null)return true;

        return false;
    }

    @Override
    public String loadBookCover(ShelfBookId shelfBookId) {
        // Holds the answer that the save callbacks, or the else branch below, deliver.
        final Coming<String> reuslt=new Coming<>();
        BookCoverPicDecoder decoder = new BookCoverPicDecoder(DkApp.get());
        final Book book = findBookById(shelfBookId.getValidBookId());
        if(book==null){
            return "";
        }
        // Decodes in RGB_565, and the item name is passed along with the book uri.
        Bitmap bitmap=decoder.decodePic(book.getBookUri(), Bitmap.Config.RGB_565, book.getItemName());
        final String saveUri=book.getLocalCoverUri();
        if(bitmap!=null&& !TextUtils.isEmpty(saveUri)){
            // Uri.parse(...).getPath() turns the stored cover uri into a file path for saving.
            saveBitmapAs(new File(Uri.parse(saveUri).getPath()),bitmap, new OnBitmapSaved() {
                @Override
                public void onSuccess() {
                    reuslt.receive(saveUri);
                }

                @Override
                public void onFail() {
                    reuslt.receive("");
                }
            });

        }else {
            reuslt.receive("");
        }
        // Returns whichever value was given to the Coming: the saved uri from onSuccess, or ""
        // from onFail or the else branch.
        return reuslt.get();
    }

    @Override
    public boolean addPreloadBooks(String zipFile) {
        File dir=new File(ReaderEnv.get().getExternalFilesDirectory(), "/Downloads");
        File file=new File(zipFile);
        boolean success=true;
        try {

            if(!dir.exists()){
                // The target folder must exist before extraction and before addRecommendBook scans
                // it.
                dir.mkdirs();
            }

            // Extraction runs only on devices where is307Device is true. On other devices the zip
            // is not unpacked.
            if (EInkUtils.is307Device()) {
                DkarchLib.extractExternalFile(DkApp.get(), file.getAbsolutePath(), dir.getAbsolutePath());
            }

            // Runs on every device, so entries already present in the Downloads folder are added
            // even when nothing was extracted.
            addRecommendBook(dir, Bookshelf.get());
        } catch (Throwable throwable) {
            Debugger.get().printThrowable(LogLevel.ERROR, TAG, "add preload books error", throwable);
            success=false;
            FileUtils.safeDelete(file);
        }finally {
            FileUtils.safeDelete(file);
        }
        // Sits outside the try block, so shelf listeners are notified after failures as well as
        // after success.
        Bookshelf.get().notifyItemsChanged();
        return success;
    }

    @Override
    public boolean releaseFonts() throws RemoteException {
        return FontsManager.get().releaseFonts();
    }

    @Override
    public boolean setTeenagerMode(boolean enable) {
        if (ReaderEnv.get().getTeenagerMode() != enable) {
            return ReaderEnv.get().setTeenagerMode(enable);
        }else {
            return false;
        }
    }

    @Override
    public void initShelf() {
        System.exit(0);
    }

    @Override
    public void deleteBooks(List<ShelfBookId> bookIds, boolean deleteFile) {
        LinkedList<Book> needDeleteBooks=new LinkedList<>();
        for(ShelfBookId id:bookIds){
            Book book=findBookById(id.getValidBookId());
            if(book!=null){
                needDeleteBooks.add(book);
            }
        }
        if(needDeleteBooks.size()>0){
            Bookshelf.get().removeBooks(needDeleteBooks,deleteFile);
        }
    }

    @Override
    public void deleteBooksByPaths(List<String> paths, boolean deleteFile) {
        LinkedList<Book> needDeleteBooks=new LinkedList<>();
        for(String path:paths){
            Book book=Bookshelf.get().getBookByPath(path);
            if(book!=null){
                needDeleteBooks.add(book);
            }
        }
        if(needDeleteBooks.size()>0){
            Bookshelf.get().removeBooks(needDeleteBooks,deleteFile);
        }
    }

    @Override
    public void addBooksToShelf(List<String> books) {
        List<Book> toAddedBooks=new LinkedList<>();
        List<Book> addBooks=new LinkedList<>();
        for(String bookInfo:books){
            if (!TextUtils.isEmpty(bookInfo)){
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(bookInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                String bookId = jsonObject.optString("book_id");
                if (TextUtils.isEmpty(bookId)) {
                    bookId = jsonObject.optString("fiction_id");
                }
                if (TextUtils.isEmpty(bookId)) {
                    bookId = jsonObject.optString("comic_id");
                }

                if (!TextUtils.isEmpty(bookId)) {
                    // A book already on the shelf and not cloud-only is reused as it is. A
                    // cloud-only one is removed so that addBook below creates it again from the
                    // detail.
                    Book existedBook = findBookById(bookId);
                    if (existedBook != null) {
                        if (existedBook.getBookState() != BookState.CLOUD_ONLY) {
                            // Inserting at index 0 reverses the input. For inputs A, B, C the list
                            // ends as C, B, A, so the last string given comes first.
                            toAddedBooks.add(0, existedBook);
                            continue;
                        }else {
                            Bookshelf.get().removeBook(existedBook,false);
                        }
                    }
                    DkStoreItemDetail itemDetail=null;
                    try {
                        // checkBookId chooses a book detail. Any other id, including fiction and
                        // comic ids, is parsed as a fiction detail.
                        if (Book.checkBookId(bookId)) {
                            itemDetail=new DkStoreBookDetail(jsonObject);
                        }else {
                            itemDetail=new DkStoreFictionDetail(jsonObject);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        continue;
                    }
                    Book book=Bookshelf.get().addBook(itemDetail);
                    if(book!=null){
                        addBooks.add(book);
                        toAddedBooks.add(0, book);
                    }
                }
            }
        }


        if(toAddedBooks!=null){
            // All collected books, reused and new, are given to addCategory for the main category
            // in the reversed order built above.
            Bookshelf.get().getBookshelfContext().getBookOrder().addCategory(Bookshelf.get().getMainCategory(),toAddedBooks);
        }

    }

    @Override
    public boolean addBookToShelf(String book) {
        boolean success=false;
        try {
            if (!TextUtils.isEmpty(book)) {
                JSONObject jsonObject = new JSONObject(book);
                Book addedBook=null;
                if (jsonObject.has("book_id")) {
                    DkStoreBookDetail detail = new DkStoreBookDetail(jsonObject);
                    addedBook=Bookshelf.get().addBook(detail);
                }else {
                    DkStoreFictionDetail detail = new DkStoreFictionDetail(jsonObject);
                    addedBook=Bookshelf.get().addBook(detail);
                }
                if(addedBook!=null){
                    success= true;
                }else {
                    success= false;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            success=false;
        }
        return success;
    }
    @Override
    public boolean syncBookFileToShelf(List<String> books) {
        List<File> localBooks=new LinkedList<>();

        for(String path:books){
            if (TextUtils.isEmpty(path)){
                continue;
            }
            File file=new File(path);

            if(!file.exists())
            {
                Log.d(TAG,"file not found:"+path);
                continue;
            }

            // The shelf id is derived from the path itself by DkUtils.calcUniversalBookId.
            String id = DkUtils.calcUniversalBookId(path);
            Book existedBook = Bookshelf.get().findBookByUuid(id);
            boolean needPut=false;
            if (existedBook != null) {
                if(!TextUtils.equals(existedBook.getBookPath(),path)){
                    needPut=true;
                }
            }else {
                needPut=true;
            }
            if(needPut){
                if (existedBook != null&&!TextUtils.equals(existedBook.getBookPath(),path)) {
                    // The old entry at the other path is removed first, so the id is not held
                    // twice.
                    Bookshelf.get().removeBook(existedBook,true);
                }
                localBooks.add(file);
                //如果在书架文件夹下
                File bookShelfDir= Environment.getExternalStorageDirectory();
                String bookshelfDirPath=bookShelfDir.getPath();
                String filePath=file.getPath();
                // The +1 also drops the slash after the root. Root /storage/emulated/0 and file
                // /storage/emulated/0/Books/Novels/a.epub give Books/Novels/a.epub.
                filePath=filePath.substring(bookshelfDirPath.length()+1);
                String categoryName=null;
                String[] strings = filePath.split("/");
                // More than two segments means the file sits in a subfolder. Books/Novels/a.epub
                // splits into 3 parts, so the category is Novels. Books/a.epub has only 2 parts
                // and is added as a plain local book.
                if(strings.length>2){
                    categoryName = strings[1];
                    Bookshelf.get().addBookToCategory(categoryName,file.getPath());
                }else {
                    Bookshelf.get().addLocalBooks(file);
                }
            }
        }

        return true;

    }

    @Override
    public boolean syncBookFileToShelfByMap(List<String> maps) {
        Log.d("scanFile", "timeStamp = startSyncBookFileToShelfByMap");

        List<Book> needRemoveFirst=new LinkedList<>();
        List<String> lines=new LinkedList<>();
        List<File> localTempBooks=new LinkedList<>();
        Map<String,List<String>> addCategroyBooks=new HashMap<>();
        // The name of the category whose consecutive entries are being collected in lines.
        String lastCategoryName="";
        //如果在书架文件夹下
        File bookShelfDir= Environment.getExternalStorageDirectory();
        String bookshelfDirPath=bookShelfDir.getPath();
        // Offset of the first character after the root and its trailing slash, used to cut each
        // path down to a relative one.
        int rooPathlIndex = bookshelfDirPath.length() + 1;
        Bookshelf bookshelf = Bookshelf.get();
        for(String line:maps){
            String[] splitStr = line.split(",");
            // The id is the text before the first comma, and the path is everything after it, so
            // commas inside the path survive. For "abc,/root/x,y.txt" the id is abc and the path
            // is /root/x,y.txt. A line with no comma makes the substring call throw.
            String id = splitStr[0];
            String path = line.substring(id.length() + 1);
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            File file=new File(path);

            if(!file.exists())
            {
                Log.d(TAG,"file not found:"+path);
                continue;
            }

            Book existedBook = bookshelf.findBookByUuid(id);
            if (existedBook != null) {
                // Already on the shelf at this exact path, so there is nothing to do for this
                // entry.
                if(TextUtils.equals(existedBook.getBookPath(),path)){
                    continue;
                }
            }

            if (existedBook != null&&!TextUtils.equals(existedBook.getBookPath(),path)) {

                // Removal is put off and done in one batch before any adding, so the id is free
                // again by the time the file is added back.
                needRemoveFirst.add(existedBook);

            }
            //进行归类操作
            String filePath=file.getPath();
            filePath=filePath.substring(rooPathlIndex);
            String categoryName=null;
            String[] strings = filePath.split("/");
            // Same rule as in syncBookFileToShelf: more than two relative segments means the
            // second segment is the category name.
            if(strings.length>2){
                categoryName=strings[1];
                // When the category changes, the run collected so far is flushed into the map and
                // merged with any earlier run of the same name. Entries in Novels, Poems, Novels
                // end up as Novels:[1,3] and Poems:[2].
                if(!TextUtils.equals(lastCategoryName,categoryName)){
                    if(lines.size()>0){
                        List<String> prevLines=addCategroyBooks.get(lastCategoryName);
                        if(prevLines!=null){
                            prevLines.addAll(lines);
                        }else {
                            // A copy is stored because lines is cleared and reused for the next
                            // run.
                            addCategroyBooks.put(lastCategoryName,new ArrayList<>(lines));
                        }
                    }
                    lines.clear();

                    lastCategoryName=categoryName;
                }
                lines.add(line);


            }else {
                localTempBooks.add(file);


            }

        }
        // Flushes the final run, which the loop itself never closes.
        if(lines.size()>0){
            List<String> prevLines=addCategroyBooks.get(lastCategoryName);
            if(prevLines!=null){
                prevLines.addAll(lines);
            }else {
                addCategroyBooks.put(lastCategoryName,new ArrayList<>(lines));
            }
            lines.clear();
        }
        if(needRemoveFirst.size()>0){
            bookshelf.removeBooks(needRemoveFirst,true);
        }
        // Called even when the list is empty; false is passed as the second argument.
        bookshelf.addLocalBooks(localTempBooks,false);
        if(addCategroyBooks.size()>0){
            for(Map.Entry<String,List<String>> entry :addCategroyBooks.entrySet()){
                String cateGoryName = entry.getKey();
                // lines is reused as a scratch buffer for each category and cleared after each
                // call. Categories are visited in HashMap order, not in input order.
                lines.addAll(entry.getValue());

                bookshelf.addBooksToCategoryByPath(cateGoryName,lines);
                lines.clear();
            }
        }
        Log.d("scanFile", "timeStamp = finishSyncBookFileToShelfByMap");
        return true;

    }

    @Override
    public void moveBookToCategory(List<ShelfBookId> bookIds, String name) {

        LinkedList<Book> movedBooks=new LinkedList<>();
        List<BookshelfItem> mainItems = null;
        int maxTargetIndex = -1;
        for (ShelfBookId bookId : bookIds) {
            Book book = findBookById(bookId.getValidBookId());
            if(book==null){
                Debugger.get().printLine(LogLevel.INFO,TAG,"not find book"+bookId.getValidBookId());
                continue;
            }
            movedBooks.add(book);
        }

        BookCategory category = Bookshelf.get().getCategoryByName(name);
        if (Arrays.asList(DkApp.get().getResources().getStringArray(R.array.bookshelf__general_shared__main_categories))
                .contains(name)) {
            category = Bookshelf.get().getMainCategory();
        }
        BookOrderHelper bookOrder = Bookshelf.get().getBookshelfContext().getBookOrder();
        mainItems = bookOrder.listItemsByReadingOrder(Bookshelf.get().getMainCategory());
        // Starts at the main item count, so with no moved books the target is the end of the list.
        maxTargetIndex = Bookshelf.get().getMainCategory().getItemCount();
        for (Book book : movedBooks) {
            int index = mainItems.indexOf(book);
            // Keeps the smallest reading-order index among the moved books. Books at 5 and 2 with
            // 10 items give min(10, 5, 2) = 2. A book not directly in the main list gives -1 from
            // indexOf, and that -1 then becomes the index used.
            maxTargetIndex = Math.min(maxTargetIndex, index);
        }

        if (category == null) {
            category = Bookshelf.get().addCategory(maxTargetIndex, name);
        } else {
            if (!category.isMainCategory()) {
                int srcIndex = mainItems.indexOf(category);
                // Taking the minimum means the category only moves toward the front. A category at
                // 7 with target 2 moves to 2; a category at 1 stays where it is.
                int targetIndex = Math.min(maxTargetIndex, srcIndex);
                if (srcIndex != targetIndex) {
                    bookOrder.moveItem(Bookshelf.get().getMainCategory(),
                            category, targetIndex);
                }
            }
        }
        Bookshelf.get().moveBooks(movedBooks.toArray(new Book[0]), category);
    }

    @Override
    public void renameCategory(String oldName, String newName) {
        BookCategory selected = Bookshelf.get().getCategoryByName(oldName);
        Bookshelf.get().renameCategory(selected, newName);
    }

    @Override
    public void addAndDownloadBookInfo(List<NetDiscBookInfo> netDiscBookInfos) {
        if (netDiscBookInfos == null) {
            return;
        }
        for (NetDiscBookInfo netDiscBookInfo : netDiscBookInfos) {
            Bookshelf.get().addAndDownloadBook(netDiscBookInfo);
        }
    }

    /**
     * MMKV.initialize must run before the ashmem instance is opened. Using the process id as the
     * key gives each process its own region of 20 * 1024 * 1024 = 20,971,520 bytes in
     * multi-process mode.
     */
    public ShelfAgentImpl(){
        MMKV.initialize(DkApp.get());
        Integer pid = android.os.Process.myPid();
        mAshmem = MMKV.mmkvWithAshmemID(DkApp.get().getBaseContext(), pid.toString(), 20 * 1024 * 1024, MMKV.MULTI_PROCESS_MODE, null);

    }
    /**
     * Copies the main category's top-level items into a new list owned by the caller. Books inside
     * sub-categories are not included here.
     */
    private List<BookshelfItem> getBookshelfItems(){
        List<BookshelfItem> shelfItems=new ArrayList<>();

        shelfItems.addAll( Bookshelf.get().getMainCategory().listItems());


        return shelfItems;
    }
    /**
     * Builds a category entry from the category's direct Book children only; nested categories are
     * ignored. ABK books are always skipped, and cloud-only books are skipped when isSelfByPass is
     * true. lastReadTime becomes the largest value among the included books. Returns null when no
     * book remains.
     */
    private ShelfCategoryItem creatShelfCategoryItem(boolean isSelfByPass,BookCategory item){
        List<BookshelfItem>list=item.listItems();
        LinkedList<ShelfBookItem>bookItems=new LinkedList<>();
        long lastReadTime=0;
        for(BookshelfItem info:list){
            if(info instanceof Book){
                Book book = (Book) info;
                if(isSelfByPass&&book.isCloudOnlyItem())
                    continue;
                if(book.getBookFormat().equals(BookFormat.ABK))
                    continue;

                ShelfBookItem shelfBookItem = createShelfItem(book);
                if(shelfBookItem.lastReadTime > lastReadTime){
                    lastReadTime=shelfBookItem.lastReadTime;
                }
                bookItems.add(shelfBookItem);
            }
        }
        if(!bookItems.isEmpty()){
            return new ShelfCategoryItem.Buider()
                    .title(item.getItemName())
                    .lastReadTime(lastReadTime)
                    .shelfBookItems(bookItems)
                    .build();
        }else {
            return null;
        }

    }
    /**
     * Takes a snapshot of one book for the client and returns null for a null book or when a
     * fastjson JSONException is thrown. Numeric codes are used in place of types: state, format
     * ordinal, and 0/1 flags for store and linear books.
     */
    private ShelfBookItem createShelfItem(Book book){
        if(book==null){
            return null;
        }
        ShelfBookItem shelfBookItem=null;
        try {
            boolean isDkStoreBook=book.isDkStoreBook();
            int fictionUpdateCount=0;
            boolean isDkstore=false;
            if(isDkStoreBook){
                isDkstore=true;
                if(book.isSerial()){
                    // Only serial store books report a chapter update count, and the cast assumes
                    // such a book is a DkBook.
                    fictionUpdateCount=((DkBook)book).getSerialUpdates();
                }
            }
            ReadingPosition readingPosition = book.getReadingPosition();
            // -1 means no position or a first open. Otherwise the value is rounded to two
            // decimals: 37.456 becomes 3745.6, rounds to 3746, and divided by 100 gives 37.46.
            float progress=-1;
            if (readingPosition != null) {
                if(readingPosition.isFirstOpen()){
                    progress= -1f;
                }else {
                    progress = Math.round(readingPosition.mPercent * 100) / 100f;
                }

            }
            String localCoverUri=book.getLocalCoverUri();
            String coverUri=book.getOnlineCoverUri();
            float downloadProgress=book.getTransferPercentage();
            // 0 is the default. 2 marks a normal book, and a serial also needs a transfer
            // percentage of 100. 1 marks a download that is running and not paused, and it
            // overrides 2.
            int state=0;
            if (book.isSerial()) {
                if (book.getBookState() == BookState.NORMAL&&book.getTransferPercentage()==100) {
                    state=2;
                }
            } else if(book.getBookState() == BookState.NORMAL){
                state=2;
            }
            if(book.isDownloading()&&!book.isDownloadPaused()){
                state=1;
            }
            // Carries both the uuid and the cloud id, and findBookById accepts either one back.
            ShelfBookId bookId=new ShelfBookId(book.getBookUuid(),book.getBookIdAtCloud());
            int bookFormat = book.getBookFormat().ordinal();
            // Books whose extension counts as an extended format are reported as OTHER, whatever
            // their stored format is.
            if (ReaderUtils.checkIsExtendFormat(PublicFunc.getFileExt(book.getItemName()).toUpperCase())) {
                bookFormat = BookFormat.OTHER.ordinal();
            }
            long fileSize=book.getFileSize();
            boolean isLinear=book.isLinear();
            String bookPath=book.getBookPath();
            shelfBookItem = new ShelfBookItem.Builder()
                    .title(book.getItemName())
                    .bookId(bookId)
                    .author(book.getAuthor())
                    .progress(progress)
                    .coverLocalUri(localCoverUri)
                    .onlineCoverUri(coverUri)
                    .newChapterCount(fictionUpdateCount)
                    .state(state)
                    .downloadProgress(downloadProgress)
                    .format(bookFormat)
                    .isDkStoreBook(isDkstore?1:0)
                    .fileSize(fileSize)
                    .isLinear(isLinear?1:0)
                    .bookPath(bookPath)
                    .build();
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }

        return shelfBookItem;
    }

    /*通过book id 获取本地或者云端的bookd*/
    private Book findBookById(String bookId) {
        if (TextUtils.isEmpty(bookId)) {
            return null;
        }
        Book book = Bookshelf.get().findBookByUuid(bookId);
        if(book==null){
            List<Book> allBooks = Bookshelf.get().getAllBooks();
            for (Book find : allBooks) {
                if (TextUtils.equals(find.getBookIdAtCloud(), bookId)) {
                    book = find;
                    break;
                }
            }
        }

        return book;
    }


    /**
     * Runs in two phases inside a WebSession. onSessionTry queues each book with any store detail
     * it needs. Serial books refresh their serial detail when it is missing or they have no
     * chapters. Plain store books fetch their book detail. Books of the last cloud kind are queued
     * as they are. Any other book is not queued. onSessionSucceeded then starts the transfers.
     * Failure of the session does nothing.
     */
    private void downloadBooks(final Book... books) {

        final WebSession session = new WebSession(DefaultSessionConfig.VALUE) {

            private LinkedList<DownloadInfo> mDownloadList = new LinkedList<>();
            private boolean mCancel = false;

            @Override
            protected void onSessionTry() throws Exception {
                for (Book book: books) {
                    DownloadInfo info = new DownloadInfo();
                    info.book = book;
                    if (book.isSerial()) {
                        DkBook dkBook = ((DkBook) book);
                        SerialDetail detail = dkBook.getSerialDetail();
                        long purchasedCount = dkBook.getSerialChapterCount();

                        if (detail == null || purchasedCount == 0) {
                            // update book with the lastest serial detail
                            DkStoreBookService service = new DkStoreBookService(this, null);
                            WebQueryResult<DkStoreFictionDetailInfo> ret = service.getSerialDetail(book.getBookUuid(), false, false);
                            DkStoreFictionDetail item = new DkStoreFictionDetail(ret.mValue);
                            dkBook.updateSerialInfo(item);
                        }
                        mDownloadList.add(info);

                    } else if (book.isDkStoreBook()) {
                        DkStoreBookService service = new DkStoreBookService(this, null);
                        WebQueryResult<DkStoreBookDetailInfo> ret = service.getBookDetail(book.getBookUuid(), false);
                        info.detail = new DkStoreBookDetail(ret.mValue);
                        mDownloadList.add(info);

                    } else if (book.isMiCloudBook()) {
                        mDownloadList.add(info);
                    }
                }
            }

            @Override
            protected void onSessionSucceeded() {
                // Nothing happens when the session was cancelled or nothing was queued.
                if (mCancel || mDownloadList.size() < 1) {
                    return;
                }
                for (DownloadInfo info : mDownloadList) {
                    final Book book = info.book;
                    if (book == null) {
                        continue;
                    }
                    if (book.isLinear()) {
                        // Linear books only resume their existing transfer.
                        book.resumeDownload(new Optional<>(false));
                    } else if (book.isSerial()) {
                        document:{
                            // The chapter list comes from the concrete type: SbkBook for comics,
                            // then AbkBook, otherwise EpubBook.
                            List<String> ids = book.isComic() ? ((SbkBook) book).listPurchasedSerialChapters():
                                    (book instanceof AbkBook ? ((AbkBook) book).listPurchasedSerialChapters():((EpubBook) book).listPurchasedSerialChapters());
                            // The fiction uri carries the book uuid, with the encoded purchased
                            // chapter ids after the '#'.
                            String uri = "dkcloud:///fiction/" + book.getBookUuid() + "#" + DkStoreOrderService.encodeChapterIds(ids.toArray(new String[0]));
                            book.download(book.getBookUri(), uri, "", "", false, new Optional<>(false));
                            break document;
                        }
                    } else if (book.isDkStoreBook()) {
                        document:{
                            DkCloudPurchasedBook essential = DkUserPurchasedBooksManager.get().getBookEssential(book.getBookUuid());
                            // A purchased book is downloaded through DkSeller unless it is already
                            // trading. prepareTrading marks it as trading, and each of the three
                            // handler callbacks releases that mark with cancelTrading.
                            if (essential != null) {
                                if (!DkSeller.get().isBookTrading(book.getBookUuid())) {
                                    DkSeller.get().prepareTrading(book.getBookUuid());
                                    DkSeller.get().downloadCloudBook(essential.getBookUuid(), info.detail, new DkSeller.DownloadCloudBookHandler() {
                                        @Override
                                        public void onDownloadCloudBookStarted() {
                                            DkSeller.get().cancelTrading(book.getBookUuid());
                                        }

                                        @Override
                                        public void onDownloadCloudBookError(String error) {
                                            DkSeller.get().cancelTrading(book.getBookUuid());
                                        }

                                        @Override
                                        public void onDownloadCloudBookCanceled() {
                                            DkSeller.get().cancelTrading(book.getBookUuid());
                                        }
                                    }, FileTransferPrompter.FlowChargingTransferChoice.Transfer);
                                }
                            } else if (info.detail != null) {
                                // An unpurchased book with a detail downloads its epub directly,
                                // using the detail's uri, revision and md5. This happens only when
                                // the user's limited-time privilege ends in the future and the
                                // package type is not the excluded one.
                                if (book.getPackageType() != BookPackageType.EPUB_DANGDANG && DkUserPrivilegeManager.get().getUserLimitedTime().mBookLimitedTime > System.currentTimeMillis()) {
                                    book.download(book.getBookUri(), info.detail.getEpubUri() , info.detail.getRevision() , info.detail.getEpubMd5(), false, new Optional<>(false));
                                    break document;
                                }

                                // the book has been online so we rebuild it here
                                Bookshelf.get().removeBook(book, true);
                                Bookshelf.get().addBook(info.detail, new Optional<>(false));
                            }
                            break document;
                        }
                    } else if (book.isMiCloudBook()) {
                        // The cloud entry is looked up by the book's cloud id, and the download
                        // starts only when that entry exists.
                        MiCloudBookItemInfo itemInCloud = MiCloudBooksManager.get().getBookInMiCloud(book.getBookIdAtCloud());
                        if (itemInCloud != null) {
                            Bookshelf.get().downloadMiCloudBook(book, itemInCloud, new Optional<>(false));
                        }
                    }
                }
            }

            @Override
            protected void onSessionFailed() {
            }

            @Override
            protected void onSessionOpen() {
            }
        };
        session.open();
    }
    /**
     * Scans the unpacked preload folder. Entries whose name is already a shelf uuid are skipped.
     * Directory names that pass the book, fiction, audio or comic id checks are read from their
     * detail.json. Other files with a supported extension are added as local files. A failure in
     * one entry is logged and only that entry is skipped.
     */
    private void addRecommendBook(File dirFile, Bookshelf bookshelf) {
        if(dirFile==null||!dirFile.exists()||!dirFile.isDirectory()){

            return;
        }

        try {
            File[] files = dirFile.listFiles();
            List<DkStoreItem> fictions = new ArrayList<>();
            List<DkStoreItem> books = new ArrayList<>();
            List<File> buyedBooks = new ArrayList<>();

            for (File file : files) {
                String name = file.getName();
                // 存在就不再添加
                if (Bookshelf.get().findBookByUuid(name) != null) {
                    continue;
                }
                try {
                if(Book.checkBookId(name)){
                    // Book directories keep their detail under the "book" key, while the fiction,
                    // audio and comic branches below read "item".
                    JSONObject jsonObject = new JSONObject(DkPublic.readFile(new File(dirFile + "/" + name,"detail.json"))).getJSONObject("book");
                    DkStoreBookDetailInfo arg=DkStoreBookService.createBookDetailInfoFromJsonWithoutRelated(jsonObject);
                    books.add(new DkStoreBookDetail(arg));
                }else if(Book.checkFictionId(name)){
                    JSONObject jsonObject = new JSONObject(DkPublic.readFile(new File(dirFile + "/" + name,"detail.json"))).getJSONObject("item");
                    DkStoreFictionDetailInfo arg=DkStoreBookService.createFictionDetailInfoFromJsonWithoutRelated(jsonObject);
                    fictions.add(new DkStoreFictionDetail(arg));
                } else if(Book.checkAudioId(name)){
                    JSONObject jsonObject = new JSONObject(DkPublic.readFile(new File(dirFile + "/" + name,"detail.json"))).getJSONObject("item");
                    DkStoreFictionDetailInfo arg=DkStoreBookService.createFictionDetailInfoFromJsonWithoutRelated(jsonObject);
                    fictions.add(new DkStoreFictionDetail(arg));
                }else if(Book.checkComicId(name)){
                    JSONObject jsonObject = new JSONObject(DkPublic.readFile(new File(dirFile + "/" + name,"detail.json"))).getJSONObject("item");
                    DkStoreFictionDetailInfo arg=DkStoreBookService.createFictionDetailInfoFromJsonWithoutRelated(jsonObject);
                    fictions.add(new DkStoreFictionDetail(arg));
                }else {
                    if(ReaderUtils.checkSupportFormat(PublicFunc.getFileExt(file.getAbsolutePath()).toUpperCase(Locale.US))) {
                        buyedBooks.add(file);
                    }
                }
                } catch (Throwable e) {
                    Debugger.get().printThrowable(LogLevel.ERROR, TAG, "preload book detail error: " + name, e);
                }
            }
            // Fictions are added first, then books, then local files, each group in a single call.
            bookshelf.addBooks(fictions, new LinkedList<>());
            bookshelf.addBooks(books, new LinkedList<>());
            bookshelf.addLocalBooks(buyedBooks, false);
        } catch (Throwable e) {
            // Other errors are wrapped, and addPreloadBooks catches them as a Throwable and
            // reports false.
            throw new RuntimeException(e);
        }
    }
    /**
     * Pairs a queued book with its store detail. downloadBooks sets the detail only for non-serial
     * store books.
     */
    static class DownloadInfo {
        public Book book = null;
        public DkStoreBookDetail detail = null;
    }
    /**
     * Encodes the bitmap as a PNG into memory, then writes the bytes with
     * FileUtils.safeSaveAsFile. Exactly one callback runs for each call, through MainThread.run:
     * onFail for a null file or an exception, and onSuccess otherwise. The finally block closes
     * both streams and swallows any error from closing.
     */
    private void saveBitmapAs(final File file, final Bitmap bitmap, final OnBitmapSaved onBitmapSaved) {
        if (file == null) {
            if (onBitmapSaved != null) {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        onBitmapSaved.onFail();
                    }
                });
            }
            return;
        }
        ByteArrayInputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            inputStream = new ByteArrayInputStream(outputStream.toByteArray());

            FileUtils.safeSaveAsFile(inputStream, file);
            if (onBitmapSaved != null) {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        onBitmapSaved.onSuccess();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (onBitmapSaved != null) {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        onBitmapSaved.onFail();
                    }
                });
            }
        } finally {

            try {
                outputStream.close();
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback pair for saveBitmapAs. loadBookCover uses it to fill its Coming with the saved uri
     * or with an empty string.
     */
    private interface  OnBitmapSaved{
        void onSuccess();
        void onFail();
    }
}
