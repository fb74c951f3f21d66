/*
 * Third registration step: the user supplies three photos (front and back of the ID card plus a
 * portrait), and each is uploaded as soon as it is chosen. Tapping a photo slot records which slot
 * it is in type and currentImage, then asks for camera and storage permission. If permission is
 * granted, pickImage starts the ImageSelector, and onActivityResult receives the chosen image,
 * shows it in the slot and passes it to upload. Each upload reply sets the matching uploaded flag;
 * for the front photo it also fills the ID issue and expiry dates sent back by the server. The
 * continue button needs all three flags.
 */
package works.tonny.mobile.demo6.user;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.ImageSelector;
import works.tonny.mobile.common.utils.ImageTools;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.utils.PermissionUtil;

public class RegisterStep3Activity extends AbstractActivity {

	/**
	 * Set by the slot click handlers and later read by pickImage and onActivityResult, so it must
	 * hold the slot whose image is being chosen.
	 */
	String type;
	String file;
	/**
	 * Start true when the intent already carries a photo for that slot; otherwise they become true
	 * only after a successful upload reply.
	 */
	boolean frontUploaded;
	boolean backUploaded;
	boolean inchUploaded;
	private String phone;

	private String frontphoto;
	private String backphoto;
	private String inch;
	private String issuanceDate;
	private String expirationDate;
	String mode;
	private Calendar start = Calendar.getInstance();
	private Calendar end = Calendar.getInstance();

	private ImageView currentImage;
	private TextView issuanceDateView;
	private TextView expirationDateView;

	ImageSelector imageSelector = new ImageSelector(this, "works.tonny.apps.csvfileProvider", FileUtils.getExternalCacheDir("/csv"), "选择图片", false);

	/**
	 * passPermissions runs pickImage, so a slot's image is chosen only after permission is
	 * granted.
	 */
	PermissionUtil.IPermissionsResult permissionsResult = new PermissionUtil.IPermissionsResult() {
		@Override
		public void passPermissions() {
			pickImage();
		}

		@Override
		public void forbidPermissions() {
			Toast.makeText(RegisterStep3Activity.this, "您未授权访问照片!", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the result to PermissionUtil, which calls back into permissionsResult.
		PermissionUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	protected void create() {
		setContentView(R.layout.activity_register_step3);
		getActionBarWrapper().setTitle("会员注册").setDisplayHomeAsUpEnabled(true);

		phone = getIntent().getStringExtra("mobile");
		frontphoto = getIntent().getStringExtra("frontphoto");
		backphoto = getIntent().getStringExtra("backphoto");
		inch = getIntent().getStringExtra("inch");
		issuanceDate = getIntent().getStringExtra("issuanceDate");
		expirationDate = getIntent().getStringExtra("expirationDate");
		mode = getIntent().getStringExtra("mode");

		// With a single argument, isNoneBlank is true for a non-null, non-blank string, so a photo
		// passed in by the caller counts as already uploaded.
		frontUploaded = StringUtils.isNoneBlank(frontphoto);
		backUploaded = StringUtils.isNoneBlank(backphoto);
		inchUploaded = StringUtils.isNoneBlank(inch);

		activityHelper.setOnClickHandler(R.id.sfzzm, view -> {
			currentImage = (ImageView) view;
			type = "front";
			file = "/sfzzm";
			PermissionUtil.getInstance().checkPermissions(this,
					new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
					"相机相册存储权限使用说明：用于拍摄用户身份证验证信息",
					permissionsResult);
		});

		activityHelper.setOnClickHandler(R.id.sfzbm, view -> {
			currentImage = (ImageView) view;
			type = "back";
			file = "/sfzbm";
			PermissionUtil.getInstance().checkPermissions(this,
					new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
					"相机相册存储权限使用说明：用于拍摄用户身份证验证信息",
					permissionsResult);
		});

		activityHelper.setOnClickHandler(R.id.zhaopian, view -> {
			currentImage = (ImageView) view;
			type = "inch";
			file = "/zhaopian";
			PermissionUtil.getInstance().checkPermissions(this,
					new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
					"相机相册存储权限使用说明：用于拍摄用户身份证验证信息",
					permissionsResult);
		});

		activityHelper.setOnClickHandler(R.id.button_login, view -> {
			// "main" mode returns to the caller without opening the recharge screen; every other
			// mode, including null, also opens MemberRegisterRechargeActivity. Both paths report
			// RESULT_OK.
			if (frontUploaded && backUploaded && inchUploaded) {
				if (!"main".equals(mode)) {
					IntentUtils.startActivity(this, MemberRegisterRechargeActivity.class);
				}

				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(this, "请上传所有图片", Toast.LENGTH_SHORT).show();
			}
		});

		// Binds each date field to its Calendar through activityHelper.makeItDate.
		activityHelper.makeItDate(R.id.issuance_date, start);
		activityHelper.makeItDate(R.id.expiration_date, end);

		issuanceDateView = findViewById(R.id.issuance_date);
		expirationDateView = findViewById(R.id.expiration_date);

		// Prefills the dates from the intent; a front-photo upload reply can replace them later.
		issuanceDateView.setText(issuanceDate);
		expirationDateView.setText(expirationDate);

		activityHelper.setImage(R.id.sfzzm, frontphoto);
		activityHelper.setImage(R.id.sfzbm, backphoto);
		activityHelper.setImage(R.id.zhaopian, inch);
	}

	private void addImage3() {

	}

	private void addImage2() {
		imageSelector.make("/sfzbm");
	}

	private void pickImage() {
		// type is set by a slot click before any permission request, and that is the only way to
		// reach this method. An unknown type starts no selector.
		switch (type) {
			case "front":
				imageSelector.make("/sfzzm");
				break;
			case "back":
				imageSelector.make("/sfzbm");
				break;
			case "inch":
				imageSelector.make("/zhaopian");
				break;
			default:
		}
	}

	/**
	 * Sends one photo as the memberPhoto action. The reply is handled in order. An error tag shows
	 * its value. A success tag marks the back or inch slot. Otherwise, data/info present marks the
	 * front slot and copies its issuanceDate and expirationDate into the fields and views. For
	 * example, a front upload whose reply carries only data/info sets frontUploaded and shows the
	 * dates read from the card.
	 */
	void upload(final String fileType, File file) {
		// Captures whatever dates are currently shown before the reply may overwrite them.
		issuanceDate = issuanceDateView.getText().toString();
		expirationDate = expirationDateView.getText().toString();

		RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
		requestTask.addParam("action", "memberPhoto");
		requestTask.addParam("type", fileType);
		requestTask.addParam("photo", file);
		requestTask.setRequestProcess(new RequestTask.RequestProcess() {
			@Override
			public void execute(Object result) {
				super.execute(result);
				Log.info(result);
				JSONObject json = (JSONObject) result;
				Map<String, Object> tag = JsonParser.toObject(json, "s2m", "body", "tag");
				Map<String, Object> data = JsonParser.toObject(json, "data", "info");
				if (tag != null && "error".equals(tag.get("type"))) {
					Toast.makeText(RegisterStep3Activity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
				} else if (tag != null && "success".equals(tag.get("type"))) {
					Toast.makeText(RegisterStep3Activity.this, "上传成功", Toast.LENGTH_SHORT).show();
					if ("back".equals(fileType)) {
						backUploaded = true;
					}
					if ("inch".equals(fileType)) {
						inchUploaded = true;
					}
				} else if (data != null) {
					Toast.makeText(RegisterStep3Activity.this, "上传成功", Toast.LENGTH_SHORT).show();
					issuanceDate = (String) data.get("issuanceDate");
					expirationDate = (String) data.get("expirationDate");
					issuanceDateView.setText(issuanceDate);
					expirationDateView.setText(expirationDate);
					if ("front".equals(fileType)) {
						frontUploaded = true;
					}
				}
			}
		});
		requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// ImageSelector matches the request code and calls selected with the picked bitmap and its
		// file.
		imageSelector.onActivityResult(requestCode, resultCode, data, new ImageSelector.Selected() {
			@Override
			public void selected(Bitmap b, File f) {
				Log.info(b);
				Log.info(f);
				// A copy sampled to roughly 1000x1000 is used only for the on-screen preview.
				Bitmap bitmap = ImageTools.decodeSampledBitmapFromResource(f.toString(), 1000, 1000);
				// The full bitmap b, not the sampled one, is saved under /csv/<type> in the
				// external cache. That cache file is what gets uploaded.
				File file = FileUtils.getExternalCacheDir("/csv/" + type);
				ImageTools.savePhoto(b, file);
				activityHelper.setImage(currentImage, bitmap);
				Log.info("<>{0} {1}", currentImage, bitmap);
				upload(type, file);
			}
		});
	}
}
