package works.tonny.mobile.demo6.bbs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.common.Log;

/**
 * Emoji table read from the "emoji" asset (lines "emoji_N.png,[名称]"): maps each text code to its
 * drawable and turns text holding codes into a SpannableString with the images.
 */
public class FaceConversionUtil {
    /** Faces on one page of the panel. */
    public static final int PAGE_SIZE = 21;
    /**
     * Matches one bracketed run with no bracket inside, such as "[名称]". In "[[a]" only "[a]"
     * matches.
     */
    private static final Pattern CODE = Pattern.compile("\\[[^\\[\\]]+\\]");
    private static FaceConversionUtil instance;

    /** text code → drawable id */
    private final Map<String, Integer> faces = new HashMap<>();
    /** drawable ids and codes in file order, PAGE_SIZE per page */
    private final List<List<Face>> pages = new ArrayList<>();

    public static synchronized FaceConversionUtil getInstance() {
        if (instance == null) instance = new FaceConversionUtil();
        return instance;
    }

    /**
     * Loads the table once; lines whose drawable is missing are skipped.
     */
    public synchronized void getFileText(Context context) {
        // A non-empty map means the table is already loaded. If no line is valid, the asset is
        // read again on every call.
        if (!faces.isEmpty()) return;
        List<String> lines = FaceFileUtils.getEmojiFile(context);
        if (lines == null) return;
        List<Face> page = null;
        for (String line : lines) {
            // For "emoji_1.png,[名称]" name is "emoji_1" and code is "[名称]".
            String name = StringUtils.substringBefore(line, ".");
            String code = StringUtils.trim(StringUtils.substringAfter(line, ","));
            // A result of 0 means this package has no drawable of that name. Such lines are
            // skipped.
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if (id == 0 || StringUtils.isEmpty(code)) {
                Log.info("表情无效: " + line);
                continue;
            }
            // A repeated code replaces the map entry but still takes a second slot on the pages.
            faces.put(code, id);
            // A new page starts after every PAGE_SIZE faces. For example, 45 valid lines give
            // pages of 21, 21 and 3.
            if (page == null || page.size() == PAGE_SIZE) pages.add(page = new ArrayList<>());
            page.add(new Face(id, code));
        }
    }

    public List<List<Face>> getPages() {
        return pages;
    }

    /**
     * The text with every known code shown as its image; unknown codes stay as text.
     */
    public SpannableString getExpressionString(Context context, CharSequence text) {
        SpannableString spannable = new SpannableString(text);
        // Images are 22 dp square, which is 66 px at density 3.
        int size = (int) (22 * context.getResources().getDisplayMetrics().density);
        Matcher matcher = CODE.matcher(text);
        while (matcher.find()) {
            Integer id = faces.get(matcher.group());
            // Codes missing from the table stay plain text. Before getFileText has run, that is
            // every code.
            if (id == null) continue;
            Drawable drawable = ContextCompat.getDrawable(context, id);
            drawable.setBounds(0, 0, size, size);
            // EXCLUSIVE_EXCLUSIVE keeps text typed right next to a code out of its image span.
            spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * One face: its drawable and the text code sent in place of it.
     */
    public static class Face {
        public final int id;
        public final String code;

        Face(int id, String code) {
            this.id = id;
            this.code = code;
        }
    }
}
