// Stand-in for de.hdodenhof.circleimageview.CircleImageView (round avatar); here an ImageView without clipping.
package de.hdodenhof.circleimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The avatar view; Picasso loads into it as into any ImageView.
 */
public class CircleImageView extends ImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
