/*
 * Reads a whole asset file as text.
 */
package works.tonny.mobile.common.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import works.tonny.mobile.common.ExceptionHandler;

public class ResourceUtils {
	public static String readAssetToString(Context context, String assetname) {
		StringBuilder data = new StringBuilder();
		try {
			AssetManager assets = context.getAssets();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(assetname)))) {
				String mLine;
				while ((mLine = reader.readLine()) != null) {
					// readLine strips line breaks, so the lines are joined with no separator.
					data.append(mLine);
				}
			}
		} catch (IOException e) {
			// On an I/O error, whatever was read so far is returned, possibly an empty string.
			ExceptionHandler.handle(e);
		}
		return data.toString();
	}
}
