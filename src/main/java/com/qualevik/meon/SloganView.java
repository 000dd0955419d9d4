/*
 * A view that draws one bitmap centred in its measured area and plays a zoom when it is shown.
 * setSlogan stores the slogan number and hands off to setShow, which loads the matching drawable,
 * sizes and builds the bitmap, then starts the animation. mWidth and mHeight come from onMeasure,
 * so the sizing in setShow relies on the view having been measured first.
 */
package com.qualevik.meon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class SloganView extends View {
	/**
	 * Gates onDraw; bmpTmp is only built by setShow(true), so nothing is drawn until then.
	 */
	private boolean show = false ;
	private int mType;	
	private Bitmap bmpTmp ;
	private ScaleAnimation mScale ;
	private TranslateAnimation mMove ;
	private int mWidth ;
	private int mHeight ;
	private int imgWidth ;
	private int imgHeight ;
	
	public SloganView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (show)
		{
			// Integer centring, e.g. a 480 px wide view with a 400 px image gives x = (480-400)/2
			// = 40.
			canvas.drawBitmap(bmpTmp, (mWidth-imgWidth)/2, (mHeight-imgHeight)/2, null);
		}
	}
	
	/** Permet de positionner le slogan
	 * 
	 * @param type numéro du slogan
	 * @param sh afficher ou non le slogan
	 */
	public void setSlogan(int type, boolean sh)
	{
		mType = type ;
		setShow(sh);
	}
	
	/** Permet d'afficher ou de masquer le slogan
	 * 
	 * @param sh afficher ou non le slogan
	 */
	public void setShow(boolean sh)
	{
		show = sh ;
		if (show)
		{
			Utils.log("Avant Slogan");
			Utils.log(android.os.Debug.getNativeHeapAllocatedSize());
			Drawable tmpDraw = Utils.getDraw("slogan"+mType);
			// On adapte l'image à l'écran
			// Prise en compte de la taille de l'écran seulement si l'image est trop grande
			imgWidth = (mWidth > (tmpDraw.getIntrinsicWidth())) ?
					tmpDraw.getIntrinsicWidth() :
						Utils.getScalaW(tmpDraw, Utils.getScalaH(tmpDraw, (int)(mWidth*0.8)));

			// Tests the width, not the height: an image narrower than the view keeps its natural
			// size, otherwise both sides come from the Utils scaling based on 80% of the view
			// width (480 px gives 384).
			imgHeight = (mWidth > (tmpDraw.getIntrinsicWidth())) ?
					tmpDraw.getIntrinsicHeight() : 
						Utils.getScalaH(tmpDraw, (int)(mWidth*0.8));

			bmpTmp = Utils.prepareBitmap(tmpDraw, imgWidth, imgHeight, false);

			// Grows to double size around the view centre over 200 ms, then one reversed repeat
			// brings it back, 400 ms in all.
			mScale = new ScaleAnimation(1.0f, 2f, 1.0f, 2f, mWidth / 2, mHeight / 2);
			mScale.setDuration(200);
			mScale.setInterpolator(new DecelerateInterpolator());
			mScale.setRepeatCount(1);
			mScale.setRepeatMode(Animation.REVERSE);
			mMove = new TranslateAnimation(0, -mWidth, 0, 0);
			mMove.setDuration(500);
			mMove.setStartOffset(1000);
			mMove.setInterpolator(new AccelerateInterpolator());
			mMove.setRepeatCount(0);
			startAnimation(mScale);
			Utils.log("Apres Slogan");
			Utils.log(android.os.Debug.getNativeHeapAllocatedSize());
		}
		else
		{
			// Stops any running zoom; onDraw already skips the bitmap because show is now false.
			clearAnimation();
		}

	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		try{
			// Takes the sizes straight from the specs whatever their mode.
			mWidth = MeasureSpec.getSize(widthMeasureSpec);
			mHeight = MeasureSpec.getSize(heightMeasureSpec);
		}catch (Exception e) { }		
	}
}
