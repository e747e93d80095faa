/*
 * Splash screen that starts the background sync work and moves on to the next screen once that
 * work has finished. onCreateView sets the app's splash flag, resolves the branch ids and starts
 * the notification, stream and analytics threads, the NotificationService and a checker thread
 * that runs run(). The checker polls until the stream and notification threads have both
 * terminated, then sends an empty message to threadHandler. The handler opens a list fragment for
 * a pending push message in the launching intent, or else loads the shop. A hand-over that arrives
 * while the screen is not resumed is held in isHandOverDue until onResume.
 */
package com.beltator.abs;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Random;

public class FragmentSplash extends FragmentMeta implements IFragmentLifecycle, IRunnable{
	
	ImageView ivLoading;
	ImageView ivLoadingBg;
	RelativeLayout rlLoadingC;
	private AnimationDrawable animation;
	protected Thread threadChecker;
	protected ThreadNotifications threadNotifications;
	protected ThreadStreams threadStream;
	protected ThreadUploadAnalytics threadUploadAnalytics;
	protected ThreadValidateLocation threadValidateLocation;
	protected ThreadCleanCart threadCleanCart;
	
	long threadStartTime=0;
	
	public Boolean isBegin=false;
	// Set when the threads end while this screen is not resumed; onResume then hands over.
	Boolean isHandOverDue=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v=inflater.inflate(R.layout.fragment_splash, container, false);
		
		// This flag stays true until onDetach clears it.
		activity.app.ON_SPLASH=true;
		
		// The branch ids must be resolved before they are passed to the threads and the service
		// below.
		activity.populateBranch();
		MLog.log("Branchstream = "+activity.myBS+","+activity.myBSId);
		MLog.log("Branchitem = "+activity.myBI+","+activity.myBIId);
		
		threadNotifications = new ThreadNotifications(activity.myBSId,activity.myBIId,activity.getEmail(),activity.getToken(),dbC);
		threadNotifications.start();
		
		threadStream = new ThreadStreams(activity.myBSId,activity.myBIId,activity.getEmail(),activity.getToken(),dbC,activity.sharedPreferences);
		threadStream.start();
		
		threadUploadAnalytics = new ThreadUploadAnalytics(dbC, activity.getEmail());
		threadUploadAnalytics.start();
		
		
		 
		MLog.log("Push BS="+activity.myBSId+",BI="+activity.myBIId+",Email="+activity.getEmail());
		
		Intent i=new Intent(activity.context, NotificationService.class);
		i.putExtra("myBSId",activity.myBSId);
		i.putExtra("myBIId",activity.myBIId);
		i.putExtra("email",activity.getEmail());
		i.putExtra("token",activity.getToken());
		
		activity.startService(i);
		
		// The checker reads threadStream and threadNotifications, so both must be assigned before
		// it starts.
		threadChecker=new Thread(this);
		threadChecker.start();
		
		activity.hideHeaderFooter();
		
		return v;
	}
	
	public void onDetach() { 
		super.onDetach();
		activity.app.ON_SPLASH=false;
	};
	
	public void onResume() {
		super.onResume();
		
		// The views are set up on each resume and not in onCreateView. Each return to this screen
		// therefore picks a new random background and restarts the animation.
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();
		
		if(isHandOverDue){
			isHandOverDue=false;
			threadHandler.sendEmptyMessage(0);
		}
	};
	
	public void onPause() {
		super.onPause();
		
		// animation is set by formatUI during onResume, so it is not null when the screen pauses
		// after a resume.
		animation.stop();
	};
	
	public void storeClassVariables() {
	};
	
	public void initUIHandles() {
		ivLoading=(ImageView)v.findViewById(R.id.iv_loading);
		ivLoadingBg=(ImageView)v.findViewById(R.id.iv_loading_bg);
		rlLoadingC=(RelativeLayout)v.findViewById(R.id.rl_loading_c);
	};
	
	public void initUIListeners() {
	};

	public void formatUI() {
		Random random=new Random();
		// nextInt gives a value from 0 to LOADING_PIC_COUNT-1. Only the values 0 to 7 set an
		// image, and any higher value keeps the layout's image.
		int picIndex=random.nextInt(MainActivity.LOADING_PIC_COUNT);
		if(picIndex==0){
			ivLoadingBg.setImageResource(R.drawable.loading0);
		}else if(picIndex==1){
			ivLoadingBg.setImageResource(R.drawable.loading1);
		}else if(picIndex==2){
			ivLoadingBg.setImageResource(R.drawable.loading2);
		}else if(picIndex==3){
			ivLoadingBg.setImageResource(R.drawable.loading3);
		}else if(picIndex==4){
			ivLoadingBg.setImageResource(R.drawable.loading4);
		}else if(picIndex==5){
			ivLoadingBg.setImageResource(R.drawable.loading5);
		}else if(picIndex==6){
			ivLoadingBg.setImageResource(R.drawable.loading6);
		}else if(picIndex==7){
			ivLoadingBg.setImageResource(R.drawable.loading7);
		}
		
		ivLoading.setBackgroundResource(R.drawable.loading_gif);
		// The cast needs loading_gif to be an animation-list drawable; any other drawable throws
		// ClassCastException.
		animation = (AnimationDrawable) ivLoading.getBackground();
		animation.start();
	};
	
	/**
	 * This Handler is built without a Looper, so it binds to the thread that creates the fragment.
	 * The checker's message is then handled there, where views and transactions can be touched.
	 */
	protected Handler threadHandler = new Handler() {
		public void handleMessage(Message msg) {
			// After the state is saved no transaction may be committed, so a hand-over that comes
			// while the screen is paused or gone waits for onResume.
			if(!isResumed()){
				isHandOverDue=true;
				return;
			}
			activity.app.ENABLE_BACK=true;
			
			MLog.log("Intent = "+activity.getIntent().getExtras());
			
			// If extras exist but hold no "new-message" map, the shop is loaded.
			if(activity.getIntent().getExtras()!=null){
				@SuppressWarnings("unchecked")
				HashMap<String,String> msgMap=(HashMap<String,String>)activity.getIntent().getSerializableExtra("new-message");
				
				if(msgMap!=null){
					String type=msgMap.get(MainActivity.DB_COL_TYPE);
					// A map without a type value throws NullPointerException here.
					if(type.equals(MainActivity.DB_RECORD_TYPE_MESSAGESTREAM_PUSH_ALERT)){
						String srvId=msgMap.get(MainActivity.DB_COL_SRV_ID);
						activity.loadShop();
						FragmentAbsWorldList frag=new FragmentAbsWorldList();
						frag.idStream=Integer.parseInt(srvId);
						activity.fragMgr
						.beginTransaction()
						.add(R.id.ll_body, frag,
								MainActivity.ACTIVITY_ABS_WORLD_LIST)
						.addToBackStack(MainActivity.ACTIVITY_ABS_WORLD_LIST)
						.commit();
						
					}else if(type.equals(MainActivity.DB_RECORD_TYPE_BRANCHINBOXMESSAGE_PUSH_ALERT)){
						String idInboxstream=msgMap.get(MainActivity.DB_COL_BRANCHINBOXSTREAM_ID);
						String idInboxitem=msgMap.get(MainActivity.DB_COL_BRANCHINBOXITEM_ID);
						
						activity.loadMyClub();
						
						FragmentMyClubList frag=new FragmentMyClubList();
						frag.idBranchinboxstream=Integer.parseInt(idInboxstream);
						frag.idBranchinboxitem=Integer.parseInt(idInboxitem);
						
						// The club list goes into the container that holds this splash view, while
						// the push-alert case above uses R.id.ll_body.
						activity.fragMgr.beginTransaction().add(((ViewGroup)getView().getParent()).getId(), frag,MainActivity.ACTIVITY_MY_CLUB_LIST).addToBackStack(MainActivity.ACTIVITY_MY_CLUB_LIST).commit();

					}else if(type.equals(MainActivity.DB_RECORD_TYPE_MEMBERINBOXMESSAGE_PUSH_ALERT)){
						// A member inbox alert opens the profile only when the user is signed in;
						// otherwise the shop loads.
						if(IS_SIGNEDIN){
							String idInboxstream=msgMap.get(MainActivity.DB_COL_MEMBERINBOXSTREAM_ID);
							String idInboxitem=msgMap.get(MainActivity.DB_COL_MEMBERINBOXITEM_ID);
							
							activity.loadMyProfile();
							
							FragmentMyProfileList frag=new FragmentMyProfileList();
							frag.idMemberinboxstream=Integer.parseInt(idInboxstream);
							frag.idMemberinboxitem=Integer.parseInt(idInboxitem);
							
							activity.fragMgr.beginTransaction().add(((ViewGroup)getView().getParent()).getId(), frag,MainActivity.ACTIVITY_MY_PROFILE_LIST).addToBackStack(MainActivity.ACTIVITY_MY_PROFILE_LIST).commit();
						}else{
							activity.loadShop();
						}
					}else{
						activity.loadShop();
					}
				}else{
					activity.loadShop();
				}
				// The extra is removed so that a later hand-over does not open the same push
				// message again.
				activity.getIntent().removeExtra("new-message");
			}else{
				MLog.log("Loading Shop");
				activity.loadShop();
			}
		}
	};

	@Override
	public void run() {
		Looper.prepare();
		// The loop ends only when both watched threads report the terminated state, because
		// setRunFlag here does nothing. The analytics thread is not watched.
		Boolean RUN_FLAG=true;
		while (RUN_FLAG) {
			
			if (threadStream.getState().name().equals(MainActivity.TH_STATE_TERM)
					&& threadNotifications.getState().name().equals(MainActivity.TH_STATE_TERM)) {
				RUN_FLAG = false;
			}

			MLog.log("Runflag "+RUN_FLAG+" "+threadStream.getState().name()+" "+threadNotifications.getState().name());
			
			// Sleep
			try {
				// The sleep also runs in the pass that clears the flag, so the hand-over comes one
				// TH_CHECKER_DURATION after termination is seen.
				Thread.sleep(MainActivity.TH_CHECKER_DURATION);
			} catch (InterruptedException e) {
				// An interrupt is only printed, and polling goes on.
				e.printStackTrace();
			}
		}
		threadHandler.sendEmptyMessage(0);
	}

	@Override
	public void setRunFlag(Boolean value) {
		
	}

}
