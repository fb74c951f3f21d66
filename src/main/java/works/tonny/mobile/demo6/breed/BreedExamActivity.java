/*
 * List of breeding inspection records for the member, loaded from the breed-exam URL through the
 * ListActivity2 base, which turns each map with parseItem and draws it with bind. Rows that carry
 * a url show a button labelled with their state; once the user confirms a dialog, a POST to that
 * url marks the row confirmed in place. handleResponse keeps the officials list from each
 * response, and the add menu passes it on to the new-record screen.
 */
package works.tonny.mobile.demo6.breed;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class BreedExamActivity extends ListActivity2<BreedExam> {
  /**
   * Filled from each list response; it is still null if the add menu is used before any response
   * arrives.
   */
  private ArrayList<Map<String, Object>> officials;


  @Override
  protected void bind(RecyclerViewHolder holder, int position, BreedExam item) {
    holder.setText(R.id.ename, item.getEname());
    holder.setText(R.id.cname, item.getCname());
    holder.setText(R.id.states, item.getStates());
    holder.setText(R.id.blood, item.getBlood());
    holder.setText(R.id.birthdate, item.getBirthdate());
    holder.setText(R.id.earid, item.getEarid());
    holder.setText(R.id.sex, item.getSex());
    holder.setText(R.id.date, item.getDate());
    holder.setText(R.id.name, item.getMember());
    holder.setText(R.id.gname, item.getName());
    holder.setText(R.id.mobile, item.getMobile());

    TextView statesView = holder.getView(R.id.states);

    // Only the two finished states are drawn in grey; every other state keeps the layout's text
    // color.
    switch (item.getStates()) {
      case "繁育官员已确认":
      case "已完成":
        statesView.setTextColor(Color.parseColor("#888888"));
        break;
    }

    // isNotEmpty treats both null and "" as no url, so those rows get no action button.
    if (StringUtils.isNotEmpty(item.getUrl())) {
      Log.info(item.getStates());
      holder.setText(R.id.action, item.getStates());
      holder.setVisible(R.id.action_bar, View.VISIBLE);
      // INVISIBLE keeps the state text's space in the row, so the layout does not shift when the
      // button shows.
      holder.setVisible(R.id.states, View.INVISIBLE);
      holder.setClickListener(R.id.action, v -> {
        new AlertDialog.Builder(this).setTitle("是否确定确认订单？")
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("确定", (dialog, which) -> {
                  verify(holder, item);
                  dialog.dismiss();
                }).create().show();

      });
    } else {
      holder.setVisible(R.id.action_bar, View.GONE);
      holder.setVisible(R.id.states, View.VISIBLE);
      // Clearing the listener matters because holders are reused across rows, and a row without a
      // url must not keep another row's handler.
      holder.setClickListener(R.id.action, null);
    }
  }

  public void verify(RecyclerViewHolder holder, BreedExam item) {
    // The confirm request goes to the row's own url, not to a fixed endpoint.
    RequestTask requestTask = new RequestTask(item.getUrl(), HttpRequest.Method.Post, HttpRequest.DataType.XML);
    requestTask.setRequestProcess(new RequestTask.RequestProcess() {

      @Override
      public void execute(Object response) {
        super.execute(response);
        Map<String, Object> tag = JsonParser.toObject((JSONObject) response, "s2m", "body", "tag");
        // On success only this item and its holder are updated, without reloading the list.
        if (tag != null && "success".equals(tag.get("type"))) {
          item.setStates("已确认");
          holder.setText(R.id.states, item.getStates());
          holder.setVisible(R.id.states, View.VISIBLE);
          holder.setVisible(R.id.action_bar, View.GONE);
        } else if (tag != null && "error".equals(tag.get("type"))) {
          Toast.makeText(BreedExamActivity.this, "确认失败", Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public void executeFailure(int code) {
        super.executeFailure(code);
        Toast.makeText(BreedExamActivity.this, "确认失败", Toast.LENGTH_SHORT).show();
      }
    });
    requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  protected void request(String url, boolean head) {
    super.request(url, head);
  }

  @Override
  protected String getUrl() {
    return CSVApplication.getUrl(R.string.url_breed_exam);
  }

  @Override
  protected BreedExam parseItem(Map<String, Object> item) {
    BreedExam exam = new BreedExam();
    exam.setName((String) item.get("name"));
    exam.setTitle((String) item.get("title"));
    exam.setCname((String) item.get("cname"));
    exam.setBlood((String) item.get("blood"));
    exam.setEname((String) item.get("ename"));
    exam.setBirthdate((String) item.get("birthdate"));
    exam.setDate((String) item.get("date"));
    exam.setStates((String) item.get("states"));
    exam.setSex((String) item.get("sex"));
    exam.setMobile((String) item.get("mobile"));
    exam.setEarid((String) item.get("earid"));
    exam.setUrl((String) item.get("url"));
    exam.setMember((String) item.get("member"));
    Log.info(item);
    return exam;
  }

  @Override
  protected void handleResponse(JSONObject response, boolean head) {
    // Officials are read from data/officials/list/item on each response.
    officials = JsonParser.toList(response, "data", "officials", "list", "item");
    Log.info(officials);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_xuetong_buzuo_apply, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_add:
        // Passes the officials from the latest response to the add screen.
        IntentUtils.startActivity(BreedExamActivity.this, BreedExamAddActivity.class, (Map<String, Object>) new HashMap<String, Object>() {{
          put("officials", officials);
        }});
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
    // No row click handlers; the only action in a row is the confirm button.
    return null;
  }

  @Override
  protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
    return null;
  }

  @Override
  protected int getItemLayout() {
    return R.layout.item_breed_exam;
  }
}
