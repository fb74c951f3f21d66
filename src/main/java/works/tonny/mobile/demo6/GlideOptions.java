package works.tonny.mobile.demo6;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type that the checked-in GlideRequests hands on (Glide's annotation
 * processor is not run).
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
