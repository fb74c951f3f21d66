/*
 * Drives the breeding-video screens end to end under Robolectric. Before each test a server from
 * Await.serveMember starts and camera, audio and storage permissions are granted; after each test
 * the server stops. Each flow opens a screen from the intent the previous one started. The three
 * helpers always run in the same order: record runs the recorder and hands its result back, replay
 * runs the HTML player and answers through its JavaScript bridge, and upload registers a thumbnail
 * frame and taps submit. Tests then check the last record the server keeps under "birthvideo" or
 * "mating", or the toasts and button visibility that gate the upload.
 */
package works.tonny.mobile.demo6.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static works.tonny.mobile.demo6.Await.click;
import static works.tonny.mobile.demo6.Await.last;
import static works.tonny.mobile.demo6.Await.next;
import static works.tonny.mobile.demo6.Await.open;
import static works.tonny.mobile.demo6.Await.root;
import static works.tonny.mobile.demo6.Await.toast;
import static works.tonny.mobile.demo6.Await.type;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.view.*;
import android.widget.*;

import java.lang.reflect.*;
import java.nio.file.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import stubserver.StubServer;
import works.tonny.mobile.demo6.Await;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.breed.*;
import works.tonny.mobile.demo6.camera.VideoRecordActivity;

/** Breeding videos against the stand-in server: puppy-birth and mating videos, and the replay gate before the upload. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private StubServer server;

    @Before
    public void start() {
        server = Await.serveMember();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void birthVideoFromTheDamsNumbersToTheUpload() throws Exception {
        var dam = open(XiaoquanchushengAdd1Activity.class, new Intent());
        type(dam, R.id.mqzsh, "CSV-2019-002");
        type(dam, R.id.mqeh, "B1902");
        click(dam, R.id.button_submit);
        // The dam lookup answers asynchronously, so the test waits until the screen has started
        // its next activity before next(dam) reads it.
        Await.until("the dam's mating", () -> shadowOf(dam).peekNextStartedActivity() != null);

        var review = open(XiaoquanchushengAdd2Activity.class, next(dam));
        // The review must show proof number PZ2024001 for this dam, and the same value is checked
        // later as the stored provenum.
        assertTrue(Await.shows(root(review), "PZ2024001"));
        click(review, R.id.button_submit);
        var agreement = open(XiaoquanchushengAdd3Activity.class, next(review));
        click(agreement, R.id.button_submit);
        assertNull(shadowOf(agreement).peekNextStartedActivity());
        ((CheckBox) agreement.findViewById(R.id.agree)).setChecked(true);
        click(agreement, R.id.button_submit);

        var video = open(XiaoquanAddVideoActivity.class, next(agreement));
        // Record, replay to the end, then upload: the submit button stays hidden until playback
        // reports playEnded, as the third test checks.
        String clip = record(video);
        replay(video, "playEnded");
        upload(video, clip);
        Await.until("the upload", video::isFinishing);
        var stored = last(server, "birthvideo");
        assertEquals("PZ2024001", stored.get("provenum"));
        assertEquals("1", stored.get("birthVideoNum"));
        assertFalse(stored.get("video").isEmpty() || stored.get("videoImg").isEmpty());
    }

    @Test
    public void matingVideoUploadsThenAsksForTheFee() throws Exception {
        var form = open(PeiQuanxxAddActivity.class, new Intent());
        type(form, R.id.gqzsh, "CSV-2019-001");
        type(form, R.id.gqeh, "B1901");
        type(form, R.id.mqzsh, "CSV-2019-002");
        type(form, R.id.mqeh, "B1902");
        click(form, R.id.button_submit);
        Await.until("the verified pair", () -> shadowOf(form).peekNextStartedActivity() != null);
        var confirm = open(PeiQuanxxAddConfirmActivity.class, next(form));
        ((CheckBox) confirm.findViewById(R.id.agree)).setChecked(true);
        click(confirm, R.id.button_submit);

        var video = open(PeiQuanxxAddVideoActivity.class, next(confirm));
        String clip = record(video);
        replay(video, "playEnded");
        upload(video, clip);
        // Here the test waits for the payment-method dialog, not for the screen to finish as in
        // the birth flow.
        Await.until("the payment choice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("选择支付方式", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        var mating = last(server, "mating");
        assertEquals("CSV-2019-001", mating.get("fblood"));
        // The mating record is already stored with states 待支付 before any payment has been picked.
        assertEquals("待支付", mating.get("states"));
        assertFalse(mating.get("video").isEmpty());
    }

    @Test
    public void uploadStaysHiddenUntilPlayEndedAndAServerRefusalReturnsIt() throws Exception {
        // Opened directly with a proof number the server does not accept, so the upload at the end
        // is refused.
        Intent extras = new Intent().putExtra("provenum", "PZ-UNKNOWN").putExtra("birthVideoNum", "1");
        var video = open(XiaoquanAddVideoActivity.class, extras);
        View submit = video.findViewById(R.id.button_submit), replay = video.findViewById(R.id.button_replay);
        String clip = record(video);
        assertEquals(View.GONE, submit.getVisibility());

        // Backing out of the player counts as unfinished playback, so the clip can still be
        // replayed but not uploaded.
        replay(video, null);
        assertEquals("请完整播放视频后继续", toast());
        assertEquals(View.GONE, submit.getVisibility());
        assertEquals(View.VISIBLE, replay.getVisibility());

        // A playback error discards the clip: both buttons hide, and only a new recording brings
        // replay back, which record asserts.
        replay(video, "errorOnPlay");
        assertEquals("视频不能正常播放，请重新拍摄", toast());
        assertEquals(View.GONE, submit.getVisibility());
        assertEquals(View.GONE, replay.getVisibility());

        clip = record(video);
        replay(video, "playEnded");
        assertEquals(View.VISIBLE, submit.getVisibility());

        upload(video, clip);
        // The refusal arrives asynchronously as a toast carrying the server's message, so the test
        // polls for it.
        Await.until("the server's refusal", () -> "配犬证明编号不存在".equals(toast()));
        // After a refusal the screen stays open with submit still shown, ready for another tap.
        assertEquals(View.VISIBLE, submit.getVisibility());
        assertFalse(video.isFinishing());
    }

    @Test
    public void unknownDamOrMissingNumberStaysOnTheFirstStep() {
        var dam = open(XiaoquanchushengAdd1Activity.class, new Intent());
        click(dam, R.id.button_submit);
        assertEquals("请填写母犬血统证书号", toast());
        type(dam, R.id.mqzsh, "CSV-2019-002");
        click(dam, R.id.button_submit);
        assertEquals("请填写母犬耳号", toast());

        // With both fields filled but an ear number that does not match the dam, the server's
        // failure text comes back as a toast and no next screen starts.
        type(dam, R.id.mqeh, "X0000");
        click(dam, R.id.button_submit);
        Await.until("the server's answer", () -> "失败母犬血统证书号或耳号不正确".equals(toast()));
        assertNull(shadowOf(dam).peekNextStartedActivity());
    }

    /** Records with the recorder screen; MediaRecorder writes nothing here, so the test puts a small clip in its file. */
    private static String record(Activity video) throws Exception {
        // The video screen may already have started the recorder when it opened; only if it has
        // not does the test tap the record button.
        var asked = shadowOf(video).getNextStartedActivityForResult();
        if (asked == null) {
            click(video, R.id.button_record);
            asked = shadowOf(video).getNextStartedActivityForResult();
        }
        assertEquals(VideoRecordActivity.class.getName(), asked.intent.getComponent().getClassName());
        var recorder = open(VideoRecordActivity.class, asked.intent);
        // The first tap starts recording and the second stops it, after which the recorder must be
        // finishing with its result.
        click(recorder, R.id.button_record);
        click(recorder, R.id.button_record);
        assertTrue(recorder.isFinishing());
        Intent result = shadowOf(recorder).getResultIntent();
        String clip = result.getData().toString();
        Files.write(Paths.get(clip), new byte[4096]);
        // Delivered against the original request intent; the video screen must then show its
        // replay button.
        shadowOf(video).receiveResult(asked.intent, shadowOf(recorder).getResultCode(), result);
        assertEquals(View.VISIBLE, video.findViewById(R.id.button_replay).getVisibility());
        return clip;
    }

    /** Replays the clip; the page calls the bridge handler named (null: the user backs out). */
    private static void replay(Activity video, String handler) throws Exception {
        click(video, R.id.button_replay);
        var play = shadowOf(video).getNextStartedActivityForResult();
        var player = open(VideoPlayHtmlActivity.class, play.intent);
        if (handler == null) {
            player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else {
            // In the BridgeWebView shown, the object registered under AndroidJsBridge is a
            // package-private nested class, so handle must be made accessible before reflection
            // can invoke it.
            Object bridge = shadowOf((android.webkit.WebView) player.findViewById(R.id.web_view)).getJavascriptInterface("AndroidJsBridge");
            Method handle = bridge.getClass().getMethod("handle", String.class, String.class, String.class);
            handle.setAccessible(true);
            // Calls the named handler with the clip path as data and an empty callback id, so no
            // answer is sent back into the page.
            handle.invoke(bridge, handler, play.intent.getStringExtra("video"), "");
        }
        // The player reports by finishing; the test waits for that before passing its result code
        // back.
        Await.until("the player's answer", player::isFinishing);
        shadowOf(video).receiveResult(play.intent, shadowOf(player).getResultCode(), null);
    }

    /** Gives the clip a frame at 1 s for the thumbnail and taps submit. */
    private static void upload(Activity video, String clip) {
        // Frame times are in microseconds, so 1_000_000L is the 1 s mark; the bitmap is a blank 16
        // by 16 image.
        ShadowMediaMetadataRetriever.addFrame(clip, 1_000_000L, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        click(video, R.id.button_submit);
    }
}
