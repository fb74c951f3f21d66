/*
 * Loads the "emoji" asset as UTF-8 text and returns its lines in order, one entry per line. If
 * opening or reading fails, the stack trace is printed and null is returned instead of a list.
 */
package works.tonny.mobile.demo6.bbs;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取表情文件
 */
public class FaceFileUtils {
    public static List<String> getEmojiFile(Context context) {
        try {
            List<String> list = new ArrayList<>();
            InputStream in = context.getResources().getAssets().open("emoji");

            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = "";
            // readLine strips line endings, so each entry holds just the text of one line.
            while((line = br.readLine()) != null) {
               list.add(line);
            }
            br.close();
            in.close();
            return list;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
