/*
 * Base activity that loads seven icon typefaces from the app's assets in onCreate, so that
 * subclasses can use them through the protected fields.
 */
package com.beltator.abs;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;

public class FontsActivity extends Activity {
	/**
	 * Each field stays null until onCreate runs, so a subclass must call super.onCreate before
	 * using any of them.
	 */
	protected Typeface tfCameraSwitch = null, tfPullLeft = null,tfRupee = null,tfWrite = null,tfInfo = null,tfBell = null,tfGears = null;
	
	public static char 
	FONT_CODE = 0xe600;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tfCameraSwitch = Typeface.createFromAsset(getAssets(), "cameraswitch.ttf");
		tfPullLeft = Typeface.createFromAsset(getAssets(), "pullleft.ttf");
		tfRupee = Typeface.createFromAsset(getAssets(), "rupee.ttf");
		tfWrite = Typeface.createFromAsset(getAssets(), "pen.ttf");
		tfInfo = Typeface.createFromAsset(getAssets(), "info.ttf");
		tfBell = Typeface.createFromAsset(getAssets(), "bell.ttf");
		tfGears = Typeface.createFromAsset(getAssets(), "gears.ttf");
	}

	
}
