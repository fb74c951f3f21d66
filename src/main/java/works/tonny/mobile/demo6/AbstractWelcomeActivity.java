/*
 * Base for welcome screens that move on to another activity after a pause. Subclasses supply the
 * layout, the next activity class and the delay, plus hooks for an auth check, post-create work,
 * permissions and breaking off. Calling goon(), directly or through task, schedules the switch.
 */
package works.tonny.mobile.demo6;

import android.os.Handler;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;

public abstract class AbstractWelcomeActivity extends AbstractActivity {

    long start;
    protected Handler handler = new Handler();
    protected boolean posted = false;

    final Runnable task = new Runnable() {
        @Override
        public void run() {
            goon();
        }
    };

    private static Class<? extends AbstractWelcomeActivity> instanceClass;

    public static Class<? extends AbstractWelcomeActivity> getInstanceClass() {
        return instanceClass;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void goon() {
        // Removes a pending post of task so it cannot call goon() a second time after this switch
        // is scheduled.
        handler.removeCallbacks(task);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.info("8888888888888888888888");
                // Runs delayTime() milliseconds later on this handler's looper, starts the next
                // activity and finishes this screen.
                IntentUtils.startActivityAndFinish(AbstractWelcomeActivity.this, nextActivity());
            }
        }, delayTime());
    }

    protected abstract int getContentView();
    protected abstract void authCheck();
    protected abstract void afterCreate();
    protected abstract Class<?> nextActivity();
    protected abstract long delayTime();
    protected String[] getPermissions() {
        return null;
    }
    protected abstract boolean breakOff();
}
