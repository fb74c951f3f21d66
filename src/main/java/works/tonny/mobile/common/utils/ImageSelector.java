/*
 * Lets the user take a picture with the camera or pick one from the gallery, optionally crops it,
 * and then saves it to a named file in a fixed folder. The bitmap and file are then handed to a
 * callback. make stores the target name and shows a two-item dialog, and the choice starts the
 * camera or the picker. The host activity must pass its onActivityResult through to the method of
 * that name, which routes request codes 1, 3 and 2. The camera always writes to one fixed
 * temp.jpg, so each shot replaces the last.
 */
package works.tonny.mobile.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Date;

import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;

public class ImageSelector{
	private Activity context;
	private final File folder;
	private String file;
	private String title;
	private AlertDialog dialog;
	private boolean crop;
	private final String pathProvider;

	public interface Selected{
		void selected(Bitmap bitmap, File file);
	}

	public ImageSelector(Activity context, String pathProvider, File folder, String title, boolean crop) {
		this.context = context;
		this.title = title;
		this.crop = crop;
		this.pathProvider = pathProvider;
		this.folder = folder;
	}

	/**
	 * The dialog is built on the first call and reused, so its title and items are fixed then.
	 * Only the target file name changes per call, and it must be set before the result arrives.
	 */
	public void make(String file){
		if(dialog == null){
			dialog = new AlertDialog.Builder(context)
					.setTitle(title)
					.setItems(new String[]{"拍照上传","本地上传"},onselect)
					.create();
		}
		this.file = file;
		dialog.show();

	}

	DialogInterface.OnClickListener onselect = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == 0){
				capturePicture();
			}else if(which == 1){
				// Request code 3 marks a gallery pick, 1 a camera shot and 2 a crop in
				// onActivityResult.
				IntentUtils.startImagePicker(context, 3);
			}
		}
	};

	// 快速拍摄图片例子
	private void capturePicture() {
		Uri fileUri = getFileUri(); // 用来定义拍摄之后所保存的图片文件
		IntentUtils.startCamera(context,
				fileUri,
				1);
	}

	public Uri getFileUri() {
		Uri fileUri;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

			File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			File file = new File(dir,"temp.jpg");
			fileUri = FileProvider.getUriForFile(context, pathProvider, file);
		}else{
			fileUri = Uri.fromFile(FileUtils.getExternalCacheDir("/images/temp.jpg"));
		}

		Log.info(fileUri);
		return fileUri;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, Selected selected){
		// A cancelled or failed pick returns without calling the callback. Any later exception is
		// logged, and the callback is skipped then too.
		if(resultCode != Activity.RESULT_OK) {
			return;
		}
		try {
			// If make was never called, the name is null and building this File throws, which is
			// caught below.
			File file = new File(folder, this.file);
			switch (requestCode) {
				case 3:
					Bitmap b = MediaStore.Images.Media.getBitmap(context.getContentResolver(), data.getData());
					if (crop) {
						// Cropping reports back with request code 2.
						ImageTools.cropImage(context, data.getData(), 1, 1, 600, 600, 2);
					} else {
						Log.info(file+"/"+data.getData()+":"+b);
						ImageTools.savePhoto(b, file);
						finish(selected, file, b);
					}
					break;
				case 1:
					Uri uri = getFileUri();
					Log.info(uri);
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
					Log.info(bitmap);
					if (crop) {
						// 裁剪
						ImageTools.cropImage(context, uri, 1, 1, 500, 500, 2);
					} else {
						Log.info(file+" "+new Date(file.lastModified()));
						ImageTools.savePhoto(bitmap, file);
						Log.info(file.length());
						Log.info(file+" "+new Date(file.lastModified()));
						finish(selected, file, bitmap);
					}
					break;
				case 2:
					// The cropped picture comes back as the result's data; finish saves it.
					Bitmap cropped = MediaStore.Images.Media.getBitmap(context.getContentResolver(), data.getData());
					finish(selected, file, cropped);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.error(e);
		}
	}

	private void finish(Selected selected, File file, Bitmap b){
		// The photo is saved again here even though cases 1 and 3 already saved it just before.
		ImageTools.savePhoto(b, file);
		selected.selected(b, file);
	}


	public boolean isCrop() {
		return crop;
	}

	public void setCrop(boolean crop) {
		this.crop = crop;
	}
}
