/*
 * Draws the view's normal image into a reused offscreen bitmap the size of the view, then paints
 * that bitmap through a shader that fills the largest centred circle. Everything outside the
 * circle is left transparent.
 */
package com.android.obar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its drawable cut to the largest circle that fits the view (avatars).
 */
public class RoundImageView extends ImageView {
	/**
	 * mBitmap, mBitmapCanvas and the shader on mPaint are replaced together whenever the view size
	 * changes, so all three always refer to the same bitmap.
	 */
	private Bitmap mBitmap;
	private Canvas mBitmapCanvas;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (getDrawable() == null || width == 0 || height == 0) {
			return;
		}
		// The drawable is drawn as ImageView would draw it (scale type, padding) into an offscreen
		// bitmap, which then fills a circle.
		if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mBitmapCanvas = new Canvas(mBitmap);
			mPaint.setShader(new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		}
		// The bitmap is reused between frames, so clearing first stops a partly transparent
		// drawable from showing the previous frame's pixels.
		mBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		super.onDraw(mBitmapCanvas);
		// The radius is half the shorter side. A 200x120 view gives a circle of radius 60 centred
		// at (100, 60), so the circle never reaches past the bitmap edges.
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, mPaint);
	}
}
