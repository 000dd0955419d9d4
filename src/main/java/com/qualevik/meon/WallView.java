/*
 * Paints the level's walls and floor once into an off-screen bitmap, then blits that bitmap on
 * every later draw. The level number, sprite size and level layout come from a GameManager, which
 * setGameManager can replace. Each rebuild also calls back into the hosting ClassicActivity to
 * start music (when the preference allows) and to set the solver click, so the view's context must
 * be that activity.
 */
package com.qualevik.meon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

public class WallView extends View {

	private Context mContextAct;
	private int mCurrentLevel = -1;
	/**
	 * Static, so it is shared by every WallView; the constructor reloads it from preferences,
	 * defaulting to true.
	 */
	private static boolean playMusic;
	private static boolean mSoluce = false;
	private GameManager mGameManager = new GameManager();
	private int mDimSprite = 30;
	private int mMargeX = 0;
	private int mMargeY = 0;
	boolean initialDrawingIsPerformed = false;
	private Bitmap cachedBitmap;
	private Paint mPaint;
	
	public WallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// An exception anywhere in setup is swallowed, leaving the field defaults in place.
		try {
			mContextAct = context;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            playMusic = prefs.getBoolean((String) context.getText(R.string.musicCheck), true);     	
			initialDrawingIsPerformed = false;	
			try {
				mCurrentLevel = mGameManager.getCurrentLevel();
			} catch (Exception e) {
				mCurrentLevel = 0;
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The cache is rebuilt only on the first draw, when the manager's level differs, or after a
		// size change.
		if (!initialDrawingIsPerformed || mCurrentLevel != mGameManager.getCurrentLevel()) {
			mPaint = new Paint();
			// createBitmap rejects a zero width or height, so this relies on the view having been
			// laid out before it is drawn.
			cachedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas cacheCanvas = new Canvas(cachedBitmap);
			doInitialDrawing(cacheCanvas);
			canvas.drawBitmap(cachedBitmap, 0f, 0f, mPaint);
			initialDrawingIsPerformed = true;
		} else {
			canvas.drawBitmap(cachedBitmap, 0f, 0f, mPaint);
		}
	}

	private void doInitialDrawing(Canvas canvas) {
		// Dessin des murs et du sol simple
		mDimSprite = mGameManager.getDimSprite();
		int[][] tabLevel = null;
		try {
			mCurrentLevel = mGameManager.getCurrentLevel();
		} catch (Exception e) {
			mCurrentLevel = 0;
		}
		// Centres a 10x10 grid of sprites: a height of 800 with 42 px sprites gives (800-420)/2 =
		// 190.
		mMargeY = (int) Math.floor((getHeight() - mDimSprite * 10)/2);
		mMargeX = (int) Math.floor((getWidth() - mDimSprite * 10)/2);
		Levels xmlLevels = mGameManager.getXmlLevels();
		try {
			// If this fails, tabLevel stays null and drawWall throws on its first cell lookup,
			// which the catch below absorbs, leaving the cache transparent.
			tabLevel = xmlLevels.getTabLevel(mCurrentLevel, mSoluce);
		} catch (Exception e) {
		}
		// The context must be a ClassicActivity; any other context throws ClassCastException,
		// which is not caught here.
		if (playMusic) {
        	((ClassicActivity) mContextAct).setMusic();
        }
		((ClassicActivity) mContextAct).setClickSolver();
		// Affichage des murs en fonction du niveau
		try {
			// A header height of 0 means the grid is offset only by the margins.
			WallUtils.drawWall(mCurrentLevel, tabLevel, canvas, mMargeX, mMargeY, mDimSprite, 0);
		} catch (Exception e) {
		}
	}
	
	/**
	 * onDraw compares this value with the manager's level, so setting a different one forces a
	 * rebuild, and doInitialDrawing then overwrites it with the manager's level.
	 */
	public void setLevel(int level) {
		mCurrentLevel = level;
	}
	
	public int getLevel() {
		return mCurrentLevel;
	}
	
	public void setGameManager(GameManager gameManager) {
		this.mGameManager = gameManager;
	}
	
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
    	super.onSizeChanged(xNew, yNew, xOld, yOld);
    	// Clearing the flag makes the next onDraw allocate a cache at the new size.
    	initialDrawingIsPerformed = false;
    }
	
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
    
}
