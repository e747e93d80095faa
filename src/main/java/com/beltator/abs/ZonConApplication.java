/*
 * An Application object that serves as the app-wide hub: it opens a shared DbConnection at startup
 * and registers itself for the lifecycle callbacks of every activity. It records the name of the
 * latest callback in stateOfLifeCycle, and onTrimMemory uses it to set wasInBackground. A pause
 * starts a two-second timer that finishes the stored context activity unless a *_CLICKED flag
 * marks a deliberate outside action, and a resume cancels it. It also owns a looping background
 * MediaPlayer and hands out Analytics trackers.
 */
package com.beltator.abs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ZonConApplication extends Application implements Application.ActivityLifecycleCallbacks,  ComponentCallbacks2 {
	/**
	 * Opened in onCreate and closed in onTerminate; other components reach it through this object.
	 */
	DbConnection conn;

	public MediaPlayer mMusicPlayer;

	public boolean wasInBackground = false;
	/**
	 * Holds the name of the latest lifecycle callback from whichever activity fired it.
	 */
	public String stateOfLifeCycle = "";
    public boolean ENABLE_SYNC = true;
    public boolean APP_EXIT_ON_BACK = false;
	public boolean ENABLE_BACK = true;
	public boolean ENABLE_DIRECT_CLOSE = false;
	public boolean IS_CLICKED = false;
	public boolean ON_SPLASH = false;
	public boolean ON_ACCOUNT_OPS = false;
	public boolean SHARE_CLICKED = false;
	public boolean CONTACT_CLICKED = false;
	public boolean MAP_CLICKED = false;
	public boolean ATTACHMENT_CLICKED = false;
	public boolean URL_CLICKED = false;
	
	public boolean IMG_ZOOM_CLICKED = false;
	
	public boolean FEEDBACK_CLICKED = false;

	public SharedPreferences sharedPreferences;

	public Timer timer = null;
	/**
	 * The pause timer casts this to Activity, so anything stored here must be an Activity.
	 */
	Context context = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Registering on itself makes the callbacks below fire for every activity in the process.
		this.registerActivityLifecycleCallbacks(this);
		sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		conn = new DbConnection(getApplicationContext());
		if(!conn.isOpen())
	      {
	    	  conn.open();
	      }
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if(conn.isOpen()) {
            conn.close();
        }
		if (mMusicPlayer != null) {
			mMusicPlayer.stop();
			mMusicPlayer.release();
			mMusicPlayer = null;
		}
	}


	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		wasInBackground = false;
		stateOfLifeCycle = "Create";
		
	}

	@Override
	public void onActivityStarted(Activity activity) {
		stateOfLifeCycle = "Start";
	}

	@Override
	public void onActivityResumed(Activity activity) {
		stateOfLifeCycle = "Resume";

		// A resume within two seconds of a pause, such as moving between the app's own activities,
		// cancels the pending finish.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		stateOfLifeCycle = "Pause";

		MLog.log("Pausing");
		
		// The countdown starts only when none is pending and no flag marks a planned trip out,
		// such as sharing, a map or a link. With a flag set, the app stays alive while the user is
		// away.
		if (timer == null && SHARE_CLICKED == false && FEEDBACK_CLICKED == false && URL_CLICKED == false && ATTACHMENT_CLICKED == false && MAP_CLICKED == false && CONTACT_CLICKED == false && IMG_ZOOM_CLICKED ==false) {
			timer = new Timer();

			timer.schedule(new TimerTask() {

				// Runs on the Timer thread two seconds after the pause, unless a resume cancelled
				// it first.
				@Override
				public void run() {
				   if(context != null)
				   {
					   ((Activity)context).finish();
				   }
				}
			}, 2000L);// Delay
		}else if(timer != null)
		{
			// A pause that arrives while a countdown is pending cancels it instead of starting a
			// second one.
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		stateOfLifeCycle = "Stop";
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {
		
		
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		wasInBackground = false;
		stateOfLifeCycle = "Destroy";
	}
	
	  @Override
	  public void onTrimMemory(final int level) {
	    if (stateOfLifeCycle.equals("Stop") ) {
	      /*
	       We're in the Background.
	       We don't get a call specifically when the ACTIVITY goes to background, we just
	       get called with the level of "how much trouble is everything else having" when
	       ANY activity is put into the background.
	       Therefore - check the state of our lifecycle, so we don't keep setting this if ANY
	       activity is backgrounded, not just THIS activity.
	       */
	      wasInBackground = true;
	     
	    }

	    super.onTrimMemory( level );
	  }
	  
	  
	  public void prepareMusicPlayer()
	  {
		  if (mMusicPlayer != null) {
              mMusicPlayer.stop();
              mMusicPlayer.release();
              mMusicPlayer = null;
          }

          try {
              mMusicPlayer = new MediaPlayer();
              AssetFileDescriptor descriptor = getAssets().openFd("music.mp3");
              mMusicPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
              // MediaPlayer keeps its own reference after setDataSource returns, so the descriptor
              // can be closed right away.
              descriptor.close();
          	  mMusicPlayer.prepareAsync(); // prepare async to not block main thread
              mMusicPlayer.setLooping(true);



              mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                  @Override
                  public void onPrepared(MediaPlayer player) {
                      // Playback starts only once preparation finishes, and only if the music
                      // preference is on.
                      if(getMusicEnabled())
                          player.start();
                  }
              });



          } catch (final IOException e) {
              // On failure mMusicPlayer is left as a new, unprepared player rather than null.
              e.printStackTrace();
          }
	  }
	  
	  public void stopMusicPlayer()
	  {
		   if (mMusicPlayer != null) {
               mMusicPlayer.stop();
               mMusicPlayer.release();
               mMusicPlayer = null;
           }
	  }

	public void setLowMusicVolume()
	{
		// Needs a non-null mMusicPlayer; after stopMusicPlayer this throws until
		// prepareMusicPlayer runs again.
		mMusicPlayer.setVolume(0.2f, 0.2f);
	}

	public void setNormalMusicVolume()
	{
		mMusicPlayer.setVolume(1.0f, 1.0f);
	}

	public void setHighMusicVolume()
	{
	}

	public Boolean getMusicEnabled()
	{
        // If the key has never been saved, music counts as disabled.
        return sharedPreferences.getBoolean(MainActivity.MUSIC_KEY, false);
	}

	//GA begins///////////////
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    /**
     * Each call asks GoogleAnalytics for a new Tracker built from R.xml.global_tracker;
     * synchronized keeps concurrent callers from overlapping.
     */
    synchronized public Tracker getTracker()
    {
        return GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
    }
	//GA ends/////////////////


}
