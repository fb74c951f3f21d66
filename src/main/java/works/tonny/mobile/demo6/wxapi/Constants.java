/*
 * Holds the app id used by AppRegister and WXPayEntryActivity, along with merchant id and API key
 * strings.
 */
package works.tonny.mobile.demo6.wxapi;

public class Constants {

    public static final String APP_ID = "YOUR_WX_APP_ID";
    public static final String MCH_ID = "YOUR_MCH_ID";
    public static final String API_KEY = "YOUR_API_KEY";
}
