// Stand-in for com.squareup.picasso.Picasso (2.71828 API, obfuscated as b.c.a.E), backed by the Picasso 2.5.2 jar.
package b.c.a;

import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * The image loader: {@code E.a().a(url).a(imageView, callback)} loads the image at url into the view.
 */
public class E {

    private static E instance;

    /** Picasso.get() */
    public static synchronized E a() {
        if (instance == null) {
            instance = new E();
        }
        return instance;
    }

    /** load(String) */
    public Request a(String url) {
        return new Request(url);
    }

    /**
     * A load of one url (RequestCreator).
     */
    public static class Request {

        private final String url;

        Request(String url) {
            this.url = url;
        }

        /** into(ImageView, Callback); callback may be null. */
        public void a(ImageView target, Callback callback) {
            Picasso.with(target.getContext()).load(url).into(target, callback);
        }
    }
}
