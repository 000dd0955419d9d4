package com.qualevik.meon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * View Number Level Display
 */
public class NumLevelView extends View { 
	
    private Bitmap cachedBitmap;
    private Paint mPaint;    
    
    private int viewWidth = 0;
    private int viewHeight = 0;   
    
    private int mCurrentLevel = 0;
         
    /**
     * A default instance used until setGameManager replaces it.
     */
    private GameManager mGameManager = new GameManager();
    
    boolean initialDrawingIsPerformed = false;
    
    public NumLevelView(Context context, AttributeSet set) {		
    	
		super(context, set);	
		try{
			mCurrentLevel = mGameManager.getCurrentLevel();
		}catch (Exception e){
			mCurrentLevel = 0;
		}
	}
    
	
    private void doInitialDrawing(Canvas cacheCanvas){
    
    	 //PREPARATION IMAGE NIVEAU
		 //Choix de l'image selon la dizaine du niveau
    	int posLevel = 0;
    	// The image set cycles every 50 levels: level 37 gives 3, level 57 gives 0.
    	int type = mCurrentLevel/10%5;
    	Drawable digit = Utils.getDraw("digit"+type);
    	Drawable level = Utils.getDraw("level"+type);
    	    	
    	Bitmap imgDigit = Utils.prepareBitmap(digit, Utils.getWidth(digit), Utils.getHeight(digit), false);
		Bitmap imgLevel = Utils.prepareBitmap(level, Utils.getWidth(level), Utils.getHeight(level), false);
		
		//Largeur d'un chiffre
		int digitWidth = (int) Math.floor(imgDigit.getWidth() / 10);
		//Largeur du mot niveau
		int levelWidth = imgLevel.getWidth();
		
		//Affichage du numéro du niveau
		Utils.drawDigit(imgDigit, mCurrentLevel, viewWidth - digitWidth, viewHeight - 10 - imgDigit.getHeight(), cacheCanvas);
    	
		//Adaptation position mot niveau à droite du chiffre
		if(mCurrentLevel<10) posLevel = viewWidth - digitWidth - levelWidth/3;
		else if(mCurrentLevel>=10 && mCurrentLevel<100) posLevel = viewWidth - digitWidth*2 - levelWidth/4;
		else if(mCurrentLevel>=100 && mCurrentLevel<1000) posLevel = viewWidth - digitWidth*3;
		
    	cacheCanvas.drawBitmap(imgLevel, posLevel, viewHeight - imgLevel.getHeight()-2, null);
    	
    	// The bitmaps are only needed to paint the cache, so they are recycled right after.
    	imgDigit.recycle();
    	imgLevel.recycle();
    }    
     
	protected void onDraw(Canvas canvas){
	    	
		try{
	    	// Nothing is drawn while the window lacks focus.
	    	if(hasWindowFocus()){
	    		
	    		super.onDraw(canvas);
	    		
	    		// The cached bitmap is reused until the GameManager reports a different level or the
	    		// size changes. A rebuild then invalidates, so the next pass takes this cached branch.
	    		if (initialDrawingIsPerformed && mCurrentLevel == mGameManager.getCurrentLevel()){
	    			canvas.drawBitmap(cachedBitmap, 0, 0, mPaint);
	    		}
	    		else{
	    			
	    			mCurrentLevel = mGameManager.getCurrentLevel();
	    			
	    			mPaint = new Paint();
	    	        cachedBitmap = Bitmap.createBitmap(
					   getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
	    	        
	    	        Canvas cacheCanvas = new Canvas(cachedBitmap);
	    	                	        
	    	        doInitialDrawing(cacheCanvas);
	    	        
	    	    	canvas.drawBitmap(cachedBitmap, 0, 0, mPaint);
	    	        
	    	    	initialDrawingIsPerformed = true;
	    	        invalidate();  
	    		}
	    	}
		}catch (Exception e){
		};
    }
	
	/**
	 * Prise en compte de la taille réelle de la grille après construction et mise à jour de la dimension
	 */ 
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld){
		
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		// doInitialDrawing positions from these, while the cache bitmap uses getWidth and
		// getHeight. The cache is redrawn at the new size.
		viewWidth = xNew;
		viewHeight = yNew;			
		initialDrawingIsPerformed = false;
	}
	
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow(); 
	}

	public void setGameManager(GameManager gameManager) {		
		mGameManager=gameManager;
	}
}
