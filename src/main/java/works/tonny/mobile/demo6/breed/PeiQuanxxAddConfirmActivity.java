/*
 * Confirmation step shown after PeiQuanxxAddActivity gets a data/item reply. It builds on
 * MediaPlayAbstractActivity and uses its inherited submitButton and agree checkbox. A tap on
 * submit does nothing until agree is checked. Then it rebuilds the form values and the returned id
 * from its intent extras and opens PeiQuanxxAddVideoActivity.
 */
package works.tonny.mobile.demo6.breed;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;

public class PeiQuanxxAddConfirmActivity extends MediaPlayAbstractActivity {
    @Override
    protected void create() {
        // The base setup runs before the listener is attached to the inherited submitButton.
        super.create();
        getActionBarWrapper().setDisplayHomeAsUpEnabled(true).setTitle("配犬信息提交");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the box unchecked the tap is silently ignored; no message is shown.
                if (!agree.isChecked())
                    return;
                // Copies the earlier form values and the returned id from the extras; content and
                // url are not passed on.
                Map params = new HashMap();
                params.put("Datetimes", getIntent().getStringExtra("Datetimes"));
                params.put("blood1", getIntent().getStringExtra("blood1"));
                params.put("earid1", getIntent().getStringExtra("earid1"));
                params.put("blood2", getIntent().getStringExtra("blood2"));
                params.put("earid2", getIntent().getStringExtra("earid2"));
                params.put("provenum", getIntent().getStringExtra("provenum"));
                params.put("isProve", getIntent().getStringExtra("isProve"));
                params.put("id", getIntent().getStringExtra("id"));
                Log.info(params);
                // This screen is not finished, so Back from the video screen returns here.
                IntentUtils.startActivity(PeiQuanxxAddConfirmActivity.this, PeiQuanxxAddVideoActivity.class, params);
            }
        });
    }


}
