/*
 * Runs the classic game screen. onCreate reads the music, sound and pause preferences, builds the
 * sound pool and hands the application's GameManager to the board, level number, wall and hints
 * views. onStart loads the current level into the board and wires the five menu buttons, the
 * tutorial overlay and the continue overlay to onClick, which handles hints, go-to, solver, share
 * and leaving. The slogan and continue animations report to onAnimationEnd, which either calls
 * nextLevel or shows the continue overlay, depending on the pause preference and the solver flag.
 * The sound pool, the context and several display flags are static, so playSound and getVolume
 * work only after an onCreate has run.
 */
package com.qualevik.meon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualevik.meon.util.Soluce;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ClassicActivity extends Activity implements android.view.View.OnClickListener, Animation.AnimationListener {
	/**
	 * Index order is fixed: 0 leaves, 1 hints, 2 go-to, 3 solver, 4 share; onClick and
	 * setClickSolver pick buttons by these indexes.
	 */
	private Button[] tabMenu = new Button[5];
	GameManager mGameManager = null;
	private Intent intentGoto, intentFinal;
	
	MediaPlayer mp = new MediaPlayer();
	/**
	 * Starts at -1 so the first setMusic call always picks a track, because the computed type is 0
	 * to 4 for non-negative levels.
	 */
	private int mOldType = -1;
	private int mWidth;
	/**
	 * Selects which of the level's two hint records the hint button reads next; it is only ever 0
	 * or 1.
	 */
	private int hint = 0;
	/**
	 * Set when the go-to screen is opened, so that onPause keeps the music playing; onStart clears
	 * it again.
	 */
	private Boolean mStartGoto = false;
	private boolean playMusic;
    /**
     * Application context kept statically so that the static getVolume can reach the audio
     * service.
     */
    private static Context mContext;
	/**
	 * These constants are keys into soundPoolMap, not SoundPool ids; callers of playSound pass
	 * them.
	 */
	static final int SOUND_HIT = 1;
    static final int SOUND_HOO = 2;
    private static final int SOUND_YEAH1 = 6;
    private static final int SOUND_YEAH2 = 7;
    private static final int SOUND_YEAH3 = 8;
    private static final int SOUND_YEAH4 = 9;
	private static SoundPool soundPool;
    private static SparseIntArray soundPoolMap;
    private static boolean mPlaySnd;
    private Boolean mGodMode = false;
    private boolean mShowTuto = false;
    /**
     * These flags are static, so every instance of this screen shares them: continue overlay
     * shown, solver used on this level, slogan animation running.
     */
    private static boolean mShowContinue = false;
    private static boolean mShowSolver = false;
    private static boolean mShowSlogan = false;
    private RelativeLayout mContinueLayout;
	private ImageView mSloganImg, mContinueImg;
	/**
	 * Taken from the pause preference; when true, a finished slogan leads to the continue overlay
	 * instead of straight to the next level.
	 */
	private boolean mAfficheContinue = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before any playSound or getVolume call, since both read the static fields
		// set here and in initSounds.
		mContext = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    playMusic = prefs.getBoolean((String) getText(R.string.musicCheck), true);
	    mPlaySnd = prefs.getBoolean((String) getText(R.string.sndCheck), true);
	    initSounds();
	    mAfficheContinue = prefs.getBoolean((String) getText(R.string.pauseCheck), false);
		setContentView(R.layout.classicmain);
		intentGoto = new Intent(this, GotoActivity.class);
		intentFinal = new Intent(this, FinalActivity.class);
		
		mSloganImg = (ImageView) findViewById(R.id.sloganImg);
		mContinueImg = (ImageView) findViewById(R.id.continueImg);
		mContinueLayout = (RelativeLayout) findViewById(R.id.continueLayout);
		// Both continue views stay hidden until showContinue makes them visible.
		mContinueImg.setVisibility(View.INVISIBLE);
		mContinueLayout.setVisibility(View.INVISIBLE);
		
		Display display = getWindowManager().getDefaultDisplay();
		// Screen width in pixels, used by showSlogan for the slide distance and for scaling
		// slogans wider than the screen.
		mWidth = display.getWidth();
		initGameManager(getApplicationContext());
	}
	
	private void initGameManager(Context context) {
		// The cast requires the application object to be a GameManager; every view below then
		// shares that one instance and its current level.
		mGameManager = (GameManager) getApplicationContext();
		NumLevelView mNumLevelView = (NumLevelView) this.findViewById(R.id.numLevelView);
		mNumLevelView.setGameManager(mGameManager);
		WallView mWallView = (WallView) this.findViewById(R.id.wallView);
		mWallView.setGameManager(mGameManager);
		ClassicView mBoardView = (ClassicView) this.findViewById(R.id.classicView);
		mBoardView.setGameManager(mGameManager);
		HintsView mHintsView = (HintsView) this.findViewById(R.id.hintsView);
		mHintsView.setGameManager(mGameManager);

		SoluceView mSoluceView = (SoluceView) this.findViewById(R.id.soluceView);
		// Draws the solver credit counter once at start; the solver dialog and onResume redraw it
		// after spending a credit.
		mSoluceView.showSoluce();
	}
	
	/**
	 * Runs from every onStart, so the listeners are set again each time the screen comes back to
	 * the front.
	 */
	private void initMenu() {
		tabMenu[0] = (Button) this.findViewById(R.id.menubtndef);
		tabMenu[1] = (Button) this.findViewById(R.id.hintsbtndef);
		tabMenu[2] = (Button) this.findViewById(R.id.gotobtndef);
		tabMenu[3] = (Button) this.findViewById(R.id.solverbtndef);
		tabMenu[4] = (Button) this.findViewById(R.id.sharebtndef);
		

		/* Set buttons */
		tabMenu[0].setOnClickListener(this);
		tabMenu[1].setOnClickListener(this);
		tabMenu[2].setOnClickListener(this);
		tabMenu[3].setOnClickListener(this);
		tabMenu[4].setOnClickListener(this);
		setClickButtons(true);
		
		TutorialView mTuto = ((TutorialView) this.findViewById(R.id.tutorialView));
		mTuto.setOnClickListener(this);
		// The tutorial view listens but takes no clicks until showTutoriel(true) or onResume with
		// a tutorial showing makes it clickable.
		mTuto.setClickable(false);
		
		mContinueLayout.setOnClickListener(this);
	}

	/**
	 * Blocks or unblocks all five menu buttons at once; showSlogan blocks them and onAnimationEnd
	 * unblocks them after the slogan.
	 */
	private void setClickButtons(boolean state) {
		tabMenu[0].setClickable(state);
		tabMenu[1].setClickable(state);
		tabMenu[2].setClickable(state);
		tabMenu[3].setClickable(state);
		tabMenu[4].setClickable(state);
	}
	
	public static void playSound(int sound) {
    	
    	if (mPlaySnd) {
    		// Looks up the pool id stored under the key and plays it once (loop 0) at rate 1.0 and
    		// priority 1, at 10 over the stream maximum on both channels; playback is skipped when
    		// the sound preference is off.
    		soundPool.play(soundPoolMap.get(sound), getVolume(10), getVolume(10), 1, 0, 1.0f);
		}
    }
	
	private void initSounds() {
        // At most 4 of these sounds play at the same time, all on the music stream. The pool of an
        // earlier game screen is released first.
        if (soundPool != null) soundPool.release();
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC,100);
        soundPoolMap = new SparseIntArray();
        // SoundPool.load returns a pool id at once while decoding goes on in the background, so a
        // sound played right after may not be ready.
        soundPoolMap.put(SOUND_HIT, soundPool.load(this, R.raw.snd_hit, 1));
        soundPoolMap.put(SOUND_HOO, soundPool.load(this, R.raw.snd_meon_sad, 1));
        soundPoolMap.put(SOUND_YEAH1, soundPool.load(this, R.raw.snd_meon_blanc, 1));
        soundPoolMap.put(SOUND_YEAH2, soundPool.load(this, R.raw.snd_meon_rouge, 1));
        soundPoolMap.put(SOUND_YEAH3, soundPool.load(this, R.raw.snd_meon_jaune, 1));
        soundPoolMap.put(SOUND_YEAH4, soundPool.load(this, R.raw.snd_meon_bleu, 1));
    }

	protected void onStart() {
		super.onStart();
		
		// Without the sprites (the game was not loaded by the menu) the screen finishes; finish()
		// does not leave this method, so only the board is skipped and the menu is still bound.
		try {
			mGameManager.getBmp("s2_0_0_0");
		} catch (NullPointerException npe) {
	        this.finish();
		}
		ClassicView mBoardView = (ClassicView) this.findViewById(R.id.classicView);
		// A finishing screen is not loaded; otherwise the board gets the manager's current level
		// without the solution shown.
		if (!isFinishing()) mBoardView.setTabLevel(mGameManager.getCurrentLevel(), false);		
		// Cleared here because returning from the go-to screen brings the activity back through
		// onStart.
		mStartGoto = false;
		
		initMenu();
	}
	
	public void shareWith() {
		// true while the current app is not in the list of share apps
		Boolean mFound = true;
		// Getting intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> resInfos = pm.queryIntentActivityOptions(getComponentName(),null, intent, PackageManager.MATCH_DEFAULT_ONLY);
        
        class ListItem {
            public final String name;
            public final Drawable icon;
            public final String context;
            public final String packageClassName;
            
            public ListItem(String text, Drawable icon, String context, String packageClassName) {
                this.name = text;
                this.icon = icon;
                this.context = context;
                this.packageClassName = packageClassName;
            }
            
            public String toString() {
                return name;
            }
        }
        final List<ListItem> itemsToKeep = new ArrayList<ListItem>();
        
        for ( final ResolveInfo resInfo : resInfos ) {
            final String context = resInfo.activityInfo.packageName;
            final String packageClassName = resInfo.activityInfo.name;
            final CharSequence label = resInfo.loadLabel(pm);
            final Drawable icon = resInfo.loadIcon(pm);
            if (context != null) {
                mFound = true;
                for ( int i=0; i< Consts.shareApps.length; i++ ) {
                	if (context.contains(Consts.shareApps[i])) {
                        mFound = false;
                        break;
                    }
                }
            }
            if ( ! mFound ) {
                // Each kept item remembers package and activity class, so the click handler can
                // address that activity directly.
                final ListItem item = new ListItem(label.toString(), icon, context, packageClassName);
                itemsToKeep.add( item );
            }
        }
        
        final ArrayAdapter<ListItem> adapter = new ArrayAdapter<ListItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, itemsToKeep) {
                  public View getView(int position, View convertView, ViewGroup parent) {
                    /// User super class to creat the View
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView)v.findViewById( android.R.id.text1 );
                    
                    //Put the image on the TextView
                    int dpS = (int) (32 * getResources().getDisplayMetrics().density + 0.5f);
                    // dpS is 32 dp in pixels, rounded: at density 1.5, 32*1.5+0.5 = 48.5, which
                    // truncates to 48.
                    itemsToKeep.get(position).icon.setBounds( 0, 0, dpS, dpS);
                    tv.setCompoundDrawables( itemsToKeep.get(position).icon, null, null, null);
                    
                    // Add margin between image and text (support various screen densities)
                    int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                    // Same rounding for the gap: at density 1.5, 5*1.5+0.5 = 8.
                    tv.setCompoundDrawablePadding(dp5);
                    return v;
                  }
           };
     
       
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.txtLabelShareDialog));
        builder.setIcon(R.drawable.ic_menu_about2);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

 
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int item ) {
                // item is the row index, which matches the index in itemsToKeep because the
                // adapter was built from that list.
                dialog.dismiss();
                
                CharSequence txtShare;
				// Below the highest level reached, one text is used; at or above it, the other; in
				// both, "$$$" becomes the current level number.
				if (mGameManager.getMaxLevel() > mGameManager.getCurrentLevel() ) {
					txtShare = getText(R.string.txtShareStatutLevel);
				} else {
					txtShare = getText(R.string.txtShareStatutLevelMax);
				}
				txtShare = ((String) txtShare).replace("$$$", String.valueOf(mGameManager.getCurrentLevel()));
            	
				Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
	            intent.putExtra(Intent.EXTRA_TEXT, txtShare);
	            intent.putExtra(Intent.EXTRA_SUBJECT,getText(R.string.app_name));
	            // Setting the class name sends the text straight to the chosen activity, without a
	            // system chooser.
	            intent.setClassName(itemsToKeep.get(item).context, itemsToKeep.get(item).packageClassName);
	            startActivity(intent);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();	
	}

	public void onClick(View v) {
		// Every click first closes the continue overlay, dismisses a clicked tutorial and hides
		// the hint; then the clicked button's branch runs.
		HintsView mHintsView = (HintsView) this.findViewById(R.id.hintsView);
		TutorialView mTuto = (TutorialView) this.findViewById(R.id.tutorialView);
		ClassicView mBoardView = (ClassicView) this.findViewById(R.id.classicView);
		
		// Clearing mShowSolver as well makes the next onAnimationEnd advance instead of showing
		// the overlay again.
		if (mShowContinue) {
			mShowContinue = false;
			mShowSolver = false;
			mContinueImg.setVisibility(View.INVISIBLE);
			mContinueLayout.setVisibility(View.INVISIBLE);
			mContinueImg.clearAnimation();
		}
		
		if (mShowTuto && v == mTuto) {
			mShowTuto = false;
			mTuto.setClickable(false);
			((TextView) this.findViewById(R.id.textTutoView)).setText("");
			showTutoriel(false, "");
			mBoardView.setParamTuto();
		}

		if (null != mHintsView) {
			mHintsView.setShow(false);
		}
		
		if (v == tabMenu[0]) {
			finish();
		}
		
		// While a tutorial is shown, every button but the leave button is ignored.
		if (v == tabMenu[4] && !mShowTuto) {
			shareWith();
		}

		if (v == tabMenu[1] && !mShowTuto) {
			// The level's bit string holds hint records as bytes: byte 2*hint+15 gives row (high 4
			// bits) and column (low 4 bits), byte 2*hint+16 gives the type; for hint 0 that is
			// bits 120-123, 124-127 and 128-135, for hint 1 bits 136-139, 140-143 and 144-151.
			int row  = Utils.binToDec(Utils.LPad(mGameManager.getXmlLevels().getBinLevel(mGameManager.getCurrentLevel(), true).substring(((2*hint)+15)*8, ((2*hint)+15)*8+4),8,"0"));
			int col  = Utils.binToDec(Utils.LPad(mGameManager.getXmlLevels().getBinLevel(mGameManager.getCurrentLevel(), true).substring((((2*hint)+15)*8+4), ((2*hint)+15)*8+8),8,"0"));
			int type = Utils.binToDec(Utils.LPad(mGameManager.getXmlLevels().getBinLevel(mGameManager.getCurrentLevel(), true).substring(((2*hint)+16)*8, ((2*hint)+16)*8+8),8,"0"));	
			// A type of 0 means there is no hint in that record, so nothing is shown and hint
			// keeps its value.
			if(type != 0) {
			    // Alternates 0, 1, 0 only when Meon.getTwoHints() is true; otherwise the first
			    // record is always used.
			    if(hint==0 && Meon.getTwoHints()) {
					hint = 1;
				} else {
					hint = 0;
				}
				((HintsView) this.findViewById(R.id.hintsView)).setHint(type, col,  row);
				((HintsView) this.findViewById(R.id.hintsView)).setShow(true);
			}
		}

		if (v == tabMenu[2] && !mShowTuto) {
			mStartGoto = true;
			startActivity(intentGoto);
		}

		if (v == tabMenu[3] && !mShowTuto) {
			// At the highest level reached without god mode, showing the solution costs a solver
			// credit; on earlier levels it is shown free.
			if (mGameManager.getMaxLevel() <= mGameManager.getCurrentLevel() && !mGodMode) {
				/* Solver */
				if (Soluce.getNbSoluce() > 0) {
					new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_menu_about2)
					.setTitle(getText(R.string.use_solver_title))
					.setMessage(getText(R.string.use_solver_message))
					.setPositiveButton(getText(android.R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								Soluce.decNbSoluce();
								SoluceView mSoluceView = (SoluceView) ClassicActivity.this.findViewById(R.id.soluceView);
								mSoluceView.showSoluce();
								ClassicView mBoardView = (ClassicView) ClassicActivity.this.findViewById(R.id.classicView);
								mBoardView.setTabLevel(mGameManager.getCurrentLevel(), true);		
								tabMenu[3].setClickable(true);
							}
						})
					.setNegativeButton(getText(android.R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ClassicView mBoardView = (ClassicView) ClassicActivity.this.findViewById(R.id.classicView);
							mBoardView.invalidate();
							tabMenu[3].setClickable(true);
						}
					})
					.show();
				} else {
					final Intent intentSolver = new Intent(this, SolverActivity.class);
					startActivity(intentSolver);										
				}
			} else {
				// The button stays disabled until setClickSolver is called; both flags make
				// onAnimationEnd show the overlay instead of advancing.
				v.setClickable(false);
				mBoardView.setTabLevel(mGameManager.getCurrentLevel(), true);		
				mShowContinue = true;
				mShowSolver = true;
				showContinue();
			}
		}
	}
	
	public void setMusic() {
		int currentLevel = mGameManager.getCurrentLevel();
		// Groups of ten levels share a track and the cycle repeats every 50: level 37 gives
		// (37/10)%5 = 3, level 52 gives 0.
		int currentType = (currentLevel/10)%5;
		
		if (currentType != mOldType && playMusic) {
			mOldType = currentType;
			
			// The old player is stopped and released before a new one is created, so only one
			// ambient track plays.
			if (mp != null && mp.isPlaying()) mp.stop();
			if (mp != null) mp.release();

			if (currentType == 0) {
				mp = MediaPlayer.create(getApplicationContext() , R.raw.amb_bleu);
				
			} else if (currentType == 1) {
				mp = MediaPlayer.create(getApplicationContext() , R.raw.amb_vert);
				
			} else if (currentType == 2) {
				mp = MediaPlayer.create(getApplicationContext() , R.raw.amb_violet);
				
			} else if (currentType == 3) {
				mp = MediaPlayer.create(getApplicationContext() , R.raw.amb_orange);
				
			} else if (currentType == 4){
				mp = MediaPlayer.create(getApplicationContext() , R.raw.amb_ocre);
				
			} else {
				mp = MediaPlayer.create(getApplicationContext() , R.raw.amb_bleu);
			}
					
			mp.setLooping(true);
			// getVolume(25f) is 25 over the stream maximum, capped at 1, so with a maximum of 15
			// it plays at full volume.
			mp.setVolume(getVolume(25f), getVolume(25f));
			mp.start();
		}
	}
	
	/**
	 * Returns a ratio of the music stream's maximum volume, at most 1, and 0 means "use the current
	 * stream volume". With a maximum of 15, getVolume(10) returns about 0.67. It reads the static
	 * mContext, so an onCreate must have run first.
	 */
	public static float getVolume(float currentVolume) {
	    AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	    if (currentVolume == 0) currentVolume= mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return Math.min(1f, currentVolume/streamVolumeMax);
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		if (playMusic) {
			// Nulling mp makes onPause, onResume and onDestroy skip the released player.
			if (mp != null) {
				mp.stop();
				mp.release();
				mp = null;
			}
		}
	}
	
	protected void onPause () {
		// Music pauses when the screen leaves the front, except when the go-to screen was opened
		// from here.
		if (!mStartGoto) {
			if (playMusic) {
				if (mp != null && mp.isPlaying()) mp.pause();
			}
		}
		// The board's current layout is saved on every pause, whether or not music plays.
		mGameManager.savePositionCurrentLevel(((ClassicView) this.findViewById(R.id.classicView)).getTabCurrentLevel());
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		
		// When the solver credit count equals 5, one credit is taken and the level is reloaded
		// with its solution, then board and counter are redrawn.
		if (Soluce.getNbSoluce() == 5) {
			Soluce.decNbSoluce();
    		ClassicView mBoardView = (ClassicView) this.findViewById(R.id.classicView);
    		mBoardView.setTabLevel(mGameManager.getCurrentLevel(), true);		
    		mBoardView.invalidate();
			
			SoluceView mSoluceView = (SoluceView) this.findViewById(R.id.soluceView);
			mSoluceView.showSoluce();
			mSoluceView.invalidate();						
		}

		TutorialView mTuto = ((TutorialView) this.findViewById(R.id.tutorialView));		
		if (mShowTuto)
			mTuto.setClickable(true);		
		
		// Resumes the track paused in onPause, or starts one that is not playing.
		if (playMusic && mp != null && !mp.isPlaying()) mp.start();
	}
	
	protected void onDestroy() {    
		super.onDestroy();
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
		cleanUp();
		// Removes the children of the root layout and detaches its background callback, so the
		// drawable no longer refers to the view.
		unbindDrawables(findViewById(R.id.classicLayout));
		System.gc();
        this.finish();
	}
	
	private void cleanUp() {
		// After this loop the menu slots are null, which is why setClickSolver catches exceptions.
		for(int i = 0; i < tabMenu.length; i++) {
			tabMenu[i].destroyDrawingCache();
			tabMenu[i] = null;
		}
		intentGoto = null;
		intentFinal = null;
		mGameManager = null;		
	}
	
	private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
        	view.getBackground().setCallback(null);
        }
        view.destroyDrawingCache();
        ((RelativeLayout)view).removeAllViews();
    }

	
	public void launchFinal() {
		// finish() does not return early, so the final screen is still started after this screen
		// is marked finishing.
		finish();
		startActivity(intentFinal);
	}
	
	public void showSlogan() {
		mShowSlogan = true;
		setClickButtons(false);
		Random rand = new Random(); 
		// Picks one of twelve slogan images, named "slogan0" to "slogan11".
		int type = rand.nextInt(12);

		AnimationSet setAnimSlogan = new AnimationSet(true); 
		mSloganImg.setVisibility(View.VISIBLE);
		/* Slogan */
		int imgWidth;
		Drawable tmpDraw = Utils.getDraw("slogan"+type);
		
		// On a screen wider than the image the natural size is used; otherwise the image is scaled
		// from a target of 80% of the width, e.g. 384 px on a 480 px screen.
		if (mWidth > tmpDraw.getIntrinsicWidth()) {
			imgWidth = tmpDraw.getIntrinsicWidth();
		} else {
			imgWidth = Utils.getScalaW(tmpDraw, Utils.getScalaH(tmpDraw, (int) (mWidth*0.8)));
		}
		int imgHeight;
		if (mWidth > tmpDraw.getIntrinsicWidth()) {
			imgHeight = tmpDraw.getIntrinsicHeight();
		} else {
			imgHeight = Utils.getScalaH(tmpDraw, (int) (mWidth*0.8));
		}
		
		mSloganImg.setImageDrawable(tmpDraw);

		// Slides in from the right over 200 ms: with mWidth 480 and imgWidth 300 the start offset
		// is (480+300)/2 = 390 px.
		Animation anim = new TranslateAnimation( (mWidth+imgWidth)/2, 0, 0, 0);
		anim.setDuration(200);
	    anim.setInterpolator(new AccelerateInterpolator());
	    anim.setRepeatCount(0);
		setAnimSlogan.addAnimation(anim);
		
		// From 200 ms to 400 ms the image grows to twice its size around its centre, and the
		// reverse repeat shrinks it back by 600 ms.
		Animation anim1 = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, imgWidth/2, imgHeight/2);
		anim1.setDuration(200);
		anim1.setStartOffset(200);
		anim1.setInterpolator(new DecelerateInterpolator(1.5F));
		anim1.setRepeatCount(1);
		anim1.setRepeatMode(Animation.REVERSE);
		setAnimSlogan.addAnimation(anim1);

		Animation anim2 = new TranslateAnimation(  0, -(mWidth+imgWidth)/2, 0, 0);
		anim2.setDuration(200);
		// The slide-out starts at 2350 ms and ends at 2550 ms, when onAnimationEnd fires.
		anim2.setStartOffset(2350);
		anim2.setInterpolator(new AccelerateInterpolator());
	    anim2.setRepeatCount(0);
		setAnimSlogan.addAnimation(anim2);
		
		setAnimSlogan.setRepeatCount(0);		
		setAnimSlogan.setAnimationListener(this);
	    mSloganImg.startAnimation(setAnimSlogan);
		// Hidden right after starting: the parent still draws a child with a running animation, so
		// the image shows only while the set runs.
		mSloganImg.setVisibility(View.INVISIBLE);
	}
	
	public void showContinue() {
		mShowContinue = true;
		AnimationSet setAnimContinue = new AnimationSet(true); 
		mContinueLayout.setVisibility(View.VISIBLE);
		mContinueImg.setVisibility(View.VISIBLE);
		setAnimContinue.addAnimation(AnimationUtils.loadAnimation(getBaseContext(),R.anim.animcontinue));
		// The repeat never stops by itself; the overlay stays until onClick hides it and clears
		// the animation.
		setAnimContinue.setRepeatCount(Animation.INFINITE);		
		setAnimContinue.setAnimationListener(this);
	    mContinueImg.startAnimation(setAnimContinue);
	}
	
	public void showTutoriel(boolean show, String txtTuto) {
		mShowTuto = show;
		TextView tv = (TextView) ClassicActivity.this.findViewById(R.id.textTutoView);
		TutorialView mTuto = (TutorialView) findViewById(R.id.tutorialView);
		if (show) {
			// The font is loaded from the app's assets on each call; the text comes from a string
			// resource found by name through Utils.getIdText.
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/BradBunR.ttf");
			tv.setTypeface(tf);
			tv.setShadowLayer(1.0F, 2.0F, 2.0F, Color.parseColor("#FBB342"));
			tv.setTextSize(18);
			tv.setPadding(30, 10, 30, 50);
			tv.setTextColor(Color.parseColor("#0047d8"));
			Spanned htmlText = Html.fromHtml(this.getString(Utils.getIdText(txtTuto)));
			tv.setText(htmlText);
			mTuto.showTuto(show, tv);
			mTuto.setClickable(true);
		} else {
			tv.setText("");
			mTuto.showTuto(show, tv);
			mTuto.invalidate();
		}
	}
	
	public void setClickSolver() {
		// The catch covers calls made while the menu slots are not set, before initMenu or after
		// cleanUp.
		try {
			tabMenu[3].setClickable(true);
		} catch (Exception e) {
		}			
	}
	
	private void nextLevel() {
		int currentLevel = mGameManager.getCurrentLevel();
		mShowContinue = false;
		
		// Raises the highest level reached: at level 37 with max 37 the max becomes 38; at level
		// 120 it becomes 121 before the final screen opens.
		if (currentLevel + 1 > mGameManager.getMaxLevel() && currentLevel <= 120) { 
			mGameManager.setMaxLevel(currentLevel + 1);
		}
		// Levels below 120 advance the manager and redraw board, level number and wall; level 120
		// leads to the final screen instead.
		if (currentLevel < 120) {
			mGameManager.setCurrentLevel(currentLevel + 1);
			ClassicView mBoardView = (ClassicView) ClassicActivity.this.findViewById(R.id.classicView);
			mBoardView.nextLevel();
			NumLevelView mNumLevelView = (NumLevelView) ClassicActivity.this.findViewById(R.id.numLevelView);
			mNumLevelView.invalidate();
			WallView mWallView = (WallView) ClassicActivity.this.findViewById(R.id.wallView);
			mWallView.invalidate();
		} else  {
			launchFinal();
			try {
				finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation anim) {
		if (!mAfficheContinue && !mShowSolver) {
			if (mShowSlogan) {
				mShowSlogan = false;
				setClickButtons(true);
			}
			nextLevel();
		} else {
			// After a slogan, with the pause preference or the solver flag set, the continue
			// overlay is shown and the menu unblocked.
			if (mShowSlogan) {
				mShowContinue = true;
				mShowSlogan = false;
				setClickButtons(true);
			}
			// If onClick has already cleared mShowContinue, the ended set leads to the next level.
			if (mShowContinue) {
				showContinue();
			} else {
				nextLevel();
			}
		}
	}
	
	public void onAnimationRepeat(Animation animation) {
	}
	
	public void onAnimationStart(Animation animation) {
	}
	
	/**
	 * Shows an editable share text for level id, built from the same "$$$" template that shareWith
	 * uses.
	 */
	public void editShare(int id) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View alertDialogView = factory.inflate(R.layout.dialogshare, null);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(alertDialogView);
		dialog.setTitle(R.string.txtLabelShareDialog);
		dialog.setIcon(R.drawable.meon_tutorial);
		EditText shareStatut = (EditText) alertDialogView.findViewById(R.id.editShareDialog);
		
		CharSequence txtShare;
		txtShare = getText(R.string.txtShareStatutLevel);
		txtShare = ((String) txtShare).replace("$$$", String.valueOf(id));
		shareStatut.setText(txtShare);
		dialog.setPositiveButton(getText(R.string.txtLabelBtSend), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dialog.setNegativeButton(getText(R.string.txtLabelBtCancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
