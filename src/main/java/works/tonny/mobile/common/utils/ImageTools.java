package works.tonny.mobile.common.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import works.tonny.mobile.common.Log;

/**
 * Bitmap helpers: decode, scale, save, crop and the content uris of picture files.
 */
public class ImageTools {

    /**
     * Authority of the app's FileProvider (AndroidManifest.xml).
     */
    public static final String FILE_PROVIDER = "works.tonny.apps.csvfileProvider";

    public static Bitmap inputStreamToBitmap(InputStream inputStream) {
        return BitmapFactory.decodeStream(inputStream);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable's own bitmap comes back, so changes to it show in the drawable.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        // Drawables such as plain colors report an intrinsic size of -1, and createBitmap rejects
        // sizes below 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG file (PNG when the name ends in .png).
     */
    public static void savePhoto(Bitmap bitmap, File file) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Any name not ending in .png is written as JPEG bytes.
            boolean png = file.getName().toLowerCase().endsWith(".png");
            // PNG is lossless and ignores the quality of 90.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // A failed write is only logged; the caller is not told.
            Log.error(e);
        }
    }

    /**
     * Starts the system crop screen on the picture; its result comes back with the request code.
     */
    public static void cropImage(Activity activity, Uri src, int aspectX, int aspectY, int outX, int outY, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        // Lets the crop app read and write the content uri it is given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outX);
        intent.putExtra("outputY", outY);
        intent.putExtra("return-data", false);
        // Throws ActivityNotFoundException when no app handles the crop action.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A content uri, through the app's FileProvider, for a new picture file in the cache folder.
     */
    public static Uri createImageFile(Context context, String fileName) {
        // new File(base, "/name") still resolves under base. The FileProvider's paths must cover
        // this folder, or getUriForFile throws IllegalArgumentException.
        File file = FileUtils.getExternalCacheDir("/" + fileName);
        // Only the folders are made; the file itself is left for the camera or crop app to write.
        file.getParentFile().mkdirs();
        return FileProvider.getUriForFile(context, FILE_PROVIDER, file);
    }

    /**
     * The media store uri of a picture file, inserting the file when the store does not know it.
     */
    public static Uri getImageContentUri(Context context, File file) {
        String path = file.getAbsolutePath();
        // Looks the picture up by its absolute path in the DATA column.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)));
            }
        }
        // Not in the store and not on disk: null.
        if (!file.exists()) return null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        // insert() may itself return null.
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * The file path behind a file or media store uri, or null.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) return null;
        // A uri without a scheme is taken as a plain path.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex() is -1 when the provider has no DATA column.
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception e) {
            Log.error(e);
        }
        return null;
    }

    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        // When the size equals the source size the source bitmap itself comes back, so do not
        // recycle the source before checking.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static String bitmap2base64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        // NO_WRAP gives one line with no newlines.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes the picture file scaled down by a power of two to about the requested size.
     */
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The downloaded picture of the url from the image cache, or null.
     */
    public static Bitmap showCacheBitmap(String url) {
        // Backslashes become slashes before the lookup, so a url written either way finds the same
        // entry.
        return Cache.getExtInstance().getBitmap(url.replace("\\", "/"));
    }
}
