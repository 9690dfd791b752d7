package com.galrevex.paysdk.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Display;
import android.view.View;

/**
 * Loading indicator drawn in code: eight dots on a ring in the middle of the screen, the dot of
 * the current frame (1 to 8) bright and the ones behind it fading.
 */
public class DialogViewLoading extends View {
    private static final int FRAMES = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float ringRadius;
    private final float dotRadius;
    private int imgCount = 1;

    /**
     * screenType 0 is portrait, where the width is the short side; otherwise the height is.
     */
    public DialogViewLoading(Activity activity, Display display, int screenType) {
        super(activity);
        Point size = new Point();
        display.getSize(size);
        int shortSide = screenType == 0 ? size.x : size.y;
        ringRadius = shortSide / 16f;
        dotRadius = ringRadius / 4f;
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Frame 1 to 8; the caller redraws with postInvalidate.
     */
    public void setImgCount(int imgCount) {
        this.imgCount = imgCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < FRAMES; i++) {
            // Steps behind the current frame: 0 for its own dot, up to 7.
            int behind = ((imgCount - 1 - i) % FRAMES + FRAMES) % FRAMES;
            paint.setColor(Color.argb(255 - behind * 28, 255, 255, 255));
            double angle = 2 * Math.PI * i / FRAMES - Math.PI / 2;
            canvas.drawCircle(cx + (float) (ringRadius * Math.cos(angle)),
                    cy + (float) (ringRadius * Math.sin(angle)), dotRadius, paint);
        }
    }
}
