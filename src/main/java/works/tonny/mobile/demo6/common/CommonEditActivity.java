package works.tonny.mobile.demo6.common;

import android.content.Intent;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.demo6.R;

/**
 * Edits one text: the extras "title" (screen title) and "value" (current text) come in, and the
 * edited text goes back as the "value" extra of a RESULT_OK result.
 */
public class CommonEditActivity extends AbstractActivity {

    @Override
    protected void create() {
        setContentView(R.layout.activity_common_edit);
        // The screen title comes from the "title" extra and the prefilled text from the "value"
        // extra.
        getActionBarWrapper().setTitle(getIntent().getStringExtra("title")).setDisplayHomeAsUpEnabled(true);
        activityHelper.setText(R.id.value, getIntent().getStringExtra("value"));
        activityHelper.setOnClickHandler(R.id.button_submit, v -> {
            // Only this handler sets a result, so leaving any other way returns RESULT_CANCELED
            // with no data.
            setResult(RESULT_OK, new Intent().putExtra("value", activityHelper.getValue(R.id.value)));
            finish();
        });
    }
}
