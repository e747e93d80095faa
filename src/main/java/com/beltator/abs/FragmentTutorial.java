/*
 * Declares the fields for a tutorial screen with page indicator, graphic, skip, next and previous
 * buttons, a page index and a page limit. Every lifecycle and runnable method has an empty body.
 */
package com.beltator.abs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FragmentTutorial extends FragmentMeta implements IFragmentLifecycle, IRunnable{
	
	
	LinearLayout llIndicator;
	LinearLayout llGraphic;
	ImageView ivGraphic;
	TextView butSkip;
	TextView butNext;
	TextView butPrev;
	
	int index=0;
	
	int MAX_TEXTS=14;
	
	ArrayList<LinearLayout> llList;
	int LL_ID_PREFIX=12000;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Nothing is inflated here; the inherited view field v is returned as it is.
		return v;
	}
	
	public void storeClassVariables() {
		
	}

	public void initUIHandles() {
	}

	public void initUIListeners() {
		
	}

	public void formatUI() {
	}

	public void setRunFlag(Boolean value) {
		
	}

	public void run() {
		
	}
	
}
