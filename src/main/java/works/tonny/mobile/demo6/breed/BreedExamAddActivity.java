/*
 * Builds the breeding-exam application form from an officials list passed in the Intent and posts
 * it when the add menu item is tapped. create fills a spinner with one "name mobile" label per
 * official, in the same order as the list, so a spinner position indexes straight into officials.
 * submit checks the selection and both dog numbers, then sends them with the chosen official's id
 * and the date. On reply it either shows the server's error tag or confirms and closes the screen.
 */
package works.tonny.mobile.demo6.breed;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

/**
 * Application for a breeding exam: the dog (blood and ear numbers), the official chosen from the
 * "officials" extra (maps with id, name, mobile) and the exam date.
 */
public class BreedExamAddActivity extends AbstractActivity {

    private List<Map<String, Object>> officials;
    private Spinner officialView;

    @Override
    @SuppressWarnings("unchecked")
    protected void create() {
        setContentView(R.layout.activity_breed_exam_add);
        getActionBarWrapper().setTitle("繁育考试申请").setDisplayHomeAsUpEnabled(true);
        officials = (List<Map<String, Object>>) getIntent().getSerializableExtra("officials");
        // A missing extra becomes an empty list, so the spinner is empty and submit's range check
        // fails instead of dereferencing null.
        if (officials == null) officials = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // A missing key prints as "null" in the label: an official with name A and no mobile shows
        // as "A null".
        for (Map<String, Object> official : officials) names.add(official.get("name") + " " + official.get("mobile"));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        officialView = findViewById(R.id.official);
        officialView.setAdapter(adapter);
        activityHelper.makeItDate(R.id.date, Calendar.getInstance());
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
        int position = officialView.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 (AdapterView.INVALID_POSITION) when nothing is
        // selected, as with an empty list; the range check stops that before officials.get is
        // reached.
        if (!Assert.assertTrue(this, position >= 0 && position < officials.size(), "请选择繁育官员")) return;
        String blood = activityHelper.getValue(R.id.blood);
        if (!Assert.notNull(this, blood, "请填写血统证书号")) return;
        String earid = activityHelper.getValue(R.id.earid);
        if (!Assert.notNull(this, earid, "请填写耳号")) return;

        // This is the shared form-action endpoint that the owner-change form also posts to; the
        // action parameter names which operation is meant.
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "breedExam");
        // The cast assumes the id is stored as a String; any other type throws ClassCastException
        // here.
        task.addParam("officialId", (String) officials.get(position).get("id"));
        task.addParam("blood", blood);
        task.addParam("earid", earid);
        task.addParam("date", activityHelper.getValue(R.id.date));
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object object) {
                super.execute(object);
                // Reads s2m/body/tag from the reply. Only a tag whose type is "error" stops the
                // flow and shows its value; a missing tag or any other type counts as success.
                Map<String, Object> tag = JsonParser.toObject((JSONObject) object, "s2m", "body", "tag");
                if (tag != null && "error".equals(tag.get("type"))) {
                    Toast.makeText(BreedExamAddActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The exam list does not reload by itself; pulling it down shows the new record.
                Toast.makeText(BreedExamAddActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        // The thread pool keeps this request from queuing behind other AsyncTasks on the default
        // serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
