/*
 * Keeps the last waveform passed to updateVisualizer and, on each draw, joins neighbouring samples
 * into line segments that span the view's width around its vertical centre.
 */
package com.evlevex.vkMusic3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the last waveform that MPlayer's Visualizer handed in, as one line across the view.
 */
public class VisualizerView extends View {
	private byte[] mBytes;
	private float[] mPoints;
	private Paint mPaint = new Paint();

	public VisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeWidth(2f);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.rgb(0, 128, 255));
	}

	public void updateVisualizer(byte[] bytes) {
		mBytes = bytes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBytes == null || mBytes.length < 2) {
			return;
		}
		// Each segment needs four floats (x0, y0, x1, y1). The buffer only grows, so it is reused
		// from frame to frame.
		if (mPoints == null || mPoints.length < mBytes.length * 4) {
			mPoints = new float[mBytes.length * 4];
		}
		// Waveform bytes are unsigned 8-bit samples centred on 128.
		for (int i = 0; i < mBytes.length - 1; i++) {
			mPoints[i * 4] = getWidth() * i / (float) (mBytes.length - 1);
			// Adding 128 and casting back to byte re-centres the sample. With height 200, unsigned
			// 128 gives y 100 and unsigned 0 gives y 0.
			mPoints[i * 4 + 1] = getHeight() / 2f + ((byte) (mBytes[i] + 128)) * (getHeight() / 2f) / 128;
			mPoints[i * 4 + 2] = getWidth() * (i + 1) / (float) (mBytes.length - 1);
			mPoints[i * 4 + 3] = getHeight() / 2f + ((byte) (mBytes[i + 1] + 128)) * (getHeight() / 2f) / 128;
		}
		// n samples make n-1 segments, so only the first (n-1)*4 floats are drawn, even when the
		// buffer is longer.
		canvas.drawLines(mPoints, 0, (mBytes.length - 1) * 4, mPaint);
	}
}
