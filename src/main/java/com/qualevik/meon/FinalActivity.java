/*
 * Shows the end screen: styled text, a menu button that closes the activity, nine looping meon
 * animations with staggered starts and a one-shot title animation, plus looping music when the
 * music setting is on. The player in mp follows the lifecycle. onStart builds and starts it and
 * onPause pauses it. onStop, onBackPressed and onDestroy stop it, release it and set it to null,
 * so each onStart has to build a new one. Native heap size is logged around each step.
 */
package com.qualevik.meon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

public class FinalActivity extends Activity implements View.OnClickListener {
    MediaPlayer mp = new MediaPlayer();
    /**
     * Read once in onCreate; every music step checks it.
     */
    private boolean playMusic;	
    private Button menuBtn;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
	Utils.log("activity final (avant)");
	Utils.log(Debug.getNativeHeapAllocatedSize());
        super.onCreate(savedInstanceState);
        SharedPreferences optionMusic;
        optionMusic = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The setting key is a string resource; music defaults to on.
        playMusic = optionMusic.getBoolean((String) this.getText(R.string.musicCheck), true);

	Utils.log("activity final (avant view)");
	Utils.log(Debug.getNativeHeapAllocatedSize());

        setContentView(R.layout.theend);

	Utils.log("activity final (apres view)");
	Utils.log(Debug.getNativeHeapAllocatedSize());
		
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/BradBunR.ttf");
        TextView tv = (TextView)findViewById(R.id.finalText);
        tv.setTypeface(tf);
        tv.setShadowLayer(1, 1, 1, getResources().getColor(R.color.black));
        // The text resource holds HTML markup rendered through Html.fromHtml.
        tv.setText(Html.fromHtml(getString(R.string.finaltxt)));
        menuBtn = (Button) findViewById(R.id.menuBtnFinal);
        menuBtn.setOnClickListener(this);	
	
        // Offsets in milliseconds stagger the first run of each meon; a delay of 0 restarts each
        // one as soon as it ends.
        startAnim(R.id.meon1, R.anim.animmeon, 0, 320, true);
        startAnim(R.id.meon2, R.anim.animmeon, 0, 200, true);
        startAnim(R.id.meon3, R.anim.animmeon, 0, 220, true);
        startAnim(R.id.meon4, R.anim.animmeon, 0, 40, true);	
        startAnim(R.id.meon5, R.anim.animmeon, 0, 0, true);
        startAnim(R.id.meon6, R.anim.animmeon, 0, 230, true);
        startAnim(R.id.meon7, R.anim.animmeon, 0, 180, true);	
        startAnim(R.id.meon8, R.anim.animmeon, 0, 110, true);
        startAnim(R.id.meon9, R.anim.animmeon, 0, 50, true);
		
        // The title plays once because repeat is false.
        startAnim(R.id.youDidIt, R.anim.animfin, 0, 0, false);
    }
	
    @SuppressWarnings("boxing")	
    private void startAnim(int res, int rAnim, final int delay, int offSetStart, Boolean repeat) {
        final View view = findViewById(res);
        final Animation anim = AnimationUtils.loadAnimation(this, rAnim);
        anim.setStartTime(AnimationUtils.currentAnimationTimeMillis() + offSetStart);
        view.setAnimation(anim);
        if (repeat) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        public void run() {
                            view.startAnimation(anim);
                        }
                    }, delay);
                }
            });				
        }
    }
	
    public float getVolume(float volume) {
        AudioManager mgr = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float realVolume;
        // 0 means use the current music stream volume. Otherwise the value is divided by the
        // stream maximum, e.g. 9 of max 15 gives 0.6, and capped at 1.
        if (volume == 0) {
            realVolume = streamVolumeCurrent / streamVolumeMax;
        }else{
            realVolume = volume / streamVolumeMax;
        }
        return Math.min(1f, realVolume);
    }
	
    private void initMusic() {
        // MediaPlayer.create returns an already prepared player. It replaces the player built at
        // field initialization, which is released, and a new one is made on every onStart.
        if (mp != null) mp.release();
        mp = MediaPlayer.create(getApplicationContext(), R.raw.amb_meon_2);
        mp.setLooping(true);
        // A value of 30 divided by a stream maximum of 30 or less gives at least 1, so the cap
        // means full volume; for example, a maximum of 15 gives 2, capped to 1.
        mp.setVolume(getVolume(30f),getVolume(30f));
        mp.start();
    }
		
    @Override
    protected void onStart() {
        super.onStart();
        // Music starts here rather than in onCreate, so a player released in onStop is rebuilt
        // when the screen comes back.
        if (playMusic) {
            initMusic();
        }
		
    }

    @Override
    public void onBackPressed() {	
        super.onBackPressed();
        Utils.log("back final");     
        Utils.log(Debug.getNativeHeapAllocatedSize());
        if (playMusic) {
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;		
            }
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        Utils.log("pause final");
        Utils.log(Debug.getNativeHeapAllocatedSize());
        if (playMusic) {
            if (mp != null) {
                // Pauses without releasing, so onResume can start the same player again.
                mp.pause();
            }
        }
    }
	
    @Override
    protected void onStop() {
        super.onStop();
        Utils.log("stop final");
        Utils.log(Debug.getNativeHeapAllocatedSize());
        if (playMusic) {
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }
        }
    }
	
    @Override
    protected void onResume() {
        super.onResume();	
        Utils.log("resume final");
        Utils.log(Debug.getNativeHeapAllocatedSize());
        // onStart has already run, so mp is the player built there.
        if (playMusic) {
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
    protected void onDestroy() {
        super.onDestroy();
        Utils.log("destroy final (avant clean)");
        Utils.log(Debug.getNativeHeapAllocatedSize());
        if (playMusic) {
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }
        }
		
        cleanUp();
        // Detaches the root's background and children so the views and their drawables can be
        // collected.
        unbindDrawables(findViewById(R.id.finalLayout));
        System.gc(); 
        Utils.log("destroy final (apres clean)");
        Utils.log(Debug.getNativeHeapAllocatedSize());
        	
        finish();
    }
	
    private void cleanUp() {
		
    }
	
	
    /**
     * Clears the background's callback, which refers back to the view, then removes all children;
     * the cast requires the root to be a RelativeLayout.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            Utils.log("unbindDrawables final");
            view.getBackground().setCallback(null);
        }
        view.destroyDrawingCache();	
        ((RelativeLayout) view).removeAllViews();
    }
	
    @Override
    public void onClick(View v) {
        // Only the menu button is handled, and it closes this screen.
        if (v == menuBtn) {	
            this.finish();
        }	
    }
}
