/*
 * Robolectric tests for mating-certificate numbers, mating information up to the video step,
 * service bookings, the breeding exam list and the birth-video screen, each test using its own
 * stub server. The tests move through screens with `next` and `started`. They check the stub
 * server's last `order`, `apply`, `verify`, `booking` or `exam` record. `refused` covers
 * rejections: it expects a toast and no started activity. `row` finds a list row by its text in
 * either a `RecyclerView` or a `ListView`, and the mating forms are filled in a fixed order
 * through `fill`.
 */
package works.tonny.mobile.demo6.breed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static works.tonny.mobile.demo6.Await.build;
import static works.tonny.mobile.demo6.Await.find;
import static works.tonny.mobile.demo6.Await.last;
import static works.tonny.mobile.demo6.Await.next;
import static works.tonny.mobile.demo6.Await.root;
import static works.tonny.mobile.demo6.Await.started;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import works.tonny.mobile.demo6.Await;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.dog.BookServiceActivity;
import works.tonny.mobile.demo6.dog.BookServiceConfirm2Activity;
import works.tonny.mobile.demo6.dog.BookServiceListActivity;
import works.tonny.mobile.demo6.dog.BookServiceViewActivity;
import works.tonny.mobile.demo6.pay.PayConfirmActivity;

/** Mating-certificate numbers, mating information up to the video step, bookings, the breeding exam. */
@RunWith(RobolectricTestRunner.class)
public class MatingTest {

    private StubServer server;

    @Before
    public void start() {
        server = Await.serveMember();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void certificateNumbersAppliedForAndListed() {
        // The controller is kept instead of using `build` so that the same list can be taken
        // through its lifecycle later in the test.
        ActivityController<PeiquanZhengmingListActivity> list = Robolectric.buildActivity(PeiquanZhengmingListActivity.class).setup();
        row(list.get(), "证明编号：PZ2024102");
        shadowOf(list.get()).clickMenuItem(R.id.action_add);
        Activity form = next(list.get(), PeiquanZhengmingAddActivity.class);
        // Two increments and one decrement on the number picker before submitting.
        form.findViewById(R.id.num_right).performClick();
        form.findViewById(R.id.num_right).performClick();
        form.findViewById(R.id.num_left).performClick();
        form.findViewById(R.id.button_submit).performClick();
        // This business takes payment through a pay-method dialog, not through
        // `PayConfirmActivity`.
        Await.until("the pay dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("选择支付方式", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals("100.00", last(server, "order").get("balance"));

        list.pause().stop().restart().start().resume();
        // `provenum` holds comma-separated numbers, and index 1 is the second one applied for.
        // After the stop-and-restart round, the list must show a row for that number.
        row(list.get(), "证明编号：" + last(server, "apply").get("provenum").split(",")[1]);
    }

    @Test
    public void matingInformationVerifiedThenHandsOnToVideo() {
        Activity list = build(PeiquanZhengmingActivity.class);
        row(list, "PZ2022001").performClick();
        Activity view = next(list, PeiqzmViewActivity.class);
        assertTrue(Await.shows(root(view), "配犬证明编号：PZ2022001"));
        // The certificate number shows at once, while the litter count appears only after the
        // server's record for the certificate arrives.
        Await.until("the server's record", () -> Await.shows(root(view), "产仔数：2"));

        shadowOf(list).clickMenuItem(R.id.action_add);
        Activity form = next(list, PeiQuanxxAddActivity.class);
        fill(form, "CSV-2019-001", "B1901", "CSV-2019-002", "B1902");
        form.findViewById(R.id.button_submit).performClick();
        Activity confirm = next(form, PeiQuanxxAddConfirmActivity.class);
        // The confirmation text begins with the sire's name and pedigree number, followed by the
        // dam.
        assertTrue(((TextView) confirm.findViewById(R.id.content)).getText().toString().startsWith("公犬雷霆（CSV-2019-001）与母犬闪电"));
        confirm.findViewById(R.id.button_submit).performClick();
        // Submitting without the agreement box ticked must start nothing.
        assertNull("no agreement, no video step", shadowOf(confirm).getNextStartedActivity());
        ((CheckBox) confirm.findViewById(R.id.agree)).setChecked(true);
        confirm.findViewById(R.id.button_submit).performClick();
        Intent video = started(confirm, PeiQuanxxAddVideoActivity.class);
        // The video step receives the id of the verify record the server just stored, along with
        // the dam's pedigree number.
        assertEquals(last(server, "verify").get("id"), video.getStringExtra("id"));
        assertEquals("CSV-2019-002", video.getStringExtra("blood2"));
    }

    @Test
    public void matingInformationRefusedWhenTheDogsDoNotMatch() {
        Activity form = build(PeiQuanxxAddActivity.class);
        fill(form, "CSV-2019-001", "B1901", "CSV-2019-002", "");
        form.findViewById(R.id.button_submit).performClick();
        // An empty dam ear number is caught locally, so the toast is there without a wait.
        assertEquals("请填写母犬耳号", ShadowToast.getTextOfLatestToast());

        // The sire's ear number is wrong here; the next fill keeps a correct sire and pairs it
        // with a dog whose pedigree does not fit as the dam.
        fill(form, "CSV-2019-001", "B1902", "CSV-2019-002", "B1902");
        refused(form, "失败公犬血统证书号或耳号不正确");
        fill(form, "CSV-2019-001", "B1901", "CSV-2022-010", "D2210");
        refused(form, "失败母犬血统证书号或耳号不正确");
        // Neither refusal may leave a verify record behind.
        assertTrue(server.records("verify").isEmpty());
    }

    @Test
    public void bookingThroughTheAgreementToPayment() {
        BookServiceListActivity list = build(BookServiceListActivity.class);
        View booked = row(list, "雷霆");
        ListView rows = (ListView) booked.getParent();
        // Booked services sit in a `ListView`, whose item click needs the row's position, found
        // with `getPositionForView`.
        rows.performItemClick(booked, rows.getPositionForView(booked), 0);
        Activity view = next(list, BookServiceViewActivity.class);
        Await.until("the booking", () -> Await.shows(root(view), "采集口腔黏膜样本"));

        shadowOf(list).clickMenuItem(R.id.action_book);
        // The book action offers a list dialog, and item 1 leads to the dog picker.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Activity dogs = next(list, BookServiceActivity.class);
        // Waits for the dog list, then presses next with no dog ticked to get the selection toast.
        row(dogs, "闪电");
        dogs.findViewById(R.id.button_next).performClick();
        assertEquals("请选择犬只", ShadowToast.getTextOfLatestToast());
        row(dogs, "闪电").performClick();
        row(dogs, "小雷").performClick();
        dogs.findViewById(R.id.button_next).performClick();

        Activity confirm = next(dogs, BookServiceConfirm2Activity.class);
        row(confirm, "CSV-2022-010");
        // Clearing dialogs makes the null assertion below prove that the unagreed submit opened no
        // dialog.
        ShadowDialog.reset();
        shadowOf(confirm).clickMenuItem(R.id.action_submit);
        assertEquals("点击红色圆圈确认", ShadowToast.getTextOfLatestToast());
        assertNull("no agreement, no booking", ShadowDialog.getLatestDialog());

        ((CheckBox) confirm.findViewById(R.id.checkbox_agree)).setChecked(true);
        shadowOf(confirm).clickMenuItem(R.id.action_submit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent pay = started(confirm, PayConfirmActivity.class);
        assertEquals("appointmentPay", pay.getStringExtra("action"));
        assertEquals("400.00", pay.getStringExtra("balance"));
        assertEquals("髋关节X光评定", last(server, "booking").get("title"));
        // The booking record and the payment screen must share one `alipayId`.
        assertEquals(pay.getStringExtra("alipayId"), last(server, "booking").get("alipayId"));
    }

    @Test
    public void examApplicationListedThenConfirmed() {
        Activity list = build(BreedExamActivity.class);
        row(list, "CSV-2019-002");
        shadowOf(list).clickMenuItem(R.id.action_add);
        Activity form = next(list, BreedExamAddActivity.class);
        ((Spinner) form.findViewById(R.id.official)).setSelection(1);
        ((TextView) form.findViewById(R.id.blood)).setText("CSV-2022-010");
        ((TextView) form.findViewById(R.id.earid)).setText("D2210");
        shadowOf(form).clickMenuItem(R.id.action_add);
        Await.until("the application", form::isFinishing);
        // The same map is read again after the confirmation, so the final check depends on `last`
        // returning a record that reflects later server changes.
        Map<String, String> exam = last(server, "exam");
        assertEquals("孙丽", exam.get("name"));

        View row = row(build(BreedExamActivity.class), "CSV-2022-010");
        // The row's action button asks for confirmation first; the row must then show the
        // confirmed state.
        row.findViewById(R.id.action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the confirmation", () -> Await.shows(row, "已确认"));
        assertEquals("已确认", exam.get("states"));
    }

    @Test
    public void examRowReusedForAFinishedExamShowsItsStatusOnly() {
        Activity list = build(BreedExamActivity.class);
        RecyclerView rows = list.findViewById(R.id.top_list);
        View pending = row(list, "CSV-2019-001");
        int finished = rows.getChildAdapterPosition(row(list, "CSV-2019-002"));
        // the pending exam's row view bound again to the finished one, as a scroll does
        ((RecyclerView.Adapter) rows.getAdapter()).onBindViewHolder(rows.getChildViewHolder(pending), finished);
        assertEquals(View.GONE, pending.findViewById(R.id.action_bar).getVisibility());
        assertEquals(View.VISIBLE, pending.findViewById(R.id.states).getVisibility());
    }

    @Test
    public void birthVideoWithoutAFrameOffersRecordAndSubmitAgain() throws Exception {
        // Camera, audio and storage permissions are granted before the activity opens, so that it
        // can start the recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity video = Await.open(XiaoquanAddVideoActivity.class, new Intent().putExtra("provenum", "PZ2024001"));
        File clip = new File(video.getCacheDir(), "clip.mp4");
        // The clip is 4096 zero bytes, not a playable video, so the submit below ends in the
        // frame-capture failure toast.
        Files.write(clip.toPath(), new byte[4096]);
        // The activity has already started a recorder for a result on opening, and it is answered
        // with the clip's path as the returned data.
        Intent recorder = shadowOf(video).getNextStartedActivityForResult().intent;
        shadowOf(video).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.parse(clip.getPath())));
        video.findViewById(R.id.button_replay).performClick();
        // Replay starts another activity for a result, and it is answered with OK and no data.
        shadowOf(video).receiveResult(shadowOf(video).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        video.findViewById(R.id.button_submit).performClick();
        Await.until("the frame capture's failure", () -> ShadowToast.getTextOfLatestToast() != null);
        // After the failure both submit and record stay visible, so the user can record again or
        // submit again.
        assertEquals(View.VISIBLE, video.findViewById(R.id.button_submit).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.button_record).getVisibility());
    }

    private static void refused(Activity form, String message) {
        ShadowToast.reset();
        // Unlike the business forms, mating information is submitted with a button, not with a
        // menu item.
        form.findViewById(R.id.button_submit).performClick();
        Await.until(message, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    /** Sire's blood and ear number, dam's blood and ear number. */
    private static void fill(Activity form, String... texts) {
        // The order is sire pedigree, sire ear number, dam pedigree, dam ear number; `texts` needs
        // at least four entries, and an empty string clears a field.
        int[] ids = {R.id.gqzsh, R.id.gqeh, R.id.mqzsh, R.id.mqeh};
        for (int i = 0; i < ids.length; i++) ((TextView) form.findViewById(ids[i])).setText(texts[i]);
    }

    /** The list row (of a RecyclerView or ListView) that shows text, once it is there. */
    private static View row(Activity list, String text) {
        Await.until(text, () -> find(root(list), text) != null);
        View v = find(root(list), text);
        while (!(v.getParent() instanceof RecyclerView || v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }
}
