/*
 * Builds intents and starts activities, with a gate for target classes that implement Authed. When
 * no user, or no username, is known, the login activity is launched first with request code 100.
 * The target intent is started from the activity's result listener only after a result of 200. The
 * newInstance overloads turn extras given as varargs, maps, bundles or a single Serializable into
 * an Intent. The start methods build their intents through them before any activity is launched.
 */
package works.tonny.mobile.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;

import works.tonny.mobile.common.listener.ActivityResultListener;

public class IntentUtils {
    public static void startImagePicker(Activity activity, int reqCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, reqCode);
    }

    public static void startVideoPicker(Activity activity, int reqCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        activity.startActivityForResult(intent, reqCode);
    }

    public static void startCamera(Activity activity, Uri dest, int reqCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // On Android 7.0 and later this grants the camera app read access to the dest URI. The URI
        // is passed as the capture output.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.info(dest);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, dest);
        activity.startActivityForResult(intent, reqCode);
    }

    /**
     * Both the login intent and the target intent are built up front with the same extras, so that
     * either can be launched by the shared private method.
     */
    public static void startActivity(AbstractActivity activity, Class intentClass, String... keyValues) {
        Intent loginIntent = newInstance(activity, Application.loginActivity(), keyValues);
        Intent intent = newInstance(activity, intentClass, keyValues);
        startActivity(activity, intentClass, loginIntent, intent);
    }

    public static void startActivity(AbstractActivity activity, Class intentClass, Serializable param) {
        Intent loginIntent = newInstance(activity, Application.loginActivity(), param);
        Intent intent = newInstance(activity, intentClass, param);
        startActivity(activity, intentClass, loginIntent, intent);
    }

    /**
     * Shared path for the public startActivity overloads. The Authed check is done on the class
     * object, so no instance is created. Any exception is passed to ExceptionHandler with this
     * activity as the toast context.
     */
    private static void startActivity(AbstractActivity activity, Class intentClass, Intent loginIntent, Intent intent) {
        try {
            if (ClassUtils.isAssignable(intentClass, Authed.class) && (Application.getCurrentUser() == null || Application.getCurrentUser().getUsername() == null)) {
                activity.startActivityForResult(loginIntent, 100);
                // The target starts only when request 100 comes back with result 200. Any other
                // result leaves the user on the current screen without launching anything.
                activity.setActivityResultListener((requestCode, resultCode, data) -> {
                    if (requestCode == 100 && resultCode == 200)
                        activity.startActivity(intent);
                });
            } else {
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            ExceptionHandler.handle(activity, e);
        }
    }

    /**
     * Same login gate as startActivity, but the current activity is finished after the target is
     * launched. On the login path, both steps wait for a 200 result. Exceptions here are only
     * printed, not passed to ExceptionHandler.
     */
    public static void startActivityAndFinish(final AbstractActivity activity, final Class intentClass, final String... keyValues) {
        try {
            if (ClassUtils.isAssignable(intentClass, Authed.class) && (Application.getCurrentUser() == null || Application.getCurrentUser().getUsername() == null)) {
                Intent loginIntent = newInstance(activity, Application.loginActivity(), keyValues);
                activity.startActivityForResult(loginIntent, 100);

                activity.setActivityResultListener(new ActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        if (requestCode == 100 && resultCode == 200) {
                            // The target intent is built here, after login, rather than before the
                            // login screen opens. It still carries the same keyValues, which were
                            // captured by the anonymous listener.
                            activity.startActivity(newInstance(activity, intentClass, keyValues));
                            activity.finish();
                        }

                    }
                });

            } else {
                activity.startActivity(newInstance(activity, intentClass, keyValues));
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void startActivity(AbstractActivity activity, Class intentClass, Map<String, ? extends Object> param) {
        Intent loginIntent = newInstance(activity, Application.loginActivity(), param);
        Intent intent = newInstance(activity, intentClass, param);
        startActivity(activity, intentClass, loginIntent, intent);
    }

    /**
     * The listener is registered first, and the request code it returns is used for the launch and
     * handed back to the caller. This lets the caller match later results to this launch. The
     * overload below does the same for AbstractCompatActivity.
     */
    public static int startActivityForResult(AbstractActivity activity, Class intentClass, ActivityResultListener resultListener, String... keyValues) {
        int reqCode = activity.setActivityResultListener(resultListener);
        activity.startActivityForResult(newInstance(activity, intentClass, keyValues), reqCode);
        return reqCode;
    }

    public static int startActivityForResult(AbstractCompatActivity activity, Class intentClass, ActivityResultListener resultListener, String... keyValues) {
        int reqCode = activity.setActivityResultListener(resultListener);
        activity.startActivityForResult(newInstance(activity, intentClass, keyValues), reqCode);
        return reqCode;
    }

    public static int startActivityForResult(AbstractActivity activity, Class intentClass, ActivityResultListener resultListener, Map<String, ? extends Object> param) {
        int reqCode = activity.setActivityResultListener(resultListener);
        activity.startActivityForResult(newInstance(activity, intentClass, param), reqCode);
        return reqCode;
    }

    public static Intent newInstance(Context context, String intentCategory, String intentAction, String intentData, String className) {
        Intent intent = new Intent();

        // A non-null className takes priority: the intent is returned with only that explicit
        // component set. Category, action and data are then ignored.
        if(className != null) {
            intent.setClassName(context, className);
            return intent;
        }

        if(intentCategory != null)
            intent.addCategory(intentCategory);
        if(intentAction != null)
            intent.setAction(intentAction);
        if(intentData != null)
            intent.setData(Uri.parse(intentData));

        return intent;
    }

    /**
     * Builds an implicit intent from whichever of category, action and data are non-null. Data is
     * parsed as a Uri. The context argument is not read.
     */
    public static Intent newInstance(Context context, String intentCategory, String intentAction, String intentData) {
        Intent intent = null;
        try {
            intent = new Intent();
            if (intentCategory != null)
                intent.addCategory(intentCategory);
            if (intentAction != null)
                intent.setAction(intentAction);
            if (intentData != null)
                intent.setData(Uri.parse(intentData));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return intent;
    }

    public static Intent newInstance(Context context, Class intentClass, Bundle param) {
        Intent intent = null;
        try {
            intent = new Intent();
            // The bundle's extras are copied into the intent before the target class is set.
            if (param != null)
                intent.putExtras(param);
            if (intentClass != null) {
                intent.setClass(context, intentClass);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return intent;
    }

    public static Intent newInstance(Context context, Class intentClass, Map<String, ? extends Object> param) {
        Intent intent = null;
        try {
            intent = new Intent();
            if (param != null) {
                for (String key : param.keySet()) {
                    // Each value is cast to Serializable. A value that is not Serializable throws
                    // a ClassCastException, which is caught and printed. The intent is then
                    // returned with only the extras added before that value and with no class set.
                    intent.putExtra(key, (Serializable) param.get(key));
                }
            }
            if (intentClass != null) {
                intent.setClass(context, intentClass);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return intent;
    }

    public static Intent newInstance(Context context, Class intentClass, String... keyValues) {
        Intent intent = null;
        try {
            intent = new Intent();
            if (keyValues != null) {
                // Arguments are read as key, value pairs. For example, ("id", "5", "name", "a")
                // gives the extras id=5 and name=a. With an odd count, the last key reads past the
                // end of the array; the exception is caught, and the intent comes back without its
                // class.
                for (int i = 0; i < keyValues.length; i = i + 2) {
                    String key = keyValues[i];
                    String value = keyValues[i + 1];
                    intent.putExtra(key, value);
                }
            }
            if (intentClass != null) {
                intent.setClass(context, intentClass);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return intent;
    }

    public static Intent newInstance(Context context, Class intentClass, Serializable keyValue) {
        Intent intent = null;
        try {
            intent = new Intent();
            // The single value is always stored under the key "data", so the receiving activity
            // must read it with that key.
            intent.putExtra("data", keyValue);

            if (intentClass != null) {
                intent.setClass(context, intentClass);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return intent;
    }
}
