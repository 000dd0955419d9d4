/*
 * Holds game state for the whole application: current and highest level, the sprite map, the
 * loaded levels, sprite size and screen width. Level numbers and one saved board live in the
 * default SharedPreferences, are restored in onCreate and are written with commit by the setters.
 * The saved board is one string holding the level number, then 100 cell values, each followed by
 * '|'. savePositionCurrentLevel writes it, and getLevelPosSave and getPositionCurrentLevel read it
 * back.
 */
package com.qualevik.meon;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.util.Map;

public class GameManager extends Application {
    /**
     * Upper bound returned by getCurrentLevel.
     */
    static private int mNbrlevel = 120;
	
    private int mCurrentLevel;
	
    private int mMaxLevel;
	
	
    private Map<String, Bitmap> mTabSprite;
	
    private Levels mXmlLevels;
	
    private int mDimSprite;
    private int mScreenWidth;
		
    @Override
    public void onCreate(){
        super.onCreate();
        setCurrentLevel(getCurrentLevelSave());
        setMaxLevel(getMaxLevelSave());	
    }
	
    private int getMaxLevelSave(){
        SharedPreferences level = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Also refreshes mMaxLevel; it is 0 when nothing is saved.
        mMaxLevel = level.getInt("levelMaxSave", 0);
        return mMaxLevel;
    }
    /**
     * True when any board is saved, whatever level it belongs to.
     */
    public Boolean hasSavePosition() {
        SharedPreferences level = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String codeLevel = level.getString("levelCurrentPosSave", "");
        return codeLevel.length() > 0;
    }
    public int getLevelPosSave() {
        SharedPreferences level = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Splits on a literal '|'; the default -1 gives a single field, so -1 is returned when
        // nothing is saved.
        String[] codeLevel = level.getString("levelCurrentPosSave", "-1").split("[|]");
        return (codeLevel.length > 1 ? Integer.parseInt(codeLevel[0]) : -1);
    }
    public int[][] getPositionCurrentLevel() {
        int[][] tabLevel = new int[10][10];
        SharedPreferences level = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String[] codeLevel = level.getString("levelCurrentPosSave", "").split("[|]");
        if (codeLevel.length > 1) {
            for (int i = 0; i < 10 ; i++) {
                for (int j = 0; j < 10 ; j++) {
                    // Field 0 is the level, so cell [i][j] is field i*10+j+1, for example [2][3]
                    // is field 24. With nothing saved, the board stays all 0.
                    tabLevel[i][j] = Integer.parseInt(codeLevel[i * 10 + j + 1]);
                }
            }
        }
        return tabLevel;
    }
    public void savePositionCurrentLevel(int[][] tabLevel) {
        // Uses the raw mCurrentLevel, not the capped value. For example, level 5 gives "5|" and
        // then 100 values, and split drops the empty field after the last '|'.
        String codeLevel=String.valueOf(mCurrentLevel) + "|";
    	
        for (int i = 0; i < 10 ; i++) {
            for (int j = 0; j < 10 ; j++) {
                codeLevel = codeLevel + String.valueOf(tabLevel[i][j]) + "|";
            }
        }
        SharedPreferences level = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        level.edit().putString("levelCurrentPosSave", codeLevel).commit();
    }
    private void setMaxLevelSave(int level) {
        SharedPreferences l = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        l.edit().putInt("levelMaxSave", level).commit();
    }
    
    private int getCurrentLevelSave() {
        SharedPreferences level = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        return level.getInt("levelCurrentSave", 0);
    }
    private void setCurrentLevelSave(int level) {
        SharedPreferences l = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        l.edit().putInt("levelCurrentSave", level).commit();
    }
    public int getCurrentLevel() {
        // Caps at 120, so a stored 125 reads as 120.
        return (mCurrentLevel < mNbrlevel ? mCurrentLevel : mNbrlevel);
    }
    public void setCurrentLevel(int currentLevel) {
        setCurrentLevelSave(currentLevel);
        mCurrentLevel = currentLevel;
    }
    public int getMaxLevel() {
        return mMaxLevel;
    }
    public void setMaxLevel(int maxLevel) {
        setMaxLevelSave(maxLevel);
        mMaxLevel = maxLevel;
    }
    public void setScreenWidth(int width) {
        mScreenWidth = width;
    }
    public int getScreenWidth() {
        return mScreenWidth;
    }
    public void setTabSprite(Map<String, Bitmap> tabSprite) {
        mTabSprite = tabSprite;
    }
    public Map<String, Bitmap> getTabSprite() {
        return mTabSprite;
    }
    public void setXmlLevels(Levels xmlLevels) {
        mXmlLevels = xmlLevels;
    }
    public Levels getXmlLevels() {
        return mXmlLevels;
    }
    /**
     * Returns null for a name missing from the map, and throws once cleanRessources has set the
     * map to null.
     */
    public Bitmap getBmp(String name) {
        return mTabSprite.get(name);
    }
    public void setDimSprite(int dimSprite) {
        mDimSprite = dimSprite;	
    }
    public int getDimSprite() {
        return mDimSprite;	
    }
    /**
     * Recycles every sprite bitmap and drops the map and the levels; any exception, such as a null
     * map on a second call, is swallowed and the remaining steps are skipped. setTabSprite and
     * setXmlLevels must run again before anything draws.
     */
    public void cleanRessources() {
        try {
            for(Map.Entry<String, Bitmap> e : mTabSprite.entrySet()) {
                e.getValue().recycle();
            }
            mTabSprite.clear();
            mTabSprite = null;
            mXmlLevels.cleanLevels();
            mXmlLevels = null;
        } catch (Exception e) { 
            
        }
    }
}
