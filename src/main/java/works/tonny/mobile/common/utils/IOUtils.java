/*
 * Stream helpers built around one buffered copy loop, which copy and toString reuse, plus a pair
 * of methods that store and reload one object through Java serialization in a file. The copying
 * methods never close the streams they are given.
 */
package works.tonny.mobile.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import works.tonny.mobile.common.Log;

public class IOUtils {
	private static final int EOF = -1;
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
	/**
	 * All bytes are copied even when the total exceeds Integer.MAX_VALUE; only the returned count
	 * becomes -1 then.
	 */
	public static int copy(InputStream input, OutputStream output) throws IOException {
		long count = copyLarge(input, output);
		return count > Integer.MAX_VALUE ? -1 : (int)count;
	}

	public static long copyLarge(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		return copyLarge(input, output, buffer);
	}

	public static long copyLarge(InputStream input, OutputStream output, byte[] buffer) throws IOException {
		long count = 0L;

		int n;
		// Reads until read returns -1, writing exactly n bytes on each pass and adding n to the
		// count after the write.
		for(; -1 != (n = input.read(buffer)); count += n) {
			output.write(buffer, 0, n);
		}

		return count;
	}

	public static String toString(InputStream input, String encoding) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		copyLarge(input, output, buffer);
		return output.toString(encoding);
	}

	/**
	 * Flushes before closing. A null stream is ignored, and a failure is printed, not rethrown.
	 */
	public static void close(OutputStream output) {
		if(output == null)
			return;
		try {
			output.flush();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void close(InputStream input) {
		if(input == null)
			return;
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Failing to open the file throws to the caller, but a failed write is only printed, so the
	 * caller cannot tell that the object was not stored.
	 */
	public static void cacheObject(Object object, File file) throws IOException {

		FileOutputStream fos = new FileOutputStream(file);
		ObjectOutputStream os = new ObjectOutputStream(fos);
		try {
			//序列化对象
			os.writeObject(object);
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fos);
			close(os);
		}
	}

	/**
	 * Returns null for a missing file, or for any read or deserialization failure, which includes
	 * an empty file; the caller must cast the result.
	 */
	public static Object getCachedObject(File file) {
		if(!file.exists())
			return null;
		//反序列化
		try (FileInputStream fis = new FileInputStream(file);
			 ObjectInputStream ois = new ObjectInputStream(fis)) {
			return ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			Log.error(e);
		}
		return null;
	}
}
