/*
 * Draws the number that Soluce.getNbSoluce reports at the view's top-left corner, using the tiny
 * digit image. Nothing is drawn until showSoluce has built that bitmap and read a count above
 * zero. The count is static, so every instance shares the last value read.
 */
package com.qualevik.meon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.qualevik.meon.util.Soluce;

/**
 * View Soluce Display
 */
public class SoluceView extends View { 
	
	private Bitmap bmpTmp;
	private static int mNbSoluce = 0;
	private Boolean mCreateBmp = false;
	
	private int imgWidth;	
	private int imgHeight; 
	
    public SoluceView(Context context, AttributeSet set) {    			
		super(context, set);	
		mCreateBmp = false;
		Soluce.setContext(context);
		mNbSoluce = Soluce.getNbSoluce();
	}	
    
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		//Affichage	
		if(mNbSoluce>0 && mCreateBmp){
			Utils.drawDigit(bmpTmp, mNbSoluce, 0, 0, canvas);
		}
	}
    
	public void showSoluce(){
		mNbSoluce = Soluce.getNbSoluce();		
		// The bitmap is rebuilt on the first call and again whenever it has been recycled.
		if(!mCreateBmp || bmpTmp.isRecycled()){			
			Drawable tmpDraw = Utils.getDraw("digit_tiny");			
			imgWidth = tmpDraw.getIntrinsicWidth();
			imgHeight = tmpDraw.getIntrinsicHeight();
			bmpTmp = Utils.prepareBitmap(tmpDraw, imgWidth, imgHeight, false);
			mCreateBmp = true;
		}
	 }      
}
