/*
 * Draws a 10 by 10 grid of pieces and laser beams and lets the player drag movable pieces by
 * touch. Each onDraw recomputes the light table from mTabLevel with Lasers.calculLasers, then
 * picks each sprite by a name built from the cell type, its light and its direction. mTabLightOld
 * keeps the last light seen by types 6 to 9, so their sounds fire only when that light changes.
 * Touches flow from onTouchEvent to actionDown, actionMove and actionUp, which share mMeonID,
 * mMeonX and mMeonY as the held piece and write moves straight into mTabLevel before calling
 * invalidate.
 */
package com.qualevik.meon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;


public class ClassicView extends View {
		
    /**
     * Side of one grid cell in pixels; it is 30 until onMeasure takes the size from the game
     * manager.
     */
    private int mDimSprite;
	
    /**
     * Offsets that center the 10-cell grid in the view, set in onMeasure and used by drawing and
     * by pixel-to-cell conversion.
     */
    private int mMargeX;
    private int mMargeY;
	
    private int mHeight;
    private int mWidth;
    private Context mContextAct;
	
    private int mCurrentLevel;
	
    /**
     * Board cells indexed [column][row]; 0 is empty, and the other values are piece types that
     * this view draws and moves.
     */
    private int[][] mTabLevel;
	
    /**
     * Light type per cell from the last onDraw, indexed like mTabLevel.
     */
    private int[][] mTabLight;
    /**
     * Last light seen per cell, written only for types 6 to 9; it holds -1 until first drawn and 0
     * after a level change. It is sized 11 by 11, but only the first 10 of each index are read.
     */
    private int[][] mTabLightOld;
	
    private GameManager mGameManager;
    private Levels mXmlLevels;
    /**
     * Type of the held piece, or -1 when none; mMeonX and mMeonY hold the cell it is in now.
     */
    private int mMeonID = -1;
    private int mMeonX,mMeonY;

    /**
     * Static, so the haptic setting read by the most recently constructed view applies to every
     * instance.
     */
    private static boolean mHapticFeedback;
    /**
     * Set by the first touch down; actionMove does nothing before it.
     */
    private boolean mActionDown;
    
    /**
     * True once the level is won; onTouchEvent then ignores touches until nextLevel or a window
     * focus change clears it.
     */
    private boolean mFinLevel = false;
    /**
     * Whether the board shown is the level's solution, passed on to Levels.getTabLevel.
     */
    private boolean mSoluce = false;
    /**
     * Arms the tutorial for the next onDraw, which clears it after showing one page; mNumTuto is
     * the page number and mActivateTuto is the user's setting.
     */
    private boolean mShowTuto;
    private int	mNumTuto;
    private boolean mActivateTuto;
			
    public ClassicView(Context context, AttributeSet aSet) {
        super(context, aSet);
        // Drawing and measuring read sprites, levels and sprite size from mGameManager, and this
        // new instance has none of them, so setGameManager has to replace it before the first
        // measure or draw.
        mGameManager = new GameManager();
        mDimSprite = 30;
        mTabLightOld = new int[11][11];
		
        mMargeX = 0;
        mMargeY = 0;
        mMeonID = -1;
        mFinLevel = false;
        mMeonX = -1;
        mMeonY = -1;
        mActionDown = false;
        mNumTuto = 0;
        mActivateTuto = true;
        mShowTuto = true;
        // Any exception here is swallowed, leaving the later steps, such as the -1 fill below,
        // undone.
        try {
            mCurrentLevel = 0;
            mContextAct = context;
            Utils.setContext(mContextAct);
            SharedPreferences tutoOption;
            tutoOption = PreferenceManager.getDefaultSharedPreferences(context);
            mActivateTuto = tutoOption.getBoolean((String) mContextAct.getText(R.string.tutoCHeck), true);
            mHapticFeedback = tutoOption.getBoolean((String) mContextAct.getText(R.string.hapticCheck), false);
			
            // Marks every read cell as never drawn with -1, so the first onDraw treats every meon
            // as changed and plays its sound.
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 10; j++) {
                    mTabLightOld[i][j] = -1;
                }
            }
        }catch( Exception e ){
        }
    }
	
    /**
     * Vibrates only when the haptic setting is on.
     */
    public void hapticFeedback() {
        if (mHapticFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);	
        }
    }
	
    public void setCurrentlevel(int current) { 
        mCurrentLevel = current; 
    }
	
    public void setTabLevel(int[][] tabLevel) { 
        mTabLevel = tabLevel; 
    }
	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The level comes from the game manager on every draw, not from the value given to
        // setCurrentlevel or setLevel.
        mCurrentLevel = mGameManager.getCurrentLevel();
		
        // Beams are recomputed from the board on each draw, so any move written into mTabLevel
        // shows after invalidate.
        mTabLight = Lasers.calculLasers(mTabLevel);

		
        // Shows one tutorial page per arming, only on levels 0 to 6, under a key such as tuto0_1
        // for level 0, page 1.
        if (mCurrentLevel < 7 && mActivateTuto && mShowTuto) {
            mShowTuto = false;
            ((ClassicActivity) mContextAct).showTutoriel(true, "tuto" + mCurrentLevel + "_" + mNumTuto);
        }

        if (!mTabLight.equals(mTabLightOld)) {
            // The first pass draws beam sprites named s0_ plus the light on empty cells whose
            // light is 1 to 24. mTabLightOld is only updated for types 6 to 9, so an empty cell
            // still holds -1 or 0 there and every lit empty cell is drawn.
            for (int y = 0; y < 10; y++) {
                for (int x = 0; x < 10; x++){
                    int typeLight = mTabLight[x][y];
                    if (typeLight > 0 && typeLight < 25) {
                        if (mTabLevel[x][y] == 0) {
                            if (mTabLight[x][y] != mTabLightOld[x][y]) {
                                canvas.drawBitmap(mGameManager.getBmp("s0_" + typeLight), x * mDimSprite + mMargeX, y * mDimSprite + mMargeY, null);
                            }
                        }
                    }
                }
            }
			
            // The second pass draws pieces over the beams; types 0, 1 and 23 or more get no sprite
            // here.
            for (int y = 0; y < 10; y++) {
                for (int x = 0; x < 10; x++){
                    int type = mTabLevel[x][y];
                    int typeLight = mTabLight[x][y];
                    int direction = 0;
                    // Direction is looked up only for lit cells and stays 0 on dark ones.
                    if (typeLight > 0) {
                        direction = Utils.getDirection(mTabLight, x, y);
                    }
                    // Types 6 to 9 use a larger sprite shifted up and left by half a cell and
                    // named by type, light and direction, for example s7_2_3_0.
                    if (type > 5 && type < 10) {
                        canvas.drawBitmap(mGameManager.getBmp("s" + type + "_" + typeLight + "_" + direction + "_0") , x * mDimSprite - mDimSprite / 2 + mMargeX, y * mDimSprite - mDimSprite / 2 + mMargeY, null);
                        // Sound plays only when this cell's light changes. Light type-5 (e.g. type
                        // 7 lit by 2) plays sound `type`, any other light plays SOUND_HOO, and going
                        // dark plays nothing.
                        if (mTabLightOld[x][y] != typeLight) {
                            mTabLightOld[x][y] = typeLight;
                            if (type - 5 == typeLight || typeLight == 0) {
                                if (typeLight != 0) {
                                    ClassicActivity.playSound(type);
                                }
                            } else {
                                ClassicActivity.playSound(ClassicActivity.SOUND_HOO);
                            }
                        }
                    } else{
                        // Types 2 to 5 use the light but a fixed direction, for example s3_0_0_0
                        // when dark.
                        if (type < 6 && type > 1) {
                            canvas.drawBitmap(mGameManager.getBmp("s" + type + "_" + typeLight + "_0_0"), x * mDimSprite + mMargeX, y * mDimSprite + mMargeY, null);
                        } else {
                            // Types 13 to 18 have one sprite per light type.
                            if (type < 19 && type > 12) {
                                canvas.drawBitmap(mGameManager.getBmp("s" + type + "_" + typeLight), x * mDimSprite + mMargeX, y * mDimSprite + mMargeY, null);
                            }else{
                                // Types 10 to 12 and 19 to 22 have only lit and dark sprites, so
                                // any light becomes 1, for example s11_1.
                                if ((type > 9 && type < 13) || (type > 18 && type < 23)) {
                                    if (typeLight == 0) {
                                        typeLight = 0;	
                                    } else {
                                        typeLight = 1;
                                    }
                                    canvas.drawBitmap(mGameManager.getBmp("s" + type + "_" + typeLight), x * mDimSprite + mMargeX, y * mDimSprite + mMargeY, null);
                                }
                            }
                        }
                    }
                }
            }
        }
		
    }
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int)event.getX();
        int y = (int)event.getY();
        // Pixel to cell: with a margin of 20 and a cell of 44, x = 150 gives (150 - 20) / 44 =
        // column 2.
        int xCase = coordXToCase(x);
        int yCase = coordYToCase(y);
        int typeMeon = -1;
		
        int nbMeon = mXmlLevels.getNbMeon();

        // The win test runs at the start of each touch, so the slogan appears on the first touch
        // after Lasers reports as many lit meons as the level has; it fires once until mFinLevel
        // is cleared.
        if (Lasers.getMeonOk() == nbMeon && !mFinLevel) {
            mFinLevel = true;
            ((ClassicActivity) mContextAct).showSlogan();
        }
		
        if (!mFinLevel) {
            switch (action) {	
                case MotionEvent.ACTION_MOVE : 
                    typeMeon = actionMove(x, y, xCase, yCase, typeMeon);
                    break;
				
                case MotionEvent.ACTION_UP:
                    actionUp();
                    break;
			
                case MotionEvent.ACTION_DOWN:
                    typeMeon = actionDown(x, y, xCase, yCase, typeMeon);
                    break;
            }
        }
		
        // Always consumes the event, so move and up events keep arriving for the drag.
        return true;	
    }
	
    /**
     * Reads the level number from the game manager, so the level must already be advanced there;
     * it then loads the normal layout and re-arms the tutorial.
     */
    void nextLevel() {
        mMeonID = -1;
        mSoluce = false;
        mFinLevel = false;
        mShowTuto = true;
        // A new level starts with a fresh light table (0, no light), so its first draw shows every
        // beam and sounds every lit meon, as the first level does.
        mTabLightOld = new int[11][11];
        mTabLevel = mXmlLevels.getTabLevel(mGameManager.getCurrentLevel(), mSoluce);
        invalidate();
    }
	
    /**
     * Picks up the piece at (x+dx, y+dy) when typeMeon is movable (2 to 5 or 10 to 22) and returns
     * false to stop the caller's search; otherwise it returns true. Unless the touched cell (x, y)
     * is type 1 or the corner (0, 0), the piece moves into it at once. For example, touching empty
     * (3,4) beside a piece at (4,4) pulls it to (3,4).
     */
    boolean selectSprite(int x, int y, int dx, int dy, int typeMeon) {
        boolean action = true;
        if ((typeMeon > 1 && typeMeon < 6) || (typeMeon > 9 && typeMeon < 23) ) {
            mMeonID = typeMeon;
            mMeonX = x + dx;
            mMeonY = y + dy;
            hapticFeedback();
            ClassicActivity.playSound(ClassicActivity.SOUND_HIT);
            if (mTabLevel[x][y] != 1 && !(x == 0 && y == 0)) {
				
                // When dx and dy are both 0, origin and target are the same cell, and the next
                // write puts the piece back.
                mTabLevel[mMeonX][mMeonY] = 0;
                mTabLevel[x][y] = mMeonID;
                mMeonX = x;
                mMeonY = y;
                invalidate();
            }
            action = false;
        }
        return action;
    }
	
    /**
     * Starts a drag. A tap on a movable piece takes it. A tap on an empty or type 1 cell takes the
     * first movable neighbour, in the order up, right, down, left, then up-left, up-right,
     * down-right, down-left. If nothing is taken, the held piece is cleared. Requiring x and y
     * above the margins keeps the cell at 0 or more.
     */
    int actionDown(int x, int y, int xCase, int yCase, int typeMeon) {
        mActionDown = true;
        if (x > mMargeX && x < mWidth - mMargeX && y > mMargeY && y < mHeight - mMargeY && xCase < 10 && yCase < 10) {
            typeMeon = mTabLevel[xCase][yCase];
            boolean action = selectSprite(xCase, yCase, 0, 0, typeMeon);
            if ( (typeMeon == 0 || typeMeon == 1 ) && action == true) {
                if (yCase > 0) {
                    typeMeon = mTabLevel[xCase][yCase - 1]; 
                    action = selectSprite(xCase, yCase, 0, -1, typeMeon);
                }
                if (xCase < 9 && action == true) {
                    typeMeon = mTabLevel[xCase + 1][yCase]; 
                    action = selectSprite(xCase, yCase, 1, 0, typeMeon);
                }
                if (yCase < 9 && action == true) {
                    typeMeon = mTabLevel[xCase][yCase + 1]; 
                    action = selectSprite(xCase, yCase, 0, 1, typeMeon);
                }
                if (xCase > 0 && action == true) {
                    typeMeon = mTabLevel[xCase - 1][yCase]; 
                    action = selectSprite(xCase, yCase, -1, 0, typeMeon);
                }
                if (yCase > 0 && xCase > 0 && action == true) {
                    typeMeon = mTabLevel[xCase - 1][yCase - 1]; 
                    action = selectSprite(xCase, yCase, -1, -1, typeMeon);
                }
                if (yCase > 0 && xCase < 9 && action == true) {
                    typeMeon = mTabLevel[xCase + 1][yCase - 1]; 
                    action = selectSprite(xCase, yCase, 1, -1, typeMeon);
                } 
                if (yCase < 9 && xCase < 9 && action == true) {
                    typeMeon = mTabLevel[xCase + 1][yCase + 1]; 
                    action = selectSprite(xCase, yCase, 1, 1, typeMeon);
                }
                if (yCase < 9 && xCase > 0 && action == true) {
                    typeMeon = mTabLevel[xCase - 1][yCase + 1]; 
                    action = selectSprite(xCase, yCase, -1, 1, typeMeon);
                }
            }
            if (action) {
                mMeonID = -1;
                mMeonX = -1;
                mMeonY = -1;	
            }
        }

        return typeMeon;
    }
	
    /**
     * Moves the held piece to the empty cell under the finger; an occupied cell leaves it in
     * place. The new cell need not be next to the old one, so a fast swipe makes it jump.
     */
    int actionMove(int x, int y, int xCase, int yCase, int typeMeon) {
        if (!mFinLevel && x > mMargeX && x < mWidth - mMargeX && y > mMargeY && y < mHeight - mMargeY  && xCase < 10 && yCase < 10 && mActionDown){
            typeMeon = mTabLevel[xCase][yCase];
            if (mMeonID != -1 && typeMeon == 0) {
                mTabLevel[mMeonX][mMeonY] = 0;
                mTabLevel[xCase][yCase] = mMeonID;
                mMeonX = xCase;
                mMeonY = yCase;
                invalidate();	
            }
        }
        return typeMeon;
    }
	
    /**
     * Releases the held piece; the board keeps every move already made.
     */
    void actionUp() {
        mMeonID = -1;	
        mMeonX = -1;	
        mMeonY = -1;	
    }
	
    /**
     * Row from pixel y, for example a margin of 20, a cell of 44 and y = 100 give row 1.
     */
    int coordYToCase(int y) {
        return (int)Math.floor( (y - mMargeY) / mDimSprite );
    }
	
    int coordXToCase(int x) {
        return (int)Math.floor( (x - mMargeX) / mDimSprite );
    }
	
    /**
     * Only stores the number; onDraw overwrites it from the game manager.
     */
    public void setLevel( int level) {
        mCurrentLevel = level; 
    }

    public int getLevel() {
        return mCurrentLevel; 
    }

    public void setGameManager( GameManager gameManager ) { 
        mGameManager = gameManager;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
        mWidth = MeasureSpec.getSize( widthMeasureSpec );
        mHeight = MeasureSpec.getSize( heightMeasureSpec );
	  
        // The grid is centered, for example a width of 480 with a cell of 44 gives a left margin
        // of (480 - 440) / 2 = 20.
        mDimSprite = mGameManager.getDimSprite();
		
        mMargeY = (int) Math.floor( (mHeight - (mDimSprite * 10)) / 2);
        mMargeX = (int) Math.floor( (mWidth - (mDimSprite * 10)) / 2);
        mXmlLevels = mGameManager.getXmlLevels();
        mCurrentLevel = mGameManager.getCurrentLevel();	
    }
	
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // A focus change clears the win flag so the win test runs again, and re-arms the tutorial
        // on levels 0 to 6, matching the level < 7 test in onDraw.
        mFinLevel=false;
        System.gc(); 
        super.onWindowFocusChanged(hasWindowFocus);
        if (mGameManager.getCurrentLevel() <= 6) {
            mShowTuto = true;
        }
        		
    }
	
    public void setTabLevel(int level, Boolean soluce) {
        // A saved position is used only when one exists, the solution is not requested, and the
        // save belongs to this level. Passing a null soluce throws on unboxing. Another level than
        // the one drawn last (e.g. from the goto screen) gets a fresh light table, as in nextLevel.
        if (mGameManager.hasSavePosition() && !soluce && level == mGameManager.getLevelPosSave()) {
            mTabLevel = mGameManager.getPositionCurrentLevel();
        } else {
            mTabLevel = mGameManager.getXmlLevels().getTabLevel(level, soluce);
        }
        if (level != mCurrentLevel) {
            mTabLightOld = new int[11][11];
        }
        mSoluce = soluce;
        invalidate();
    }
	
    /**
     * Returns the live board array itself, so changes the caller makes show on the next draw.
     */
    public int[][] getTabCurrentLevel() {
        return mTabLevel;
    }

    /**
     * Steps through tutorial pages on level 0 only: mNumTuto goes 0, 1, 2, so tuto0_0 to tuto0_2
     * are shown, and the next call hides the tutorial and resets to 0. On other levels it hides at
     * once.
     */
    public void setParamTuto() {
        if( mCurrentLevel == 0 && mNumTuto <= 1) {
            mShowTuto = true;
            mNumTuto++;
        } else {
            mShowTuto = false;
            mNumTuto = 0;	
        }
        invalidate();
    }
   
}
