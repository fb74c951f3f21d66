/*
 * Collects a dog's blood and ear numbers and, from the add menu item, hands a DNA-test POST to the
 * payment flow. Both fields must pass Assert.notNull before any request is built. The task is not
 * run here: it goes to PayConfirmActivity.submit together with a label.
 */
package works.tonny.mobile.demo6.breed;

import android.view.Menu;
import android.view.MenuItem;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.pay.PayConfirmActivity;

/**
 * Form applying for a DNA test (DNA检测) of one of the member's dogs, given by its blood and ear
 * numbers; the returned payment record goes on to the payment screen.
 */
public class DNAActivity extends AbstractActivity implements Authed {

    @Override
    protected void create() {
        setContentView(R.layout.activity_dna_add);
        getActionBarWrapper().setTitle("DNA检测").setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_breed_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        String blood = activityHelper.getValue(R.id.blood);
        // A false result from any check ends submit before a request exists; blood is checked
        // first, then earid.
        if (!Assert.notNull(this, blood, "请填写血统证书号")) return;
        String earid = activityHelper.getValue(R.id.earid);
        if (!Assert.notNull(this, earid, "请填写耳号")) return;

        // Unlike the exam and owner-change forms, this one posts to its own dnaadd url rather than
        // the shared form-action url.
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_breed_dnaadd), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "dna");
        task.addParam("blood", blood);
        task.addParam("earid", earid);
        // Execution and the reply belong to PayConfirmActivity.submit; this screen stays open
        // until that flow acts.
        PayConfirmActivity.submit(this, task, "DNA检测");
    }
}
