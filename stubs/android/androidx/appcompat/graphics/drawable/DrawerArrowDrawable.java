// Stand-in for androidx.appcompat.graphics.drawable.DrawerArrowDrawable.
package androidx.appcompat.graphics.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The drawer indicator: three bars, with a progress from 0 (hamburger) to 1 (arrow).
 */
public class DrawerArrowDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public DrawerArrowDrawable(Context context) {
        paint.setColor(0xFFFFFFFF);
    }

    public void setProgress(float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            invalidateSelf();
        }
    }

    /**
     * Always draws three bars, whatever the progress; the library's DrawerArrowDrawable turns them
     * into an arrow as progress nears 1.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float barHeight = bounds.height() / 9f;
        for (int bar = 0; bar < 3; bar++) {
            float top = bounds.top + bounds.height() * (2 * bar + 1) / 6f - barHeight / 2;
            canvas.drawRect(bounds.left, top, bounds.right, top + barHeight, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
