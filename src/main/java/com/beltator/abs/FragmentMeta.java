package com.beltator.abs;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

/**
 * Base of every screen: the root view, the activity, the app's open DbConnection and whether a
 * member is signed in, all set when the fragment is attached, before onCreateView.
 */
public class FragmentMeta extends Fragment {
	protected View v;
	protected MainActivity activity;
	protected DbConnection dbC;
	protected boolean IS_SIGNEDIN;

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		activity = (MainActivity) a;
		dbC = activity.app.conn;
		IS_SIGNEDIN = activity.getEmail().length() > 0 && activity.getToken().length() > 0;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The screen a tile opened is gone, so the next tap may open one again.
		activity.IS_CLICKED = false;
	}
}
