package com.evlerio.home.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.evlerio.home.DkHomeCommentActivity;
import com.evlerio.home.R;
import com.evlerio.home.grade.GradeStarView;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import webapi.Catalog;
import webapi.State;
import webapi.WebApiServer;

/** H8: a book's comments: a review with stars is published and listed; like and unlike; report and delete; replies. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreCommentTest {
    private static Activity openComments(String bookId) throws Exception {
        Intent intent = new Intent().setComponent(new ComponentName(AppHarness.PACKAGE, DkHomeCommentActivity.class.getName()))
                .putExtra("bookId", bookId);
        Activity activity = Robolectric.buildActivity(DkHomeCommentActivity.class, intent).setup().get();
        StoreScreens.settle();
        return activity;
    }

    /** On a review's reply page: the reply bar, the text typed, send. */
    private static void sendReply(Activity comments, String text) throws Exception {
        comments.findViewById(R.id.store__reply_list__reply_container).performClick();
        StoreScreens.settle();
        android.view.View input = comments.findViewById(R.id.reading__idea_input_view__edittext);
        if (input == null) {
            input = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.reading__idea_input_view__edittext);
        }
        ((EditText) input).setText(text);
        input.getRootView().findViewById(R.id.store__reply_input_view__send).performClick();
        StoreScreens.settle();
    }

    @Test
    public void publishedReviewIsListed() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        StoreScreens.signIn("u200", "tok200");
        Activity comments = openComments(Catalog.B_LAKE);
        StoreScreens.tap(comments, "写书评");
        // Stars, then the title field, then the body field, each field with its hint.
        EditText title = comments.findViewById(R.id.grade__main_view__title_input);
        EditText body = comments.findViewById(R.id.grade__main_view__content_input);
        GradeStarView stars = comments.findViewById(R.id.grade__main_view__grade_view);
        assertTrue(StoreScreens.rect(stars).bottom <= StoreScreens.rect(title).top && StoreScreens.rect(title).bottom <= StoreScreens.rect(body).top);
        assertTrue(title.getHint().length() > 0 && body.getHint().length() > 0);
        body.setText("灯塔的故事很安静");
        // A finger's tap on the middle of the 4th star gives 4 stars.
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            stars.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, stars.getWidth() * 3.5f / 5, stars.getHeight() / 2f, 0));
        }
        StoreScreens.tap(comments, "发送");

        List<State.Comment> stored = server.state.bookComments(Catalog.B_LAKE);
        assertEquals(1, stored.size());
        assertEquals(4, stored.get(0).rate);
        List<String> texts = StoreScreens.windowTexts(comments);
        assertTrue(texts.toString(), texts.contains("灯塔的故事很安静"));
    }

    /** The comments of an item no book detail serves (the audio item) say the book's facts failed to load. */
    @Test
    public void commentsOfAnItemWithoutBookDetailSayItFailed() throws Exception {
        StoreScreens.startHome();
        openComments(Catalog.A_RAIN);
        assertEquals("获取书籍信息失败", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likeCountsAndUnlikeTakesItBack() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        server.state.addComment(Catalog.B_LAKE, null, "u301", "", "第二篇书评：湖边的灯塔很安静，读来像秋天的来信。", 4);
        server.state.addComment(Catalog.B_LAKE, null, "u302", "", "第三篇书评：湖边的灯塔很安静，读来像秋天的来信。", 4);
        State.Comment review = server.state.addComment(Catalog.B_LAKE, null, "u300", "", "写得真好", 5);
        StoreScreens.signIn("u201", "tok201");
        Activity comments = openComments(Catalog.B_LAKE);
        List<String> texts = StoreScreens.windowTexts(comments);
        assertEquals(texts.toString(), 1, java.util.Collections.frequency(texts, "写得真好"));
        // More than a page: the page bar shows at its height from the start (not only at the next layout).
        android.view.View bar = (android.view.View) comments.findViewById(R.id.general__list_view__page_num).getParent();
        assertTrue(bar.getVisibility() + " " + bar.getHeight(), bar.getVisibility() == android.view.View.VISIBLE && bar.getHeight() > 0);
        android.widget.TextView like = comments.findViewById(R.id.store__comment_list_cell__like_icon);
        like.performClick();
        StoreScreens.settle();
        assertEquals(1, server.state.likeCount(review.id));
        assertEquals("1", like.getText().toString());
        like.performClick();
        StoreScreens.settle();
        assertEquals(0, server.state.likeCount(review.id));
        assertEquals("0", like.getText().toString());
    }

    @Test
    public void replyIsPostedAndListed() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        State.Comment review = server.state.addComment(Catalog.B_LAKE, null, "u300", "", "写得真好", 5);
        StoreScreens.signIn("u202", "tok202");
        Activity comments = openComments(Catalog.B_LAKE);
        StoreScreens.tap(comments, "写得真好");
        sendReply(comments, "同感");

        List<State.Comment> replies = server.state.replies(review.id);
        assertEquals(1, replies.size());
        assertEquals("同感", replies.get(0).content);
        assertTrue(StoreScreens.windowTexts(comments).toString(), StoreScreens.windowTexts(comments).contains("同感"));
    }

    /** A reply that can't reach the server says it failed to load. */
    @Test
    public void replyThatCannotBeSentSaysSo() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        server.state.addComment(Catalog.B_LAKE, null, "u300", "", "写得真好", 5);
        StoreScreens.signIn("u207", "tok207");
        Activity comments = openComments(Catalog.B_LAKE);
        StoreScreens.tap(comments, "写得真好");
        server.route("/discover/user/comment/book/recomment", r -> new WebApiServer.Reply(500, "text/plain", new byte[0]));
        sendReply(comments, "同感");
        assertTrue(StoreScreens.texts(org.robolectric.shadows.ShadowToast.getLatestToast().getView()).contains("加载失败，请稍后重试"));
    }

    /** A reply to a review removed meanwhile shows the server's refusal. */
    @Test
    public void replyToARemovedReviewShowsTheRefusal() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        State.Comment review = server.state.addComment(Catalog.B_LAKE, null, "u300", "", "写得真好", 5);
        StoreScreens.signIn("u208", "tok208");
        Activity comments = openComments(Catalog.B_LAKE);
        StoreScreens.tap(comments, "写得真好");
        server.state.removeComment(review.id, "u300");
        sendReply(comments, "同感");
        assertTrue(StoreScreens.texts(org.robolectric.shadows.ShadowToast.getLatestToast().getView()).contains("comment not found"));
    }

    /** A reply page that fails to load shows the error view with its refresh, not a loading mark for good. */
    @Test
    public void replyPageThatFailsToLoadShowsTheErrorView() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        server.state.addComment(Catalog.B_LAKE, null, "u300", "", "写得真好", 5);
        StoreScreens.signIn("u205", "tok205");
        Activity comments = openComments(Catalog.B_LAKE);
        server.route("/store/v0/comment/reply/", r -> new WebApiServer.Reply(500, "text/plain", new byte[0]));
        StoreScreens.tap(comments, "写得真好");
        StoreScreens.settle();
        android.view.View refresh = comments.findViewById(com.evlerio.readerbase.R.id.common__error__view__refresh);
        assertTrue(refresh != null && refresh.isShown());
    }

    /** When the own-review lookup fails, the page still offers to write a review. */
    @Test
    public void ownReviewLookupThatFailsOffersToWriteOne() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        StoreScreens.signIn("u206", "tok206");
        server.route("/store/v0/lib/exchange_id", r -> new WebApiServer.Reply(500, "text/plain", new byte[0]));
        Activity comments = openComments(Catalog.B_LAKE);
        assertTrue(StoreScreens.windowTexts(comments).toString(), StoreScreens.windowTexts(comments).contains("写书评"));
    }

    /** The reply page of a review removed meanwhile shows the error view, as a page that fails to load does. */
    @Test
    public void replyPageOfARemovedReviewShowsTheErrorView() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        State.Comment review = server.state.addComment(Catalog.B_LAKE, null, "u300", "", "写得真好", 5);
        StoreScreens.signIn("u209", "tok209");
        Activity comments = openComments(Catalog.B_LAKE);
        server.state.removeComment(review.id, "u300");
        StoreScreens.tap(comments, "写得真好");
        android.view.View refresh = comments.findViewById(com.evlerio.readerbase.R.id.common__error__view__refresh);
        assertTrue(refresh != null && refresh.isShown());
    }

    /** Two quick finger taps on the like of a review's reply page, before the server answers, count one like. */
    @Test
    public void twoQuickLikeTapsOnTheReplyPageCountOneLike() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        State.Comment review = server.state.addComment(Catalog.B_LAKE, null, "u300", "", "写得真好", 5);
        StoreScreens.signIn("u204", "tok204");
        Activity comments = openComments(Catalog.B_LAKE);
        StoreScreens.tap(comments, "写得真好");
        android.widget.TextView like = comments.findViewById(R.id.store__reply_list_view__like_icon);
        int[] at = new int[2];
        like.getLocationInWindow(at);
        float x = at[0] + like.getWidth() / 2f, y = at[1] + like.getHeight() / 2f;
        for (int tap = 0; tap < 2; tap++) {
            long now = android.os.SystemClock.uptimeMillis();
            for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                like.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, x, y, 0));
            }
        }
        StoreScreens.settle();
        assertEquals(1, server.state.likeCount(review.id));
        assertEquals("1", like.getText().toString());
    }

    @Test
    public void longPressReportsAnothersReviewAndDeletesOnesOwn() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        State.Comment others = server.state.addComment(Catalog.B_LAKE, null, "u300", "", "写得真好", 5);
        State.Comment own = server.state.addComment(Catalog.B_LAKE, null, "u203", "", "我的旧书评", 3);
        StoreScreens.signIn("u203", "tok203");
        Activity comments = openComments(Catalog.B_LAKE);

        StoreScreens.longPress(comments, "写得真好");
        assertFalse(StoreScreens.windowTexts(comments).contains("删除"));
        StoreScreens.tap(comments, "举报");
        StoreScreens.tap(comments, "广告推广");
        assertEquals(java.util.Arrays.asList("u203:0"), server.state.comment(others.id).reports);

        StoreScreens.longPress(comments, "我的旧书评");
        StoreScreens.tap(comments, "删除");
        assertNull(server.state.comment(own.id));
        List<String> texts = StoreScreens.windowTexts(comments);
        assertFalse(texts.toString(), texts.contains("我的旧书评"));
        assertTrue(texts.toString(), texts.contains("写得真好"));
    }

    @Test
    public void holdingDeleteInTheTitleRemovesOneCharacter() throws Exception {
        StoreScreens.startHome();
        StoreScreens.signIn("u204", "tok204");
        Activity comments = openComments(Catalog.B_LAKE);
        StoreScreens.tap(comments, "写书评");
        EditText title = comments.findViewById(R.id.grade__main_view__title_input);
        title.setText("湖边灯塔");
        title.setSelection(4);
        // One press of the delete key, held for 400 ms.
        title.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DEL));
        Thread.sleep(400);
        title.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DEL));
        assertEquals("湖边灯", title.getText().toString());
    }
}
