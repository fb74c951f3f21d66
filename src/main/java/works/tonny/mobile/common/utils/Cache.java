/*
 * Stores strings, JSON, serialized objects and images in a disk LRU cache, with two shared caches
 * held in static fields. Every read and write passes the caller's key through MD5.encode and then
 * uses entry index 0. Reads return null when the key is null, the entry is absent, or decoding
 * fails. Write errors are logged rather than thrown.
 */
package works.tonny.mobile.common.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.Log;

/**
 * 缓存,文件缓存
 * 
 */
public class Cache {

	/**
	 * Both caches are built at class load, so Application.getContext() must already be set; each
	 * gets its own subdirectory capped at 100*1024*1024 = 104,857,600 bytes.
	 */
	static Cache coreInstance=new Cache(new File(Application.getContext().getCacheDir(), "corecache"), 100*1024*1024);
	static Cache extInstance=new Cache(new File(Application.getContext().getCacheDir(), "extcache"), 100*1024*1024);

	public static Cache getCoreInstance(){
		return coreInstance;
	}

	public static Cache getExtInstance(){
		return extInstance;
	}

	DiskLruCache mDiskLruCache;

	/**
	 * Removes every entry now, through the cache, so its journal and size stay right.
	 */
	public void removeAll() {
		File dir=mDiskLruCache.getDirectory();
		Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>" + dir);
		// Entry files are named like key.0, so the text before the first dot is the encoded key; a
		// failure on one file is logged and the loop continues.
		for (File file : dir.listFiles()) {
			try {
				Log.info("remove cache " + file);
				mDiskLruCache.remove(StringUtils.substringBefore(file.getName(), "."));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private Cache(File cacheDir,long maxSize) {
		try {
			// Opens with app version 1 and one value per entry, which is why every accessor uses
			// index 0.
			mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, maxSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getString(String key) {
		DiskLruCache.Snapshot snapShot = null;
		try {
			if (key == null)
				return null;
			try {
				String md5Key = MD5.encode(key);
				snapShot = mDiskLruCache.get(md5Key);
				if (snapShot == null)
					return null;
				return snapShot.getString(0);
			} catch (Exception e) {
				Log.error(e);
			}
			return null;
		} finally {
			// Closing the snapshot here releases its file stream on every return path, including
			// after an exception.
			if (snapShot != null) snapShot.close();
		}
	}

	public void cache(String key, String content) {
		if (key == null)
			return;
		DiskLruCache.Editor editor = null;
		try {
			String md5Key = MD5.encode(key);
			Log.info(md5Key);
			// DiskLruCache returns null while another edit of the same key is open; set then
			// throws, the exception is logged, and no commit happens.
			editor = mDiskLruCache.edit(md5Key);
			editor.set(0, content);
		} catch (Exception e) {
			Log.error(e);
		}finally {
			if(editor!=null)
				try {
					editor.commit();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public JSONObject getJsonObject(String key) {
		if (key == null)
			return null;
		String value = getString(key);
		if (value == null)
			return null;
		try {
			// Text that is not valid JSON is reported as null, the same as a missing entry.
			return new JSONObject(value);
		} catch (JSONException e) {
			return null;
		}
	}

	public void cache(String key, JSONObject jsonObject) {
		if (jsonObject == null)
			return;
		DiskLruCache.Editor editor =null;
		try {
			editor = mDiskLruCache.edit(MD5.encode(key));
			// Stored as plain text, so getString and getJsonObject read the same entry back.
			editor.set(0, jsonObject.toString());
		} catch (Exception e) {
			Log.error(e);
		}finally {
			if(editor!=null) {
				try {
					editor.commit();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	public void cache(String key, Object obj) {
		if (key == null)
			return;
		DiskLruCache.Editor editor = null;
		try {
			editor = mDiskLruCache.edit(MD5.encode(key));
			Log.info(editor);
			try (OutputStream stream= editor.newOutputStream(0);ObjectOutputStream objectStream = new ObjectOutputStream(stream)) {
				// Uses Java serialization, so obj and everything it references must be
				// Serializable to be read back by getObject.
				objectStream.writeObject(obj);
				objectStream.flush();
			} catch (IOException e) {
				Log.error(e);
			}
		} catch (Exception e) {
			Log.error(e);
		}finally {
			if(editor!=null)
				try {
					editor.commit();
				} catch (IOException e) {
					Log.error(e);
				}
		}
	}

	public <T> T getObject(String key) {
		if (key == null)
			return null;
		try {
			String md5Key = MD5.encode(key);
			DiskLruCache.Snapshot snapShot = mDiskLruCache.get(md5Key);
			if (snapShot == null)
				return null;
			try (InputStream inputStream = snapShot.getInputStream(0);
				ObjectInputStream stream = new ObjectInputStream(inputStream)) {
				// The cast is unchecked and erased, so a wrong T fails with ClassCastException at
				// the caller's assignment, not inside this method.
				return (T) stream.readObject();
			} catch (IOException e) {
				Log.error(e);
				return null;
			}
		} catch (Exception e) {
			Log.error(e);
			return null;
		}
	}

	public void cache(String key, Drawable drawable) {
		if (key == null)
			return;
		try
		{
			// Passing null deletes the entry instead of storing an empty value.
			if(drawable==null)
			{
				mDiskLruCache.remove(MD5.encode(key));
				return;
			}
			DiskLruCache.Editor editor = mDiskLruCache.edit(MD5.encode(key));

			try (OutputStream stream = editor.newOutputStream(0))
			{
				// PNG is lossless, so the quality of 70 is ignored. GIFs are written as their raw
				// bytes. Any other drawable type commits an empty value.
				if(drawable instanceof BitmapDrawable)
					(((BitmapDrawable) drawable).getBitmap()).compress(Bitmap.CompressFormat.PNG,70, stream);
				else if (drawable instanceof GifDrawable)
					stream.write(((GifDrawable) drawable).getBuffer().array());
				stream.flush();
				Log.info(key + " saved");
				editor.commit();
			}catch(Exception e)
			{
				Log.error(e);
				try
				{
					// Aborting discards the partial write, so the previous value, if any, stays
					// readable.
					editor.abort();
				}catch(Exception e1)
				{
					Log.error(e1);
				}
			}
		} catch (Exception e)
		{
			Log.error(e);
		} 
	}

	public Drawable getDrawable(String key) {
		if (key == null)
			return null;
		try {
			DiskLruCache.Snapshot snapShot = mDiskLruCache.get(MD5.encode(key));
			if (snapShot == null)
				return null;

			try (InputStream inputStream = snapShot.getInputStream(0)) {
				// The key is passed only as the drawable's source name; the decoder picks the
				// image type from the bytes.
				return Drawable.createFromStream(inputStream, key);
			}catch (IOException e) {
				Log.error(e);
				return null;
			}
		} catch (Exception e) {
			Log.error(e);
		}
		return null;
	}

	public void cache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null)
			return;
		DiskLruCache.Editor editor =null;
		try {
			editor = mDiskLruCache.edit(MD5.encode(key));
			try (OutputStream stream = editor.newOutputStream(0)) {
				// Stored losslessly as PNG, whatever the bitmap's original format was.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				stream.flush();
			} catch (IOException e) {
				Log.error(e);
			}
		} catch (Exception e) {
			Log.error(e);
		}finally {
			if(editor!=null)
				try {
					editor.commit();
				} catch (IOException e) {
					Log.error(e);
				}
		}
	}

	public void remove(String key) {
		try {
			// Unlike the other methods, there is no null check here; anything MD5.encode or remove
			// throws is logged.
			mDiskLruCache.remove(MD5.encode(key));
		} catch (Exception e) {
			Log.error(e);
		}
	}

	public Bitmap getBitmap(String key) {
		if (key == null)
			return null;
		try {
			DiskLruCache.Snapshot snapShot = mDiskLruCache.get(MD5.encode(key));
			if (snapShot == null)
				return null;
			try (InputStream inputStream = snapShot.getInputStream(0)) {
				// Decoding is left to ImageTools, which reads both the PNG and the raw GIF bytes
				// written above.
				return ImageTools.inputStreamToBitmap(inputStream);
			} catch (IOException e) {
				Log.error(e);
				return null;
			}
		} catch (Exception e) {
			Log.error(e);
		}
		return null;
	}

}
