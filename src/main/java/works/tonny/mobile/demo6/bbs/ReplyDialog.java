/*
 * Shows a bottom-anchored dialog for writing a forum reply: text with an emoji panel, an optional
 * @mention of a member picked in AtActivity, and up to nine photos from the camera or the gallery,
 * all sent in one POST. The permission callbacks start the camera or the picker with request codes
 * that initView registers. The matching result listeners scale the bitmap, save it to a cache file
 * for the current slot, and fill imageViews and files at index. reply() then posts the text, the
 * mention, the target id and the filled slots, and on success dismisses the dialog and reloads
 * whichever host activity was given. The host context is cast to Activity and AbstractActivity, so
 * it must be both.
 */
package works.tonny.mobile.demo6.bbs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ExceptionHandler;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.listener.ActivityResultListener;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.ImageTools;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.LoadingDialog;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.utils.PermissionUtil;

public class ReplyDialog extends Dialog implements View.OnClickListener {
    /**
     * The host activity; it is cast to Activity, AbstractActivity or TopicViewActivity in several
     * places, so those casts fail for any other context.
     */
    private final Context context;
    private FaceRelativeLayout faceRelativeLayout;
    private LoadingDialog loadingDialog;
    private Button mBtnSend;
    private View faceButton;
    private ImageView[] imageViews;
    /**
     * files and imageViews share the slot index. index is the next free slot and only goes up.
     */
    private File[] files = new File[9];//保存文件
    private int index = 0;
    private int cameraCode, albumCode; // request codes of the two result listeners
    private Uri cameraUri;
    /**
     * Sent unchanged as the "action" parameter of every submit.
     */
    private String action;
    private String objectId;
    private String cardId;
    /**
     * "reply" sends cardId, "secondReply" sends objectId and hides the photo buttons; for any
     * other value the send button does nothing.
     */
    private String mode;
    /**
     * At most one of the two hosts is set, by the constructor used, and reply() reloads whichever
     * is non-null.
     */
    private TopicReplyListActivity topicReplyListActivity;
    private TopicViewActivity topicViewActivity;

    /**
     * Replies to a topic, so the target is cardId and objectId stays null.
     */
    public ReplyDialog(TopicViewActivity topicViewActivity, String action, String cardId, String mode) {
        super(topicViewActivity);
        this.context = topicViewActivity;
        this.topicViewActivity = topicViewActivity;
        this.action = action;
        this.cardId = cardId;
        this.mode = mode;
    }

    /**
     * Replies under an existing reply, so the target is objectId and cardId stays null.
     */
    public ReplyDialog(TopicReplyListActivity topicReplyListActivity, String action, String objectId, String mode) {
        super(topicReplyListActivity);
        this.context = topicReplyListActivity;
        this.topicReplyListActivity = topicReplyListActivity;
        this.action = action;
        this.objectId = objectId;
        this.mode = mode;
    }

    /**
     * Throws ClassCastException unless context is a TopicViewActivity; action, mode and the ids
     * stay null until the setters below fill them.
     */
    public ReplyDialog(Context context) {
        super(context);
        this.context = context;
        this.topicViewActivity = (TopicViewActivity)context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loads the emoji text data from the context before the layout is built.
        FaceConversionUtil.getInstance().getFileText(context);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_dialog);
        initView();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Pins the dialog to the bottom edge at full width, and as tall as its content; the null
        // background removes the default dialog frame.
        params.gravity = Gravity.BOTTOM;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawable(null);
        TextView textView = findViewById(R.id.et_sendmessage);
        // Focusing the text field also fires the focus listener set in initView, so the face
        // button starts out visible.
        textView.requestFocus();
    }

    public void initView() {
        Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        faceRelativeLayout = findViewById(R.id.FaceRelativeLayout);
        mBtnSend = findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(this);
        mEditTextContent = findViewById(R.id.et_sendmessage);
        faceRelativeLayout.initEditText(mEditTextContent);
        faceButton = findViewById(R.id.btn_face);
        // Nine views, one per entry of files, so a slot index addresses both arrays.
        imageViews = new ImageView[9];
        imageViews[0] = findViewById(R.id.image_add1);
        imageViews[1] = findViewById(R.id.image_add2);
        imageViews[2] = findViewById(R.id.image_add3);
        imageViews[3] = findViewById(R.id.image_add4);
        imageViews[4] = findViewById(R.id.image_add5);
        imageViews[5] = findViewById(R.id.image_add6);
        imageViews[6] = findViewById(R.id.image_add7);
        imageViews[7] = findViewById(R.id.image_add8);
        imageViews[8] = findViewById(R.id.image_add9);

        mEditTextContent.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                faceButton.setVisibility(View.VISIBLE);
            } else {
                faceButton.setVisibility(View.GONE);
            }
        });
        // 获取本地图片
        View album = findViewById(R.id.album);
        album.setOnClickListener(v -> PermissionUtil.getInstance()
                .checkPermissions((Activity) context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, "相机相册存储权限使用说明：用于拍照、录制视频发布图片视频帖子等场景", storageResult));
        //拍照
        View camera = findViewById(R.id.camera);
        camera.setOnClickListener(v -> PermissionUtil.getInstance()
                .checkPermissions((Activity) context,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, "相机相册存储权限使用说明：用于拍照、录制视频发布图片视频帖子等场景", permissionsResult));

        watchContent();

        // The host must be an AbstractActivity; each listener answers the request code it is given.
        AbstractActivity abstractActivity = (AbstractActivity) context;
        // setActivityResultListener returns the request code that permissionsResult later passes
        // to startCamera, so results come back to this listener.
        cameraCode = abstractActivity.setActivityResultListener(new ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                Log.info(cameraUri);
                // The cache file is named after the slot, so slot 2 saves to "/csv/bbs2".
                File slotFile = FileUtils.getExternalCacheDir("/csv/bbs" + index);

                Bitmap bitmap = null;
                try {
                    // cameraUri is set by the camera callback. It is still null if no photo
                    // was taken.
                    bitmap = MediaStore.Images.Media.getBitmap(abstractActivity.getContentResolver(), cameraUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    //如果无法通过uri获得图片，就直接从文件去
                    if (bitmap == null) {
                        // Falls back to "reply.jpg" in the external cache, the same name
                        // passPermissions gives to createImageFile.
                        File cameraFile = FileUtils.getExternalCacheDir("reply.jpg");
                        Uri uri = ImageTools.getImageContentUri(abstractActivity, cameraFile);
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(abstractActivity.getContentResolver(), uri);
                        } catch (IOException e) {
                            // The wrapped exception is caught by the outer catch and passed to
                            // ExceptionHandler, so the slot stays empty and index does not
                            // advance.
                            throw new RuntimeException(e);
                        }
                    }

                    //以上图片还是没有压缩,省流量
                    if (bitmap.getWidth() > 1200) {
                        int width = 1200;
                        // Keeps the aspect ratio, and multiplies before dividing so integer
                        // division loses little: a 4000x3000 photo becomes 1200x900.
                        int height = width * bitmap.getHeight() / bitmap.getWidth();
                        bitmap = ImageTools.zoomBitmap(bitmap, width, height);
                    }
                    Log.info(slotFile.getAbsolutePath() + " " + slotFile.length() + " " + new Date(slotFile.lastModified()));
                    ImageTools.savePhoto(bitmap, slotFile);
                    Log.info(slotFile.getAbsolutePath() + " " + slotFile.length() + " " + new Date(slotFile.lastModified()));
                    // The slot is filled and index advances only after savePhoto returns, so any
                    // earlier exception leaves both arrays unchanged.
                    ImageView iv = imageViews[index];
                    iv.setImageBitmap(bitmap);
                    iv.setVisibility(View.VISIBLE);
                    files[index] = slotFile;
                    index++;
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }
        });
        //图库列表选择图片并显示
        albumCode = abstractActivity.setActivityResultListener(new ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                File slotFile = FileUtils.getExternalCacheDir("/csv/bbs" + index);
                // The real path can be null for some content URIs, and uri then stays null.
                String path = ImageTools.getRealFilePath(abstractActivity, data.getData());
                Bitmap bitmap = null;
                Uri uri = null;
                if (path != null) {
                    File pickedFile = new File(path);
                    uri = ImageTools.getImageContentUri(abstractActivity, pickedFile);
                }
                try {
                    // Tries the content URI the picker returned first.
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), data.getData());
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
                if (bitmap == null) {
                    File cameraFile = FileUtils.getExternalCacheDir("reply.jpg");
                    ImageTools.getImageContentUri(abstractActivity, cameraFile);
                    try {
                        // This fallback reads through the URI built from the real path, which is
                        // null when no path was found.
                        bitmap = MediaStore.Images.Media.getBitmap(abstractActivity.getContentResolver(), uri);
                    } catch (Exception e) {
                        ExceptionHandler.handle(e);
                    }
                }
                // A picture that could not be read at all takes no slot.
                if (bitmap == null) {
                    return;
                }
                //这里图片也是未压缩的，和上面同样问题
                if (bitmap.getWidth() > 1200) {
                    int width = 1200;
                    int height = width * bitmap.getHeight() / bitmap.getWidth();
                    bitmap = ImageTools.zoomBitmap(bitmap, width, height);
                }
                ImageTools.bitmap2base64(bitmap, Bitmap.CompressFormat.JPEG, 70);
                // Saves the scaled bitmap to this slot's cache file, the file that reply() uploads
                // as a photo.
                ImageTools.savePhoto(bitmap, slotFile);
                ImageView iv = imageViews[index];
                iv.setImageBitmap(bitmap);
                iv.setVisibility(View.VISIBLE);
                files[index] = slotFile;
                index++;
            }
        });
        // In secondReply mode both photo buttons are hidden, so no slot can be filled and such
        // replies carry no photos.
        if ("secondReply".equals(mode)) {
            camera.setVisibility(View.GONE);
            album.setVisibility(View.GONE);
        }


    }
    /**
     * Created as a field initializer, before initView runs; cameraCode is read only when the
     * permission callback fires.
     */
    PermissionUtil.IPermissionsResult permissionsResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            // The camera writes to cameraUri, which the result listener reads.
            cameraUri = ImageTools.createImageFile(context, "reply.jpg");
            //利用相机intent拍照返回
            IntentUtils.startCamera((Activity) context, cameraUri, cameraCode);
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(context, "您未授权使用相机，无法继续!", Toast.LENGTH_SHORT).show();
        }
    };
    PermissionUtil.IPermissionsResult storageResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            // The picker opens only while one of the nine slots is free.
            if (Assert.assertTrue(context, index < files.length, "最多只能添加" + files.length + "张图片"))
                IntentUtils.startImagePicker((Activity) context, albumCode);
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(context, "您未授权访问相册!", Toast.LENGTH_SHORT).show();
        }
    };
    EditText mEditTextContent;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If hideFaceView returns true the emoji panel was closed and the key is consumed;
            // otherwise Back falls through to the default handling, which closes the dialog.
            if (faceRelativeLayout.hideFaceView()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    int atStart = -1;
    String atContent;
    String atMember;
    private void watchContent() {
        View atButton = findViewById(R.id.btn_at);
        // The @ button opens AtActivity for a result, and the chosen member comes back in the
        // "member" extra.
        atButton.setOnClickListener(v -> IntentUtils.startActivityForResult((AbstractActivity) context, AtActivity.class, new ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Backing out of AtActivity returns no member and leaves the text as it was.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                Fan member = (Fan) data.getSerializableExtra("member");
                atContent = "@" + member.getNickname();
                atMember = member.getId();
                atStart= 0;
                // The mention replaces the whole text and the cursor goes after the trailing
                // space: a member named Ann gives "@Ann " with the cursor at 5.
                mEditTextContent.setText(atContent + " ");
                mEditTextContent.setSelection(atContent.length() + 1);
            }
        }));



        mEditTextContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The @ button is enabled only while the field is empty, so a mention is only ever
                // inserted into empty text at position 0.
                atButton.setEnabled(s.length() == 0);
                if (atStart == 0) {
                    // A deletion (count 0, before > 0) that starts at the mention's last character
                    // removes the whole mention: with "@Ann hi", a backspace on "n" has start 3
                    // and leaves " hi", which becomes "hi".
                    if (count == 0 && before > 0 && start == atContent.length() - 1) {
                        // The mention state is cleared before setText because setText calls this
                        // listener again; with atStart at -1 that second call changes nothing.
                        atStart = -1;
                        atContent = null;
                        atMember = null;
                        if (s.length() > start) {
                            // What follows the mention is kept, less the space that was put after it.
                            mEditTextContent.setText(StringUtils.removeStart(s.subSequence(start, s.length()).toString(), " "));
                        } else {
                            atButton.setEnabled(true);
                            mEditTextContent.setText("");
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The setters change only the values the next reply() sends.
     */
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public void onClick(View v) {
        // Both modes call the same reply(), which picks cardId or objectId from mode.
        if (v.getId() == R.id.btn_send) {
            if ("reply".equals(mode)) {
                reply();
            } else if ("secondReply".equals(mode)) {
                reply();
            }
        }
    }

    private void reply() {
        String content = mEditTextContent.getText().toString();
        // Sending needs either text or at least one photo; slots fill in order, so files[0] is set
        // whenever any photo exists.
        if (!Assert.assertTrue(context, StringUtils.isNotEmpty(content) || files[0] != null, "请填写内容")) {
            return;
        }
        // The response is read as JSON along s2m, body, tag, and its "type" and "value" entries
        // decide success and the error text.
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_topic_submit), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object data) {
                super.execute(data);
                Map result = JsonParser.toObject((JSONObject) data, "s2m", "body", "tag");
                if (result != null && "success".equals(result.get("type"))) {
                    Toast.makeText(context, "回复成功", Toast.LENGTH_SHORT).show();
                    dismiss();
                    mBtnSend.setEnabled(true);
                    if (topicViewActivity != null) {
                        topicViewActivity.reload();
                    }
                    if (topicReplyListActivity != null) {
                        topicReplyListActivity.reload();
                    }
                } else {
                    // A failure shows the server's "value" text, or nothing after the prefix when
                    // the response could not be parsed.
                    Toast.makeText(context, "回复失败:" + (result != null ? result.get("value") : ""), Toast.LENGTH_SHORT).show();
                }
                mBtnSend.setEnabled(true);
            }

            @Override
            public void executeFailure(int code) {
                // On a request failure the button is enabled again so the user can retry.
                super.executeFailure(code);
                Toast.makeText(context, "提交失败，请稍候再试", Toast.LENGTH_SHORT).show();
                mBtnSend.setEnabled(true);
            }
        });

        task.addParam("action", action);
        // Any mode other than "reply" sends objectId.
        if ("reply".equals(mode)) {
            task.addParam("cardId", cardId);
        } else {
            task.addParam("objectId", objectId);
        }
        if (StringUtils.isNotEmpty(atMember)) {
            task.addParam("noticeMember", atMember);
        }
        task.addParam("content", content);
        // With index 3 the loop visits slots 0 to 3, skips the empty slot 3 and sends photo1 to
        // photo3; the files.length bound stops at slot 8 when all nine are full.
        for (int i = 0; i < index + 1 && i < files.length; i++) {
            if (files[i] != null) {
                task.addParam("photo" + (i + 1), files[i]);
            }
        }
        // num is the count of filled slots, because slots fill from 0 without gaps.
        task.addParam("num", index);
        // The send button stays disabled from here until one of the callbacks enables it, so a
        // second tap cannot submit the same reply twice.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mBtnSend.setEnabled(false);
    }

}
