/*
 * Runs the game's main menu screen. onCreate shows a progress dialog and starts a worker thread
 * that measures the screen, loads the "levels" data and builds the sprite bitmaps, then hands them
 * to the application object cast to GameManager. Each onStart re-reads the preferences, wires the
 * title and three buttons, and starts looping music if it is enabled. onPause pauses the player,
 * while onStop, onBackPressed and onDestroy stop, release and null it, so the next onStart builds
 * a new one.
 */
package com.qualevik.meon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qualevik.meon.util.Soluce;

import java.io.IOException;
import java.util.Map;

/**
 * Menu of the game Meon.
 */
public class Meon extends Activity implements View.OnClickListener, View.OnTouchListener
{     
	
    /**
     * Built once in onCreate and reused on every tap of the first menu button.
     */
    private Intent intentGrid;
	
	private ImageView titre;
	/**
	 * Index 0 opens the level grid, 1 opens preferences, 2 opens the rate link.
	 */
	private Button[] tabMenu=new Button[3];
	
	private Intent intRateUs=new Intent(Intent.ACTION_VIEW);
	
	//Setup prefs
	private static boolean pauseLevel;
	/**
	 * Static so other classes can read the preference through getTwoHints without an instance;
	 * getPrefs rewrites it on each onStart.
	 */
	private static boolean twoHints;
	private boolean playMusic;
	private MediaPlayer mp=new MediaPlayer();
	private String selectMusic;
	private Context mContext;
	private GameManager mGameManager;	
	private static final int EDIT_ID = 0;
	private static final int CLOSE_ID = 1;
	private ProgressDialog progressDialog;
	/**
	 * Set by the loading thread when it finishes and read by onBackPressed to decide whether back
	 * may leave the menu.
	 */
	private Boolean mProgressDialogShowing=false;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	intentGrid = new Intent(this, ClassicActivity.class);
    	
    	progressDialog = new ProgressDialog(this);
    	
        setContentView(R.layout.main);
        
        mContext = getApplicationContext();
        // Utils and Soluce need a context before the loading thread calls Utils.getDimSprite and
        // Utils.getTabSprite.
        Utils.setContext(mContext);
        Soluce.setContext(mContext);
        initGameManager();
    }  
    
    private void initGameManager(){
    	progressDialog.setMessage(getText(R.string.loadImg));
		progressDialog.show();
		mProgressDialogShowing=true;
    	//CALCUL DES SPRITES DANS UN THREAD
        new Thread(new Runnable()
        {           
            public void run()
            {     	
            	//Récupération info écran        	        	
            	Display display = getWindowManager().getDefaultDisplay();        	
            	int screenWidth = display.getWidth();
            	Levels xmlLevels = new Levels(mContext, "levels");
            	int dimSprite = Utils.getDimSprite(screenWidth);
            	
            	//HashMap contenant les bitmaps des sprites
            	Map<String, Bitmap> tabSprite = Utils.getTabSprite(screenWidth,dimSprite);        	
            	
            	// This cast requires the application object to be a GameManager; otherwise it
            	// throws inside the thread and the loaded data is never stored.
            	mGameManager = (GameManager) mContext;
            	mGameManager.setScreenWidth(screenWidth);
            	mGameManager.setDimSprite(dimSprite);
            	mGameManager.setTabSprite(tabSprite);
            	mGameManager.setXmlLevels(xmlLevels);
            	progressDialog.dismiss();
            	mProgressDialogShowing=false;
            }
        }).start();
    }
    
    
    
    private void initMusic(){
    	// Releases the player built at field initialization; onStop already released later ones.
    	if(mp!=null)mp.release();
    	try{
	    	// A choice other than 1 to 3 selects track 2, and any exception in this block, such as
	    	// a non-numeric choice, falls back to track 2.
	    	switch (Integer.parseInt(selectMusic)){
			case 1:mp=MediaPlayer.create(mContext, R.raw.amb_meon_1);break;
			case 2:mp=MediaPlayer.create(mContext, R.raw.amb_meon_2);break;
			case 3:mp=MediaPlayer.create(mContext, R.raw.amb_meon_3);break;
			default:mp=MediaPlayer.create(mContext, R.raw.amb_meon_2);break;
			}
		  	mp.setLooping(true);
		  	// Passes 30 through getVolume, which divides it by the music stream maximum for both
		  	// channels, up to 1.
		  	mp.setVolume(getVolume(30f), getVolume(30f));
		  	mp.start();
    	}catch(Exception e){
	    	mp=MediaPlayer.create(mContext,R.raw.amb_meon_2);
		    mp.setLooping(true);
		    mp.setVolume(getVolume(30f), getVolume(30f));
		    mp.start();
	    }
    }
    private void initMenu()
    {    	
    	// Runs on every onStart, so the data is simply set again each time.
    	intRateUs.setData(Uri.parse("http://apps.example/m/meon"));
                
        //Titre
        titre = (ImageView) findViewById(R.id.titre); 
        titre.setOnTouchListener(this);    
        
        //Menu
        tabMenu[0] = (Button) findViewById(R.id.menu1def);                
        tabMenu[1] = (Button) findViewById(R.id.optionsdef);
        tabMenu[2] = (Button) findViewById(R.id.rateusdef);
        
        tabMenu[0].setOnClickListener(this);
        tabMenu[1].setOnClickListener(this);
        tabMenu[2].setOnClickListener(this);        
    }       
        
    private void getPrefs()
    {    	    	   
    	// Get the app's shared preferences
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

    	//Récupération des préférences
    	pauseLevel = prefs.getBoolean((String)getText(R.string.pauseCheck), false);
    	// Defaults apply when a key is unset: no pause, two hints, music on, track "2".
    	twoHints = prefs.getBoolean((String)getText(R.string.twoHintsKey), true);
    	playMusic = prefs.getBoolean((String)getText(R.string.musicCheck), true);
    	selectMusic = prefs.getString((String)getText(R.string.selectMusic), "2");   
    	
    	//MAJ DE LA CONFIGURATION
    	Resources res = getResources();
    	DisplayMetrics dm = res.getDisplayMetrics();
    	Configuration conf = res.getConfiguration();
    	// Reapplies the current configuration with the current display metrics.
    	res.updateConfiguration(conf, dm);
    }
           
    //Normalisation musique
    public float getVolume(float currentVolume){
		AudioManager mgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

		// Zero means "use the music stream's current volume" (for example 7 of 15 gives 0.47). Any
		// other value is divided by the stream maximum, so 30 with a maximum of 15 gives 2, capped
		// at 1.
		float volumeLevel = (currentVolume == 0.0f ? mgr.getStreamVolume(AudioManager.STREAM_MUSIC) : currentVolume);

		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		return Math.min(1f, volumeLevel / streamVolumeMax);
    } 
    
    public void onClick(View v)  
    { 
    	if(v==tabMenu[0]){
    		startActivity(intentGrid);
    	}
    	// The checks are independent ifs, but only one button can match a given view.
    	if(v==tabMenu[1])startActivity(new Intent(this, EditPreferences.class));
    	if(v==tabMenu[2]) startActivity(intRateUs);
    }
    
    public static boolean getPauseLevel(){
    	return pauseLevel;
    }
    
    public static boolean getTwoHints(){
    	return twoHints;
    }
    
    public boolean onTouch(View v, MotionEvent event)
    {    	
    	// Returning false below leaves the touch unconsumed, so other handlers still receive it.
    	if (v==titre){
	    //POPUP ABOUT AU TOUCH DU TITRE
	    	new AlertDialog.Builder(this)			
			.setIcon(R.drawable.ic_menu_about2)
			.setTitle(this.getText(R.string.about))
			.setMessage(this.getText(R.string.about_mes))
			.setNeutralButton(this.getText(R.string.fermer), new DialogInterface.OnClickListener() 
			{
				// Left empty: the neutral button only closes the dialog.
				public void onClick(DialogInterface dialog, int which) 
				{}
			})						
			.show();
    	}
		return false;   
    }       
    
    public boolean onCreateOptionsMenu(Menu menu)
	{		
		// EDIT_ID and CLOSE_ID become the item ids that onOptionsItemSelected switches on.
		menu.add(0, EDIT_ID, 0, this.getText(R.string.pref)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('p');		
		menu.add(0, CLOSE_ID, 0, this.getText(R.string.fermer)).setIcon(android.R.drawable.ic_menu_close_clear_cancel).setAlphabeticShortcut('x');
		return super.onCreateOptionsMenu(menu);
	} 
    
    public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{		
    		case EDIT_ID:				
    			startActivity(new Intent(this, EditPreferences.class));			
    			break;
    			
    		case CLOSE_ID:
    			finish();
    			break;
    			
    	    // Ids this menu did not add are passed to the framework.
    	    default: result = super.onOptionsItemSelected(item);
		}
		return result;
	} 
    
    
    public void onBackPressed() {
    	 
    	 // While sprites are still loading, back shows the loading dialog again and the menu stays
    	 // open.
    	 if(mProgressDialogShowing) {
    		 progressDialog.show();
    	 } else {
	    	super.onBackPressed();
	    	if(playMusic && mp!=null){
	    	  	mp.stop();
	    	  	mp.release();
	    	  	mp=null;
	    	}
			finish();	
    	 }
	}
       
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pauses without releasing, so onResume can continue the same player.
    	if(playMusic && mp!=null){
    		mp.pause();
	  	}
    	System.gc();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	if(playMusic && mp!=null){
    		mp.stop();
    		mp.release();
    		mp=null;
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Exceptions from prepare are printed, and start is still called on the player that
    	// onStart created.
    	if(playMusic){
    		try {
				mp.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {				
				e.printStackTrace();
			}
			mp.start();
    	}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Preferences are read before initMusic, so a change made in EditPreferences takes effect
    	// on return to this screen.
    	getPrefs();
    	initMenu();		
    	if(playMusic)initMusic();		       	
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if(playMusic && mp!=null){
    		mp.stop();
    		mp.release();
    		mp=null;
    	}
    	// cleanUp runs before the views are unbound and after the player is released.
    	cleanUp();
    	//onDestroy de la vue :(
    	unbindDrawables( findViewById(R.id.layoutPrincipal));
    	System.gc();
    	finish();
    }  
    
    private void cleanUp() {		
		// Any exception ends the block. If mGameManager is still null (loading not finished), the
		// fields after that call keep their values.
		try {			
			intentGrid = null;
			mContext = null;			
			mGameManager.cleanRessources();
			mGameManager = null;
			progressDialog = null;
			titre = null;
			intRateUs = null;
			Utils.setContext(null);
		}
		catch (Exception e) {};
	}
    
    /**
     * The view passed in must be a RelativeLayout because of the cast below. Clearing the
     * background callback stops the drawable from keeping a reference to the view.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        view.destroyDrawingCache();
        ((RelativeLayout) view).removeAllViews();
    }
}
