/*
 * Clips a bitmap to an oval by drawing the oval with a paint whose shader is the bitmap, so no
 * clip path is needed. onBoundsChange must run before draw: it fills mRect and scales the shader
 * onto it, and draw only fills that oval. setAlpha and setColorFilter change the one shared paint,
 * so they act on the bitmap and the vignette together.
 */
package com.brarilia.common.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap clipped to a circle (an oval for non-square bounds), inset by a margin, with an
 * optional dark vignette towards the edge.
 */
public class RoundDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final int mMargin;
    private final boolean mUseVignette;
    private final Paint mPaint;
    private final BitmapShader mBitmapShader;
    private final RectF mRect = new RectF();

    public RoundDrawable(Bitmap bitmap, int margin, boolean useVignette) {
        mBitmap = bitmap;
        mMargin = margin;
        mUseVignette = useVignette;
        mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setShader(mBitmapShader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The margin is taken off every side. For example, bounds 0..108 with margin 4 give a
        // 100-pixel oval from 4 to 104.
        mRect.set(bounds.left + mMargin, bounds.top + mMargin, bounds.right - mMargin, bounds.bottom - mMargin);

        Matrix matrix = new Matrix();
        // FILL scales each axis separately, so a bitmap whose aspect differs from mRect is
        // stretched rather than cropped.
        matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mRect, Matrix.ScaleToFit.FILL);
        mBitmapShader.setLocalMatrix(matrix);

        if (mUseVignette && mRect.width() > 0) {
            // The gradient stays clear out to 70% of the radius and then darkens to
            // semi-transparent black at the edge. The radius is half the width, so on a non-square
            // oval it fits the width only.
            RadialGradient vignette = new RadialGradient(mRect.centerX(), mRect.centerY(), mRect.width() / 2f,
                    new int[]{0, 0, 0x7f000000}, new float[]{0.0f, 0.7f, 1.0f}, Shader.TileMode.CLAMP);
            // SRC_OVER lays the vignette on top of the bitmap.
            mPaint.setShader(new ComposeShader(mBitmapShader, vignette, PorterDuff.Mode.SRC_OVER));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(mRect, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // At intrinsic size the bitmap maps one to one: a 100x100 bitmap with margin 4 reports 108
        // and fills the inset rect exactly.
        return mBitmap.getWidth() + 2 * mMargin;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight() + 2 * mMargin;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Pixels outside the oval stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
