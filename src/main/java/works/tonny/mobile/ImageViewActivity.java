package works.tonny.mobile;

import com.bumptech.glide.Glide;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.R;
import works.tonny.mobile.common.widget.ZoomableImageView;

/**
 * Shows the image of the "url" extra on the whole screen; it zooms with a pinch, and a tap closes it.
 */
public class ImageViewActivity extends AbstractActivity {

    @Override
    protected void create() {
        setContentView(R.layout.activity_image_view);
        getActionBarWrapper().hide();
        ZoomableImageView imageView = findViewById(R.id.image);
        imageView.enable();
        imageView.setOnClickListener(v -> finish());
        String url = getIntent().getStringExtra("url");
        // A missing or empty url shows the empty drawable with no request. A relative url gets the
        // host prefixed.
        if (url != null && !url.isEmpty()) {
            // The empty drawable also shows while the image loads and if loading fails.
            Glide.with(this).load(Application.getUrl(url)).placeholder(R.drawable.empty).error(R.drawable.empty).into(imageView);
        } else {
            imageView.setImageResource(R.drawable.empty);
        }
    }
}
