/*
 * Draws a passive tutorial panel at the bottom of the view. It draws only when showTuto has set
 * the flag and the given TextView wraps onto more than one line. The panel is a shadowed
 * pale-yellow rounded box, sized from the text view's measured height and outlined in black, with
 * a "meon_tutorial" image pinned to the bottom-right corner. onSizeChanged records the view size
 * that this layout uses, and a TextView must accompany show=true because onDraw reads it whenever
 * the flag is set.
 */
package com.qualevik.meon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TutorialView extends View {

	private TextView mTv;
	private int mViewWidth = 0;
	private int mViewHeight = 0;
	private boolean mShowTuto = false;
	private Paint mPaint = new Paint();
	
	public TutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The && short-circuits, so mTv is read only when the flag is on, and single-line text
		// draws nothing at all.
		if (mShowTuto && mTv.getLineCount() > 1) {
        	// Affichage du tutorial passif 
			Paint paintStroke;
			paintStroke = new Paint();
			paintStroke.setStrokeWidth(1);
			paintStroke.setStyle(Paint.Style.STROKE);
			paintStroke.setColor(Color.BLACK);
			paintStroke.setAntiAlias(true);
			mPaint.setARGB(255, 255, 255,176);
			mPaint.setShadowLayer(15, 0, 0, Color.BLACK);
			// The box runs from the view bottom minus the text height down to 40 px above the
			// bottom, inset 10 px on each side. For example, a 480x800 view with a 120 px text
			// view gives RectF(10, 680, 470, 760); the fill with shadow goes first and the stroke
			// is drawn over it.
			canvas.drawRoundRect(new RectF(10, mViewHeight - mTv.getMeasuredHeight(), mViewWidth - 10, mViewHeight - 40), 14, 14, mPaint);
			canvas.drawRoundRect(new RectF(10, mViewHeight - mTv.getMeasuredHeight(), mViewWidth - 10, mViewHeight - 40), 14, 14, paintStroke);

        	Drawable drawMeonTuto = Utils.getDraw("meon_tutorial"); 
        	Bitmap bmpMeonTuto = Utils.prepareBitmap(drawMeonTuto, drawMeonTuto.getIntrinsicWidth(), drawMeonTuto.getIntrinsicHeight(), false);
        	// The image is shifted 15 px right and 20 px down past the corner, so it overhangs the
        	// view edge.
        	canvas.drawBitmap(bmpMeonTuto, mViewWidth - bmpMeonTuto.getWidth() + 15, mViewHeight - bmpMeonTuto.getHeight() + 20, null);
        	// A fresh bitmap is rasterised on every frame, so it is recycled as soon as it has
        	// been drawn.
        	bmpMeonTuto.recycle();
        }
	}

	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		mViewWidth = xNew;
		mViewHeight = yNew;
	}
	
	public void showTuto(boolean show, TextView tv) {
		mShowTuto = show;
		mTv = tv;
	}
}
