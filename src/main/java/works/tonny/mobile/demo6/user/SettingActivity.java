/*
 * Settings screen: it opens the password and destroy screens, binds the about, agreement, privacy
 * and contact rows once the server returns its settings list, checks for a newer version, and
 * uploads recent log files. Every network call is a RequestTask run on the thread-pool executor,
 * and its JSON result is handled in a RequestProcess.execute callback. The log upload zips log
 * files from the last 30 days into a cached log.zip. That file's modification time also limits
 * uploads to one every ten minutes.
 */
package works.tonny.mobile.demo6.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.service.UpdateService;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.WebActivity;

public class SettingActivity extends AbstractActivity  implements Authed {
    @Override
    protected void create() {
        // Layout and the static click handlers are set up first, and the settings request goes out
        // last, so the page is usable while the request is in flight.
        setContentView(R.layout.activity_setting);
        getActionBarWrapper().setTitle("设置").setDisplayHomeAsUpEnabled(true);

        activityHelper.setOnClickHandler(R.id.password, PasswordActivity.class);
        activityHelper.setOnClickHandler(R.id.destroy, DestroyActivity.class);

        activityHelper.setOnClickHandler(R.id.update,v->{
            checkUpdate();
        });

        activityHelper.setOnClickHandler(R.id.upload_log,v->{
            uploadLog();
        });

        // This request is asynchronous: the about, agreement, privacy and contact rows have no
        // click handler until its response arrives.
        requestSetting();
    }

    /**
     * Fetches the settings menu and, in the response callback, points four rows at web pages.
     */
    private void requestSetting(){
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_setting), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {

            @Override
            public void execute(Object obj) {
                super.execute(obj);
                // The items are read by position. Index 1 is about, 2 is the user agreement and 3
                // is privacy; index 0 is not used here.
                ArrayList<Map<String, Object>> menus = JsonParser.toList((JSONObject)obj, "data", "item");
                bindData("settings", objs -> {
                    activityHelper.setOnClickHandler(R.id.about, WebActivity.newHandler(SettingActivity.this, String.valueOf(menus.get(1).get("url")), "关于"));
                    activityHelper.setOnClickHandler(R.id.xieyi, WebActivity.newHandler(SettingActivity.this, String.valueOf(menus.get(2).get("url")), "用户协议"));
                    activityHelper.setOnClickHandler(R.id.ystk, WebActivity.newHandler(SettingActivity.this, String.valueOf(menus.get(3).get("url")), "隐私条款"));
                    // The contact row takes its URL from local configuration rather than from the
                    // server's item list.
                    activityHelper.setOnClickHandler(R.id.lxwm, WebActivity.newHandler(SettingActivity.this, CSVApplication.getUrl(R.string.url_contact_us), "联系我们"));
                });
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Asks the server for the latest version. It offers an upgrade only if the installed version
     * string sorts before the server's.
     */
    private void checkUpdate(){
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_setting_update), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {

            @Override
            public void execute(Object obj) {
                super.execute(obj);
                Map<String, Object> result = JsonParser.toObject((JSONObject)obj, "data");
                Object version = result.get("version");
                // String.compareTo compares character by character, not numerically. For example,
                // a local "1.2" against a server "1.3" gives a negative result, so the dialog is
                // shown.
                if(CSVApplication.getVersion().compareTo(version.toString())<0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                    builder.setMessage("发现版本"+version+",要升级吗？");
                    builder.setTitle("新版本");
                    builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // These extras are handed to UpdateService, which does the download;
                            // "Key_Down_Url" comes from the same response that supplied the
                            // version.
                            Intent intent = new Intent(SettingActivity.this, UpdateService.class);
                            intent.putExtra("Key_App_Name", "应用");
                            intent.putExtra("Key_Down_Url", result.get("url").toString());
                            intent.putExtra("pathProvider", "works.tonny.apps.csvfileProvider");
                            intent.putExtra("icon", R.mipmap.csv_launcher_round);
                            startService(intent);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }else{
                    // This branch is reached when the versions are equal or when the local version
                    // sorts after the server's.
                    Toast.makeText(getApplicationContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();
                }
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Collects log files changed in the last 30 days, zips them into log.zip, and posts the
     * archive. Each early return shows a toast and skips the request.
     */
    private void uploadLog(){
        // log.zip serves as both the upload archive and the throttle marker: writing it in zip()
        // resets its modification time.
        File file = FileUtils.getExternalCacheDir("log.zip");
        if(file.exists()){
            // 如果上传时间小于10分钟，提示
            // 10*60*1000 = 600000
            if(System.currentTimeMillis()-file.lastModified() < 600000){
                Toast.makeText(SettingActivity.this, "不要频繁上传,过10分钟再试", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_setting_errorLog), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        File log = FileUtils.getExternalCacheDir("logs");
        Log.info(log);
        // The filter keeps files modified within the last 30 days. The 30L makes the arithmetic
        // long, because 30*24*60*60*1000 = 2,592,000,000 is larger than the int maximum of
        // 2,147,483,647.
        File[] files = log.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                Log.info(new Date(System.currentTimeMillis()-30L*24*60*60*1000));
                Log.info(new Date(file.lastModified()));
                return file.lastModified()>(System.currentTimeMillis()-30L*24*60*60*1000);
            }
        });
        Log.info(files.length);
        for(File f :files ){
            Log.info(f);
        }
        // Returning here happens before zip() runs, so an empty log directory does not restart the
        // ten-minute window.
        if(files.length==0){
            Toast.makeText(SettingActivity.this, "没发现日志，请联系管理员", Toast.LENGTH_SHORT).show();
            return ;
        }
        try {
            // This overwrites any earlier log.zip. On failure the method returns before anything
            // is sent.
            zip(files, file);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(SettingActivity.this, "失败，请联系管理员", Toast.LENGTH_SHORT).show();
            return ;
        }
        requestTask.addParam("logfile", file);
        requestTask.addParam("action", "errorLog");

        requestTask.setRequestProcess(new RequestTask.RequestProcess() {

            @Override
            public void execute(Object obj) {
                super.execute(obj);
                // The reply is read from s2m/body/tag. Only type "success" counts as success;
                // otherwise its value, or an empty string, is shown.
                Map<String, Object> result = JsonParser.toObject((JSONObject) obj, "s2m", "body", "tag");
                if (result != null && "success".equals(result.get("type"))) {
                    Toast.makeText(SettingActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingActivity.this, (result == null ? "" : result.get("value"))+"", Toast.LENGTH_SHORT).show();
                }
            }
        });

        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 文件压缩
     *
     * @param files       压缩文件数组
     * @param zipFile     压缩后的文件
     * @throws Exception
     */
    public static void zip(File[] files,File zipFile)throws Exception{
        // Entries are stored flat, under file names only. Two files with the same name would make
        // putNextEntry throw a ZipException, which reaches the caller's catch.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        byte[] buf = new byte[1024];//辅助byte数组

        //组件文件列表
        for(int i = 0 ; i<files.length; i++){
            FileInputStream in = new FileInputStream(files[i]);//文件输入流
            out.putNextEntry(new ZipEntry(files[i].getName())); //添加一个"ZIP条目"，之后写入的内容都属于这个条目
            int len;
            // read returns -1 at end of file, so the loop copies each file in chunks of up to 1024
            // bytes.
            while((len = in.read(buf))>0){//copy文件到"ZIP条目"
                out.write(buf, 0, len);
            }
            out.closeEntry(); //这一个"ZIP条目"已经完了
            in.close();
        }

        // Closing writes the archive's central directory; without it the zip could not be read.
        out.close();//最后完成整个压缩了
    }

}
