package works.tonny.mobile.common.widget;

import works.tonny.mobile.common.AbstractActivity;

/**
 * Base of the sign-in screens; they build their form in onCreate or create() like any AbstractActivity.
 */
public abstract class AbstractLoginActivity extends AbstractActivity {
}
