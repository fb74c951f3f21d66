/*
 * Tests writing in the forum with a StubServer started by Await.serveMember, which provides
 * existing topics, replies, favorites, follows and messages. Screens are reached through the forum
 * tab (openIntent, popup) or opened directly with Await.open. Pickers are answered with
 * Robolectric activity results, such as the content URI that pickPicture sizes through
 * ShadowBitmapFactory. Outcomes are checked as toasts, widget state and server records. Await.has
 * takes a table and alternating field names and values.
 */
package works.tonny.mobile.demo6.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static works.tonny.mobile.demo6.Await.confirm;
import static works.tonny.mobile.demo6.Await.forum;
import static works.tonny.mobile.demo6.Await.has;
import static works.tonny.mobile.demo6.Await.open;
import static works.tonny.mobile.demo6.Await.topicList;
import static works.tonny.mobile.demo6.Await.type;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import works.tonny.mobile.demo6.Await;
import works.tonny.mobile.demo6.MainActivity;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.TopItem;

/** Writing in the forum (issue 8): replies, new topics and their review, favorites, follows, messages. */
@RunWith(RobolectricTestRunner.class)
public class ForumPostTest {

    /**
     * Replaced in start for every test, so record counts such as the four replies describe the
     * server's starting data.
     */
    private StubServer server;

    @Before
    public void start() {
        server = Await.serveMember();
        // Storage permission is granted so the album and video pickers can be started without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void replyNeedsTextAndSendsEmojiAndPhoto() {
        // Column 0, row 1 is the topic stored as t2, which the reply record is checked against
        // below.
        TopicViewActivity topic = open(TopicViewActivity.class, openIntent(0, 1));
        topic.findViewById(R.id.reply).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.et_sendmessage);
        dialog.findViewById(R.id.btn_send).performClick();
        assertEquals("请填写内容", getTextOfLatestToast());
        // The refused send stored nothing, so the count stays at the four starting replies.
        assertEquals(4, server.records("reply").size());

        dialog.findViewById(R.id.btn_face).performClick();
        ViewPager faces = dialog.findViewById(R.id.vp_contains);
        // The emoji pages are added to the pager asynchronously, so the test waits before clicking
        // the first face.
        Await.until("emoji panel", () -> faces.getChildCount() > 0);
        ((GridView) faces.getChildAt(0)).performItemClick(null, 0, 0);
        text.append("出门前先打疫苗");

        dialog.findViewById(R.id.album).performClick();
        pickPicture(topic, 1600, 1200);
        ImageView preview = dialog.findViewById(R.id.image_add1);
        // A 1600 by 1200 picture shows with a width of 1200 in the preview, so the dialog scales
        // large pictures down before showing them.
        assertEquals(1200, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        dialog.findViewById(R.id.btn_send).performClick();
        // The first face is inserted as the text code [微笑], ahead of the typed words.
        String content = "[微笑]出门前先打疫苗";
        Await.until("reply", () -> has(server, "reply", "card", "t2", "member", "test", "content", content) && !dialog.isShowing());
        assertFalse(has(server, "reply", "content", content, "imgs", ""));
        // The reply also sends a message to the topic's author.
        assertTrue(has(server, "bbsmsg", "to", "zhangsan", "content", content));
        assertEquals("回复成功", getTextOfLatestToast());
    }

    @Test
    public void replyTakesNinePicturesAndSurvivesAPickWithoutOne() {
        TopicViewActivity topic = open(TopicViewActivity.class, openIntent(0, 1));
        topic.findViewById(R.id.reply).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.album).performClick();
        // An OK result without data is the pick without a picture; the dialog toasts an error and
        // adds no preview.
        shadowOf(topic).receiveResult(shadowOf(topic).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("出了点问题", getTextOfLatestToast());
        assertEquals(View.GONE, dialog.findViewById(R.id.image_add1).getVisibility());

        for (int i = 1; i <= 9; i++) {
            dialog.findViewById(R.id.album).performClick();
            pickPicture(topic, 40, 30);
        }
        // Nine picks fill the preview slots image_add1 through image_add9.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.image_add9).getVisibility());
        dialog.findViewById(R.id.album).performClick();
        // A tenth album click is refused with a toast.
        assertEquals("最多只能添加9张图片", getTextOfLatestToast());
    }

    @Test
    public void mentionPickedOrNotAndDeletedWholeKeepsTheText() {
        TopicViewActivity topic = open(TopicViewActivity.class, openIntent(0, 1));
        topic.findViewById(R.id.reply).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.et_sendmessage);
        dialog.findViewById(R.id.btn_at).performClick();
        // A cancelled member pick must leave the text empty.
        shadowOf(topic).receiveResult(shadowOf(topic).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("", text.getText().toString());

        dialog.findViewById(R.id.btn_at).performClick();
        Fan fan = new Fan();
        fan.setId("zhangsan");
        fan.setNickname("娜娜");
        // The picked member arrives as a serializable Fan under the member extra and is inserted
        // as @ plus the nickname and a space.
        shadowOf(topic).receiveResult(shadowOf(topic).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("member", fan));
        text.append("记得驱虫");
        assertEquals("@娜娜 记得驱虫", text.getText().toString());
        // Deleting one character inside the mention removes all of it, leaving only the words
        // typed after it.
        text.getText().delete(2, 3);
        assertEquals("记得驱虫", text.getText().toString());
    }

    @Test
    public void newTopicWaitsForReviewIsApprovedAndListed() {
        MainActivity main = forum();
        main.findViewById(R.id.add_topic).performClick();
        // The add button opens a popup; its add_topic item leads to a dialog whose add_text choice
        // starts the post screen.
        popup().findViewById(R.id.add_topic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_text).performClick();
        ReplyActivity post = open(ReplyActivity.class, shadowOf(main).getNextStartedActivity());
        type(post, R.id.title, "幼犬驱虫时间表");
        type(post, R.id.content, "满月开始，每月一次。");
        post.findViewById(R.id.button_submit).performClick();
        // After submit the screen shows an AlertDialog about review, and the post closes once it
        // is confirmed.
        Await.until("review notice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        confirm();
        Await.until("closed", post::isFinishing);
        // New topics are stored with isShow 0, so they stay off the list until approved.
        assertTrue(has(server, "topic", "column", "c01", "member", "test", "name", "幼犬驱虫时间表", "isShow", "0"));

        MainActivity moderator = forum();
        moderator.findViewById(R.id.add_topic).performClick();
        // The same popup's check_topic item opens the pending list for the signed-in member.
        popup().findViewById(R.id.check_topic).performClick();
        TopicCheckListActivity pending = open(TopicCheckListActivity.class, shadowOf(moderator).getNextStartedActivity());
        ListView rows = pending.findViewById(R.id.list_view);
        // Two topics are pending: one from the server's data and the one just posted, in no fixed
        // order.
        Await.until("pending", () -> rows.getCount() == 2);
        // The row is chosen by title, since the order of the two pending topics is not fixed.
        int row = "幼犬驱虫时间表".equals(((Map<?, ?>) rows.getItemAtPosition(0)).get("name")) ? 0 : 1;
        rows.performItemClick(null, row, row);
        TopicCheckActivity check = open(TopicCheckActivity.class, shadowOf(pending).getNextStartedActivity());
        // The check_in menu item approves the topic, which sets isShow to 1.
        shadowOf(check).clickMenuItem(R.id.check_in);
        Await.until("approved", check::isFinishing);
        assertTrue(has(server, "topic", "name", "幼犬驱虫时间表", "isShow", "1"));

        MainActivity later = forum();
        // A freshly built forum tab must now list the approved topic.
        Await.until("listed", () -> Await.shows(later.getWindow().getDecorView(), "幼犬驱虫时间表"));
    }

    @Test
    public void postingChecksTitleContentAndNinePicturesThenSendsAVideo() {
        ReplyActivity post = post("picture");
        post.findViewById(R.id.button_submit).performClick();
        // Validation asks for the title first, then the content, and neither refusal stores a
        // topic.
        assertEquals("请填写标题", getTextOfLatestToast());
        type(post, R.id.title, "九张图");
        post.findViewById(R.id.button_submit).performClick();
        assertEquals("请填写内容", getTextOfLatestToast());
        assertFalse(has(server, "topic", "name", "九张图"));
        for (int i = 1; i <= 9; i++) {
            post.findViewById(R.id.album).performClick();
            pickPicture(post, 40, 30);
        }
        // Each picked picture adds one child to the pictures container.
        assertEquals(9, ((ViewGroup) post.findViewById(R.id.pictures)).getChildCount());
        post.findViewById(R.id.album).performClick();
        assertEquals("最多只能添加9张图片", getTextOfLatestToast());
        // The tenth click is refused without starting a picker.
        assertNull(shadowOf(post).getNextStartedActivityForResult());
        type(post, R.id.content, "都在这里");
        post.findViewById(R.id.button_submit).performClick();
        // The stored imgs field is a comma-separated list, so nine entries split into nine parts.
        Await.until("9 pictures", () -> server.records("topic").stream().anyMatch(t -> "九张图".equals(t.get("name")) && t.get("imgs").split(",").length == 9));

        ReplyActivity video = post("video");
        type(video, R.id.title, "训练视频");
        type(video, R.id.content, "看看这段");
        video.findViewById(R.id.button_submit).performClick();
        // Video mode refuses to post until a video is chosen.
        assertEquals("请选择视频", getTextOfLatestToast());
        video.findViewById(R.id.album).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(video).getNextStartedActivityForResult();
        Uri clip = Uri.parse("content://media/external/video/media/3");
        // The clip URI is given 2048 bytes of content, which the screen shows as 2KB (2048 /
        // 1024).
        shadowOf(video.getContentResolver()).registerInputStream(clip, new ByteArrayInputStream(new byte[2048]));
        shadowOf(video).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(clip));
        assertTrue(Await.shows(video.getWindow().getDecorView(), "视频：2KB"));
        video.findViewById(R.id.button_submit).performClick();
        // The video topic also waits for review with isShow 0, and its videoPath must be
        // non-empty.
        Await.until("video topic", () -> has(server, "topic", "name", "训练视频", "isShow", "0") && !has(server, "topic", "name", "训练视频", "videoPath", ""));
    }

    @Test
    public void favoritesOpenShareCommentAndRemove() {
        // Opened with a null intent; the list comes from the server's favorites for the signed-in
        // member.
        FavoriteActivity favorites = open(FavoriteActivity.class, null);
        RecyclerView rows = favorites.findViewById(R.id.top_list);
        Await.until("favorites", () -> rows.getAdapter().getItemCount() == 1);
        View item = row(rows, 0);
        item.performClick();
        // Tapping the row opens the topic, passing it as a serializable TopItem under the data
        // extra.
        assertEquals("t3", ((TopItem) shadowOf(favorites).getNextStartedActivity().getSerializableExtra("data")).getId());
        item.findViewById(R.id.share).performClick();
        // Sharing starts a text share whose text ends with the topic's link for id t3.
        assertTrue(shadowOf(favorites).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("fxcardinfo.jsp?id=t3"));

        item.findViewById(R.id.comment).performClick();
        // The comment button opens the post screen for a reply to the favorite's topic.
        ReplyActivity comment = open(ReplyActivity.class, shadowOf(favorites).getNextStartedActivity());
        type(comment, R.id.content, "收藏备用");
        comment.findViewById(R.id.button_submit).performClick();
        Await.until("comment", comment::isFinishing);
        assertTrue(has(server, "reply", "card", "t3", "member", "test", "content", "收藏备用"));

        item.findViewById(R.id.delete).performClick();
        // Removal asks for confirmation first, and the row disappears only after the server drops
        // the favorite.
        confirm();
        Await.until("removed", () -> rows.getAdapter().getItemCount() == 0);
        assertFalse(has(server, "favorite", "member", "test", "card", "t3"));
    }

    @Test
    public void followThenOpenTheMemberAndUnfollow() {
        Intent open = openIntent(5, 0);
        // Column 5, row 0 is a video topic, which opens VideoTopicActivity rather than the text
        // topic screen.
        assertEquals(VideoTopicActivity.class.getName(), open.getComponent().getClassName());
        VideoTopicActivity video = open(VideoTopicActivity.class, open);
        // The action button follows the topic's author, stored as a follow record from the member
        // to the target guest01.
        video.findViewById(R.id.action).performClick();
        Await.until("follow", () -> has(server, "follow", "member", "test", "target", "guest01"));

        FollowActivity follows = open(FollowActivity.class, null);
        RecyclerView rows = follows.findViewById(R.id.top_list);
        // The new follow joins one already on the server, and it is expected at row 1.
        Await.until("followed", () -> rows.getAdapter().getItemCount() == 2);
        View guest = row(rows, 1);
        guest.performClick();
        FollowDetailActivity member = open(FollowDetailActivity.class, shadowOf(follows).getNextStartedActivity());
        // The member's page lists ten of that member's topics under a header with the nickname.
        Await.until("topics", () -> ((RecyclerView) member.findViewById(R.id.top_list)).getAdapter().getItemCount() == 10);
        View header = member.getWindow().getDecorView();
        assertTrue(Await.shows(header, "强子") && Await.shows(header, "1"));

        // The follow row's action button unfollows after confirmation, which removes the row and
        // the record.
        guest.findViewById(R.id.action).performClick();
        confirm();
        Await.until("unfollowed", () -> rows.getAdapter().getItemCount() == 1);
        assertFalse(has(server, "follow", "member", "test", "target", "guest01"));

    }

    @Test
    public void messageOpensItsReplyThread() {
        MyMessageActivity messages = open(MyMessageActivity.class, null);
        RecyclerView rows = messages.findViewById(R.id.top_list);
        Await.until("message", () -> rows.getAdapter().getItemCount() == 1 && Await.shows(rows, "很实用，收藏了！"));
        row(rows, 0).findViewById(R.id.bnt_reply).performClick();
        Intent thread = shadowOf(messages).getNextStartedActivity();
        // The message's reply button opens the reply thread screen with the reply's id, r1,
        // compared together with the class name.
        assertEquals(TopicReplyListActivity.class.getName() + "r1", thread.getComponent().getClassName() + thread.getStringExtra("id"));
    }

    // ---- helpers ----

    /** What the forum tab starts when the row-th topic of its page-th column is tapped. */
    private static Intent openIntent(int page, int row) {
        // Each call builds a new main screen with the forum tab selected.
        MainActivity main = forum();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(page).select();
        // The column's RecyclerView and the row's view holder both appear only after loading,
        // hence waiting on both.
        Await.until("page " + page, () -> topicList(page) != null && topicList(page).findViewHolderForAdapterPosition(row) != null);
        row(topicList(page), row).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Answers the picture picker the screen just started with a width x height picture. */
    private static void pickPicture(Activity activity, int width, int height) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // System.nanoTime makes each picture URI distinct, so the size hints for different picks
        // do not overwrite each other.
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        // Robolectric decodes this URI to a bitmap of the hinted size, which is what the screens
        // scale and preview.
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, width, height);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The post screen as the forum tab's add dialog opens it for the first column. */
    private static ReplyActivity post(String mode) {
        // The post screen takes the column as columnId and the kind of post as mode, picture or
        // video in these tests.
        return open(ReplyActivity.class, new Intent().putExtra("columnId", "c01").putExtra("mode", mode));
    }

    private static View popup() {
        // The forum's add button shows a PopupWindow, not a dialog, so its content is read from
        // the application's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static View row(RecyclerView list, int position) {
        // Returns null for a position not laid out yet; callers wait for the holder before using
        // this.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
