/*
 * Sets up a query screen with three searches. Each search button reads its text fields and either
 * shows a short toast when input is missing or starts another activity with the entered values as
 * extras. The dog search turns the spinner's selected label into a numeric check type through a
 * static table. The pedigree search builds a server URL from the entered blood number. The parent
 * search passes both entries through unchanged. All wiring happens once in onCreate, after the
 * layout is set, because the view lookups depend on it.
 */
package works.tonny.mobile.demo6.query;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.dog.DogXuetongViewActivity;

public class QueryActivity extends AbstractActivity implements Authed {

    /**
     * Keys are compared by exact string equality against the spinner's selected label. A label
     * equal to the third key maps to 3 and is sent as "3". A label that matches no key gives null,
     * which String.valueOf turns into the text "null".
     */
    private static final Map<String, Integer> qzcxTypes = new HashMap<>();

    static {
        qzcxTypes.put("血统证书号", 1);
        qzcxTypes.put("犬只英文名", 2);
        qzcxTypes.put("繁殖人", 3);
        qzcxTypes.put("耳号", 4);
        qzcxTypes.put("芯片号", 5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);

        getActionBarWrapper().setTitle("查询").setDisplayHomeAsUpEnabled(true);

        Spinner spinner = findViewById(R.id.qzcx_type);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(
                this,
                R.layout.item_query_spinner,
                getResources().getStringArray(R.array.quanzhichaxun));

        // The open drop-down list uses its own row layout, while the closed spinner keeps the
        // layout passed to the adapter.
        typeAdapter.setDropDownViewResource(R.layout.item_query_spinner_dropdown);
        spinner.setAdapter(typeAdapter);

        ActivityHelper helper = ActivityHelper.getInstance(this);
        EditText qzcxText = findViewById(R.id.qzcx);
        EditText pqcxText = findViewById(R.id.pqcx);

        EditText jpgqzshText = findViewById(R.id.jpgqzsh);
        EditText jpmqzshText = findViewById(R.id.jpmqzsh);

        helper.setOnClickHandler(R.id.qzcx_search, view -> {
            String s = qzcxText.getText().toString();
            // isEmpty is true only for null or zero-length text, so input made only of spaces
            // still starts a search.
            if (StringUtils.isEmpty(s)) {
                Toast.makeText(QueryActivity.this, "请输入查询条件", Toast.LENGTH_SHORT).show();
            } else {
                IntentUtils.startActivity(QueryActivity.this, DogQueryActivity.class,
                        "name", s,
                        "checktype", String.valueOf(qzcxTypes.get(helper.getValue(R.id.qzcx_type)))
                );
            }
        });

        helper.setOnClickHandler(R.id.pqcx_search, view -> {
            String blood = pqcxText.getText().toString();
            if (StringUtils.isEmpty(blood)) {
                Toast.makeText(QueryActivity.this, "请输入查询条件", Toast.LENGTH_SHORT).show();
            } else {
                IntentUtils.startActivity(QueryActivity.this, DogXuetongViewActivity.class,
                        "url", CSVApplication.getUrl("/jsp/csvclub/csvclient/search/csvdogprove.jsp?blood=" + blood)
                );
            }
        });

        helper.setOnClickHandler(R.id.jp_search, view -> {
            String fsh = jpgqzshText.getText().toString();
            String msh = jpmqzshText.getText().toString();
            // The search is rejected only when both fields are empty. If just one is filled, the
            // other is still sent as an empty string.
            if(StringUtils.isEmpty(fsh) && StringUtils.isEmpty(msh)){
                Toast.makeText(QueryActivity.this, "请输入查询条件", Toast.LENGTH_SHORT).show();
            } else {
                IntentUtils.startActivity(QueryActivity.this, MnjpActivity.class,
                        "jpgqzsh", fsh,
                        "jpmqzsh", msh
                );
            }
        });
    }
}
