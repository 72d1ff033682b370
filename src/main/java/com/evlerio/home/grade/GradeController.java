/*
 * Popup page for writing or editing a book review with a title, body text and a star grade. Fields
 * are prefilled from an optional OwnerCommentItem. Both text fields replace the system delete key
 * with a manual delete that is throttled by one static timestamp. The send button checks the grade
 * and body text, then calls StoreService.publishComment. A success result runs the optional
 * completion callback, shows a toast and detaches the page. Any other result only shows a toast.
 */
package com.evlerio.home.grade;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.home.R;
import com.evlerio.home.domain.shelf.BookDetail;
import com.evlerio.home.domain.store.OwnerCommentItem;
import com.evlerio.home.domain.store.StoreService;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.ui.general.DkToast;

public class GradeController extends PopupsController {

    private BookDetail mBookDetail;

    private StoreService mStoreService = new StoreService();
    private ParamRunnable<Boolean> mCompleteRunnable ;
    
    /**
     * This is static, so both edit fields and every GradeController instance share one 300 ms
     * delete throttle. A delete in the title blocks a delete in the body within that window.
     */
    static long lastDelTime = 0;

    public GradeController(ManagedContextBase context, OwnerCommentItem item, final BookDetail bookDetail) {
        super(context);
        mBookDetail = bookDetail;
        setContentView(R.layout.grade__main__view);
        
        findViewById(R.id.general__page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDetach();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.general__page_title);
        titleView.setText("发表书评");

        final EditText titleEdit = (EditText) findViewById(R.id.grade__main_view__title_input);
        titleEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every delete key event is consumed, including those inside the throttle window.
                // The key listener sees both the down and up event of one press; only the down
                // event deletes, and the 300 ms gap throttles repeated deletes.
                if(keyCode == KeyEvent.KEYCODE_DEL){
                    if(event.getAction() == KeyEvent.ACTION_DOWN && System.currentTimeMillis()-lastDelTime>300 && titleEdit.getText().toString().length() != 0){
                        // Selection start can be past end when text is selected backwards, so min
                        // and max put the pair in order first.
                        int startSeclection = Math.min(titleEdit.getSelectionStart(), titleEdit.getSelectionEnd());
                        int endSeclection=Math.max(titleEdit.getSelectionStart(), titleEdit.getSelectionEnd());
                        if(startSeclection==endSeclection){
                            if(startSeclection>0){  
                                // With a collapsed cursor, one character before it is removed. For
                                // example, "abc" with the cursor at 2 becomes "a" + "c" = "ac",
                                // and the cursor moves to 1. At position 0 nothing is deleted, but
                                // the timestamp below is still updated.
                                titleEdit.setText((titleEdit.getText().toString().substring(0, startSeclection-1))+  
                                        (titleEdit.getText().toString().substring(startSeclection,titleEdit.length())));  
                                titleEdit.setSelection(startSeclection-1);//focus on the latest character  

                            }  
                        }else{  
                            // A range selection is cut out whole. For example, "hello" with the
                            // range 1 to 3 becomes "h" + "lo" = "hlo", and the cursor moves to 1.
                            titleEdit.setText((titleEdit.getText().toString().substring(0, startSeclection))+  
                                    (titleEdit.getText().toString().substring(endSeclection,titleEdit.length())));  
                            titleEdit.setSelection(startSeclection);  
                        }  
                        lastDelTime = System.currentTimeMillis();
                    }
                    return true;  
                }else{
                    return false;
                }
            }
        });

        final EditText contentEdit = (EditText) findViewById(R.id.grade__main_view__content_input);
        contentEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Same delete handling as the title field. It shares the lastDelTime throttle and
                // consumes every delete key event.
                if(keyCode == KeyEvent.KEYCODE_DEL){
                    if(event.getAction() == KeyEvent.ACTION_DOWN && System.currentTimeMillis()-lastDelTime>300 && contentEdit.getText().toString().length() != 0){
                        int startSeclection = Math.min(contentEdit.getSelectionStart(), contentEdit.getSelectionEnd());
                        int endSeclection=Math.max(contentEdit.getSelectionStart(), contentEdit.getSelectionEnd());
                        if(startSeclection==endSeclection){
                            if(startSeclection>0){  
                                contentEdit.setText((contentEdit.getText().toString().substring(0, startSeclection-1))+  
                                        (contentEdit.getText().toString().substring(startSeclection,contentEdit.length())));  
                                contentEdit.setSelection(startSeclection-1);//focus on the latest character  

                            }  
                        }else{  
                            contentEdit.setText((contentEdit.getText().toString().substring(0, startSeclection))+  
                                    (contentEdit.getText().toString().substring(endSeclection,contentEdit.length())));  
                            contentEdit.setSelection(startSeclection);  
                        }  
                        lastDelTime = System.currentTimeMillis();
                    }
                    return true;  
                }else{
                    return false;
                }
            }
        });


        // With no item, both fields start empty and the grade stays 0, so the user must tap a star
        // before sending.
        if (item != null) {
            if (!TextUtils.isEmpty(item.mTitle)) {
                titleEdit.setText(item.mTitle);
            }
            if (!TextUtils.isEmpty(item.mContent)) {
                contentEdit.setText(item.mContent);
            }
        }

        final GradeStarView gradeStarView = (GradeStarView) findViewById(R.id.grade__main_view__grade_view);
        if (item != null) {
            gradeStarView.setGrade(item.mRate);
        }

        TextView publicView = (TextView) findViewById(R.id.general__page_sub_title);
        publicView.setText("发送");

        publicView.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                // Checks run in order: a positive grade first, then body text that is not blank
                // after trimming. The title may be empty, and the untrimmed texts are what get
                // sent.
                if (gradeStarView.getGradeNum() <= 0) {
                    DkToast.makeText(getContext(), "请选择评分", Toast.LENGTH_LONG).show();
                } else if (!TextUtils.isEmpty(contentEdit.getText().toString().trim())) {
                    mStoreService.publishComment(titleEdit.getText().toString(), contentEdit.getText().toString(), gradeStarView.getGradeNum(), bookDetail.mBookId, new ParamRunnable<WebQueryResult<Void>>() {

                        @Override
                        public void run(WebQueryResult<Void> param) {
                            // Only a non-null result with status code 0 counts as success. The
                            // completion callback runs with true before the toast and before the
                            // page detaches.
                            if (param != null && param.mStatusCode == 0) {
                                if(null != mCompleteRunnable){
                                    mCompleteRunnable.run(true);
                                }
                                DkToast.makeText(getContext(), "评论成功", Toast.LENGTH_LONG).show();
                                requestDetach();
                            } else {
                                // The server's status message is shown when present, and otherwise
                                // a generic network error text.
                                if (param != null && !TextUtils.isEmpty(param.mStatusMessage)) {
                                    DkToast.makeText(getContext(), param.mStatusMessage, Toast.LENGTH_LONG).show();
                                } else {
                                    DkToast.makeText(getContext(), "网络错误", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                } else {
                    DkToast.makeText(getContext(), "请输入评论内容", Toast.LENGTH_LONG).show();
                }

            }
        });


    }
    
    /**
     * A null argument is ignored and the earlier runnable is kept. Only one runnable is held, and
     * it fires only for a successful publish.
     */
    public void setCommentSuccessRunnable(ParamRunnable<Boolean> runnable){
        if(null != runnable){
            mCompleteRunnable = runnable;
        }
    }
}
