/*
 * Shows the record found in the previous step and passes part of it on to the next screen. create
 * reads ten string extras and fills six text views with them. The submit button forwards four of
 * the values to XiaoquanchushengAdd3Activity and then closes this screen.
 */
package works.tonny.mobile.demo6.breed;

import android.view.View;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.listener.OnClickHandler;
import works.tonny.mobile.demo6.R;

public class XiaoquanchushengAdd2Activity extends AbstractActivity {

    private String id;
    private String title;
    private String date;
    private String fblood;
    private String fearid;
    private String mblood;
    private String mearid;
    private String birthVideoNum;
    private String content;
    private String url;

    @Override
    protected void create() {

        setContentView(R.layout.activity_xiaoquanchusheng_add2);

        activityHelper = ActivityHelper.getInstance(this);

        getActionBarWrapper().setDisplayHomeAsUpEnabled(true)
                .setTitle("小犬出生视频上传");

        // Each value is a string extra, so a key missing from the intent leaves its field null.
        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        date = getIntent().getStringExtra("date");
        fblood = getIntent().getStringExtra("fblood");
        fearid = getIntent().getStringExtra("fearid");
        mblood = getIntent().getStringExtra("mblood");
        mearid = getIntent().getStringExtra("mearid");
        birthVideoNum = getIntent().getStringExtra("birthVideoNum");
        content = getIntent().getStringExtra("content");
        url = getIntent().getStringExtra("url");

        activityHelper.setText(R.id.pqbh, title);
        activityHelper.setText(R.id.pqrq, date);
        activityHelper.setText(R.id.gqzsh, fblood);
        activityHelper.setText(R.id.gqeh, fearid);
        activityHelper.setText(R.id.mqzsh, mblood);
        activityHelper.setText(R.id.mqeh, mearid);

        Log.info(title);
        Log.info(birthVideoNum);
        activityHelper.setOnClickHandler(R.id.button_submit, new OnClickHandler() {

            @Override
            public void onClick(View v) {

                // title is forwarded under the provenum key, which the video upload later sends as
                // the proof number; url and content go along for the media step, and the screen
                // finishes so back does not return here.
                IntentUtils.startActivity(XiaoquanchushengAdd2Activity.this, XiaoquanchushengAdd3Activity.class, "provenum", title,
                        "birthVideoNum", birthVideoNum, "url", url, "content", content);
                finish();
            }
        });
    }
}
