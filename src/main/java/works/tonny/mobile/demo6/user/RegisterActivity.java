package works.tonny.mobile.demo6.user;

import android.os.Bundle;

import works.tonny.mobile.demo6.PhoneVerifyActivity;

/**
 * Online registration: the phone number is verified by SMS first, then RegisterStep2Activity
 * takes the member's data with that number.
 */
public class RegisterActivity extends PhoneVerifyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Put into the intent before super.onCreate, so the extras are there when the base screen
        // sets up.
        getIntent().putExtra("title", "注册");
        getIntent().putExtra("clazz", RegisterStep2Activity.class);
        super.onCreate(savedInstanceState);
    }
}
