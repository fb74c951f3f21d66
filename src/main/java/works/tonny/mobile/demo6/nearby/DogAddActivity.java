/*
 * Lists the user's own dogs so that some can be selected, optionally marked for sale with a price,
 * and submitted as nearby kennel dogs. A search box and spinner rebuild the list URL and reload
 * the list. Each fetched row starts unselected, not for sale, priced 0.00, with its price box
 * hidden. Click listeners keep each row map's add, sale and price values in step with the row's
 * widgets. The submit menu action posts the rows whose add value is true as a JSON array and
 * finishes with RESULT_OK on success.
 */
package works.tonny.mobile.demo6.nearby;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.MultiViewAdapter;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.common.EditDialog;
import works.tonny.mobile.demo6.dog.DogXuetongViewActivity;

public class DogAddActivity extends ListActivity implements Authed {

	@Override
	protected Class getViewClass() {
		return DogXuetongViewActivity.class;
	}

	

	@Override
	protected String[] getDataPath() {
		return new String[]{ "data", "list", "item" };
	}

	@Override
	protected String getUrl() {
		return listUrl;
	}

	/**
	 * baseUrl is the unfiltered list address; listUrl is what getUrl returns and is rebuilt from
	 * baseUrl on each search, so filters never pile up.
	 */
	private String baseUrl;
	private String listUrl;

	@Override
	protected void beforeCreate() {
		addMapping("blood", R.id.mc);
		addMapping("cname", R.id.zwm);
		addMapping("ename", R.id.ywm);
		addMapping("earid", R.id.eh);
		addMapping("status", R.id.zt);
		addMapping("member", R.id.member);
		addMapping("zticon", R.id.ic_zt);
		addMapping("add", R.id.add);
		addMapping("sale", R.id.sale);
		addMapping("price", R.id.price);
		addMapping("pricec", R.id.pricec);
		// listUrl starts equal to baseUrl, so the first load is unfiltered.
		baseUrl = CSVApplication.getUrl(R.string.url_dog_mine);
		listUrl = baseUrl;
		final Spinner spinner = findViewById(R.id.search_spinner);
		List<String> list = new ArrayList<String>();
		list.add("血统证书号");
		list.add("耳号");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.item_query_spinner, list);
		adapter.setDropDownViewResource(R.layout.item_query_spinner_dropdown);
		spinner.setAdapter(adapter);
		activityHelper.setOnClickHandler(R.id.bnt_search, view -> {
			String query = ((TextView) findViewById(R.id.qzcx)).getText().toString();
			String select = spinner.getSelectedItem().toString();
			// An empty query only shows a prompt and leaves listUrl unchanged.
			if(StringUtils.isEmpty(query)){
				Toast.makeText(this,"请输入查询条件",Toast.LENGTH_SHORT).show();
				return;
			}
			// The first spinner entry gives checktype 1 and the second gives checktype 2; for
			// example, the second entry with query A12 gives baseUrl + "?checktype=2&name=A12".
			if ("血统证书号".equals(select)) {
				listUrl = baseUrl + "?checktype=1&name=" + query;
			}
			if ("耳号".equals(select)) {
				listUrl = baseUrl + "?checktype=2&name=" + query;
			}
			getData();
		});
	}

	@Override
	protected void afterCreate() {
		super.afterCreate();
		// Rows without a sale key get sale false and price 0.00 here, so submit always finds both.
		listFragment.setViewClickListener(R.id.add, new MultiViewAdapter.OnClickListener() {
			@Override
			public void onClick(View view, IDLinkedHashMap idLinkedHashMap, int position) {
				boolean checked = ((CheckBox) view).isChecked();
				idLinkedHashMap.put("add", checked);
				if(!idLinkedHashMap.containsKey("sale")){
					idLinkedHashMap.put("sale", false);
					idLinkedHashMap.put("price", "0.00");
				}
				if(!checked){
					// Climbing four parents reaches a container holding the row's pricec and sale
					// views; this depends on the nesting in item_dogadd_result, and changing that
					// layout breaks these lookups.
					LinearLayout priceBox = (LinearLayout) ((ViewGroup)view.getParent().getParent().getParent().getParent()).findViewById(R.id.pricec);
					CheckBox sale = (CheckBox) ((ViewGroup)view.getParent().getParent().getParent().getParent()).findViewById(R.id.sale);
					priceBox.setVisibility(View.GONE);
					// The hidden state is stored in the row map as well as on the view, under the
					// same ".visible" key that requested seeds.
					idLinkedHashMap.put(R.id.pricec + ".visible",View.GONE);
					sale.setChecked(false);
				}
			}
		});
		listFragment.setViewClickListener(R.id.sale, new MultiViewAdapter.OnClickListener() {
			@Override
			public void onClick(View view, IDLinkedHashMap idLinkedHashMap, int position) {
				// Ticking sale shows the price box and also ticks add, so a dog for sale is among
				// the rows that submit collects; unticking only hides the box.
				boolean checked = ((CheckBox) view).isChecked();
				LinearLayout priceBox = (LinearLayout) ((ViewGroup)view.getParent().getParent().getParent().getParent()).findViewById(R.id.pricec);
				CheckBox add = (CheckBox) ((ViewGroup)view.getParent().getParent().getParent().getParent()).findViewById(R.id.add);
				priceBox.setVisibility(checked ? View.VISIBLE : View.GONE);
				idLinkedHashMap.put("sale", checked);
				if(checked){
					add.setChecked(true);
					idLinkedHashMap.put("add", checked);
					// An existing price is kept, so ticking sale again restores the last value
					// entered.
					if(!idLinkedHashMap.containsKey("price"))
						idLinkedHashMap.put("price", "0.00");
					idLinkedHashMap.put(R.id.pricec + ".visible",View.VISIBLE);
				}else {
					idLinkedHashMap.put(R.id.pricec + ".visible",View.GONE);
				}
			}
		});
		listFragment.setViewClickListener(R.id.price, new MultiViewAdapter.OnClickListener() {
			@Override
			public void onClick(View view, IDLinkedHashMap idLinkedHashMap, int position) {
				final TextView priceView = (TextView) view;
				// The watcher is attached only while the dialog's number is set, so a row view
				// reused for another row carries no watcher writing into this row.
				final TextWatcher watcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// The CharSequence itself is stored; submit turns it into a String with
						// toString.
						idLinkedHashMap.put("price",s);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				};
				// The dialog starts from the price currently shown; the watcher copies the new
				// text into the row's price key only during this setText.
				EditDialog editDialog = EditDialog.newInstance(DogAddActivity.this, priceView.getText().toString());
				editDialog.setOnSetListener(new EditDialog.OnSetListener() {
					@Override
					public void onChange(String number) {
						priceView.addTextChangedListener(watcher);
						priceView.setText(number);
						priceView.removeTextChangedListener(watcher);
					}
				});
				editDialog.show();
			}
		});

	}

	@Override
	protected void requested(JSONObject jsonObject, List<Map<String, Object>> list) {
		// Seeds defaults in each fetched record so the listeners and submit find add, sale, price
		// and the price-box visibility already set.
		for(Map<String,Object> map : list){
			map.put("add",false);
			map.put("sale",false);
			map.put("price","0.00");
			// price container starts hidden
			map.put(R.id.pricec + ".visible", View.GONE);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing removes any items already in the menu, so only menu_nearby_dog's items remain.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_nearby_dog, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_submit) {
			// The selection is read from the adapter's row maps, not from the checkboxes; a row
			// counts only when its add value is true.
			List<IDLinkedHashMap> list =  listFragment.getmAdapter().getData();
			ArrayList<IDLinkedHashMap> added = new ArrayList<>();
			for(IDLinkedHashMap map : list){
				if(map.containsKey("add") && (boolean)map.get("add")){
					added.add(map);
				}
			}
			// Exceptions from building or starting the request are printed, and the menu event
			// still reaches the superclass.
			try {
				submit(added);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getContentLayout() {
		return R.layout.activity_dog_mine;
	}

	/**
	 * Builds one entry per selected row holding its blood value and a money value, serialises the
	 * entries into the dogjs parameter, and posts them with action addCsvNearbyHouseDog; the reply
	 * is requested as XML and handled as a JSONObject.
	 */
	void submit(ArrayList<IDLinkedHashMap> list) {
		RequestTask task = new RequestTask(CSVApplication
				.getUrl(R.string.url_nearby_quansheadd), HttpRequest.Method.Post,
				HttpRequest.DataType.XML);
		task.addParam("action", "addCsvNearbyHouseDog");
		List<Map<String,Object>> params = new ArrayList<>();
		for(IDLinkedHashMap map : list){
			Map<String,Object> dog = new HashMap<>();
			dog.put("blood",map.get("blood"));
			Boolean sale = (Boolean)map.get("sale");
			// money is the entered price only when sale is true; for example, sale true with price
			// 120 gives "120", while a row added without sale gives "0.00".
			if(sale != null && sale.equals(true)){
				dog.put("money",map.get("price").toString());
			}else{
				dog.put("money","0.00");
			}
			params.add(dog);
		}
		JSONArray jsonArray = JsonParser.toJsonArray(params);
		task.addParam("dogjs",jsonArray.toString());
		// With no selected rows, the submit stops here before the task is started.
		if (!Assert.assertTrue(this, jsonArray.length() > 0, "请选择犬只")) {
			return;
		}

		task.setRequestProcess(new RequestTask.RequestProcess() {
			@Override
			public void execute(Object output) {
				JSONObject json = (JSONObject) output;
				// Success requires the type value found at s2m/body/tag to equal success; a
				// missing path or any other value shows the failure toast and keeps the screen
				// open.
				Map<String, Object> info = JsonParser.toObject(json, "s2m",
						"body", "tag");
				if (info != null && "success".equals(info.get("type"))) {
					Toast.makeText(DogAddActivity.this, "添加成功",
							Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(DogAddActivity.this, "添加失败",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		// The shared thread pool runs the task without queuing it behind other AsyncTasks on the
		// serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_dogadd_result;
	}

	@Override
	protected String title() {

		return "添加犬只";
	}

}
