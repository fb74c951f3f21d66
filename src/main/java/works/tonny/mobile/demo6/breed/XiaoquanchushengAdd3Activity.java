/*
 * Media step with an agreement box: a submit click does nothing until agree is checked, then it
 * opens the video upload screen with provenum and birthVideoNum from this screen's own extras and
 * closes.
 */
package works.tonny.mobile.demo6.breed;

import android.view.View;

import works.tonny.mobile.common.IntentUtils;

public class XiaoquanchushengAdd3Activity extends MediaPlayAbstractActivity {

    @Override
    protected void create() {
        // super.create() runs first, before the listener is attached to the inherited
        // submitButton.
        super.create();
        getActionBarWrapper().setDisplayHomeAsUpEnabled(true)
                .setTitle("小犬出生视频上传");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!agree.isChecked()) {
                    return;
                }
                IntentUtils.startActivity(XiaoquanchushengAdd3Activity.this, XiaoquanAddVideoActivity.class,
                        "provenum", getIntent().getStringExtra("provenum"),
                        "birthVideoNum", getIntent().getStringExtra("birthVideoNum"));
                finish();
            }
        });
    }

}
