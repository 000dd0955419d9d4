/*
 * Draws a pulsing hint sprite over one cell of a 10 by 10 sprite grid that is centred in the view.
 * A GameManager supplies the bitmaps and the sprite size. setHint picks the type and cell, and
 * setShow(true) then builds the animation that onDraw checks, so it must run before the next draw.
 * Drawing stops when the animation ends or when setShow(false) is called.
 */
package com.qualevik.meon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

/*
 * Classe dessinant l'indice animé sur un objet de la grille
 * 
 * */

public class HintsView extends View {
	private int mType;
	private int mCol;
	private int mRow;
	private boolean show = false;
	private GameManager mGameManager;
	private int mMargeX = 0;
	private int mMargeY = 0;
	private int mWidth;
	private int mHeight;
	private int mDimSprite = 0;
	private ScaleAnimation mScale;

	public HintsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDimSprite = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		// Draws only while the pulse is still running, so the hint vanishes by itself once the
		// animation ends.
		if (show && !mScale.hasEnded()) {
			Paint pt = new Paint();
			// Spots are shifted half a sprite up and left of the cell corner, and types outside 2
			// to 22 draw nothing.
			if (mType > 5 && mType < 10) {// Spot
				canvas.drawBitmap(mGameManager
						.getBmp("s" + mType + "_0_0_0"), mCol * mDimSprite
						- mDimSprite / 2 + mMargeX, mRow * mDimSprite
						- mDimSprite / 2 + mMargeY, pt);
			} else if (mType < 6 && mType > 1) {// Laser
				canvas.drawBitmap(mGameManager
						.getBmp("s" + mType + "_0_0_0"), mCol * mDimSprite
						+ mMargeX, mRow * mDimSprite + mMargeY, pt);
			} else if (mType < 19 && mType > 12) {
				canvas.drawBitmap(mGameManager.getBmp("s" + mType + "_0"),
						mCol * mDimSprite + mMargeX, mRow * mDimSprite
								+ mMargeY, pt);
			} else if ((mType >= 19 && mType < 23)
					|| (mType > 9 && mType < 13)) {// Verre et filtres
				canvas.drawBitmap(mGameManager.getBmp("s" + mType + "_0"),
						mCol * mDimSprite + mMargeX, mRow * mDimSprite
								+ mMargeY, pt);
			}
			// Redraws a square one sprite wider than the cell on each side, which keeps onDraw
			// running on every frame.
			invalidate(mCol * mDimSprite + mMargeX - mDimSprite, mRow
					* mDimSprite + mMargeY - mDimSprite, mCol * mDimSprite
					+ mMargeX + (mDimSprite * 2), mRow * mDimSprite + mMargeY
					+ (mDimSprite * 2));
		}
	}

	public void setHint(int intType, int intCol, int intRow) {
		mType = intType;
		mCol = intCol;
		mRow = intRow;
		show = true;
	}

	public void setShow(boolean sh) {
		show = sh;

		if (show) {// Si on met le hint
			// Scales from 1.0 to 1.3 about the cell centre, and 10 reverse repeats give 11 passes
			// of 300 ms each, 3.3 s in all.
			mScale = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f, mCol
					* mDimSprite + mMargeX + (mDimSprite / 2), mRow
					* mDimSprite + mMargeY + (mDimSprite / 2));
			mScale.setDuration(300);
			mScale.setInterpolator(new DecelerateInterpolator());
			mScale.setRepeatCount(10);
			mScale.setRepeatMode(Animation.REVERSE);
			startAnimation(mScale);
			invalidate(mCol * mDimSprite + mMargeX, mRow * mDimSprite + mMargeY,
					mCol * mDimSprite + mMargeX + (mDimSprite),
					mRow * mDimSprite + mMargeY + (mDimSprite));
		} else {
			clearAnimation();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		try {
			// Needs setGameManager first; any exception is swallowed and the old sizes are kept.
			mDimSprite = mGameManager.getDimSprite();

			mWidth = MeasureSpec.getSize(widthMeasureSpec);
			mHeight = MeasureSpec.getSize(heightMeasureSpec);
			// Centres the grid. With a height of 1080 and a sprite of 100, (1080 - 1000) / 2 = 40.
			mMargeY = (int) Math
					.floor((mHeight - mDimSprite * 10) / 2);
			mMargeX = (int) Math
					.floor((mWidth - mDimSprite * 10) / 2);
		} catch (Exception e) {
		}
	}

	public void setGameManager(GameManager gameManager) {
		this.mGameManager = gameManager;
	}
}
