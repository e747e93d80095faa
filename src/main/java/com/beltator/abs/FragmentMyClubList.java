/*
 * Shows the club inbox messages for one stream/item pair, read only from the local DB. A
 * signed-out user gets a dialog instead, leading either to the sign-in screen on the back stack or
 * back to the shop. When signed in, the header and footer are hidden until onDetach restores them
 * and the pair's alerts are deleted. loadFromLocalDB then rebuilds llContainer with a header bar
 * and one card per message. pair builds the shared match by server ids for alerts and messages,
 * and count checks which attachment kinds a message has.
 */
package com.beltator.abs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Lists the club's (branch inbox) messages for the stream/item pair in idBranchinboxstream and
 * idBranchinboxitem, from the local DB, for a signed-in member. Opening it clears that pair's
 * alerts.
 */
public class FragmentMyClubList extends FragmentMeta implements IFragmentLifecycle {
	/**
	 * Server ids of the inbox stream and item, set before the fragment is shown and matched as
	 * strings against the DB_COL_BRANCHINBOX*_ID columns.
	 */
	public int idBranchinboxstream;
	public int idBranchinboxitem;

	LinearLayout llContainer;
	TextView tvLoadMore;
	/**
	 * Title of the inbox item shown in the header; it stays null when the item is not in the DB.
	 */
	String inboxItemName = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity.lastCreatedActivity = MainActivity.ACTIVITY_STREAMS;
		v = inflater.inflate(R.layout.fragment_myprofilelist, container, false);

		// IS_SIGNEDIN is set in onAttach from the stored email and token; without it none of the
		// list is built.
		if (IS_SIGNEDIN) {
			storeClassVariables();
			initUIHandles();
			initUIListeners();
			formatUI();
			activity.hideHeaderFooter();
			loadFromLocalDB();
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
			builder.setTitle("Alert");
			builder.setMessage("You need to be signed in for accessing this section!");
			builder.setPositiveButton("Sign-In", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Sign-In adds FragmentLogin over the body and onto the back stack, so
					// pressing back removes it again.
					activity.loadAccount();
					activity.fragMgr.beginTransaction()
							.add(R.id.ll_body, new FragmentLogin(), MainActivity.ACTIVITY_LOGIN_ACCOUNT)
							.addToBackStack(MainActivity.ACTIVITY_LOGIN_ACCOUNT)
							.commit();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					activity.loadShop();
				}
			});
			builder.show();
		}
		return v;
	}

	@Override
	public void onDetach() {
		// super runs first and resets IS_CLICKED; the header and footer are then shown again, even
		// when they were never hidden.
		super.onDetach();
		activity.showHeaderFooter();
	}

	@Override
	public void storeClassVariables() {
	}

	@Override
	public void initUIHandles() {
		llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
		tvLoadMore = (TextView) v.findViewById(R.id.tv_loadmore);
	}

	@Override
	public void initUIListeners() {
	}

	@Override
	public void formatUI() {
		// The server has no paging for branch inbox messages: all of them come with the sync.
		tvLoadMore.setVisibility(View.GONE);
	}

	/**
	 * Match on type plus both server ids, used for the alert deletes and for the message query.
	 */
	HashMap<String, String> pair(String type) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, type);
		map.put(MainActivity.DB_COL_BRANCHINBOXSTREAM_ID, idBranchinboxstream + "");
		map.put(MainActivity.DB_COL_BRANCHINBOXITEM_ID, idBranchinboxitem + "");
		return map;
	}

	/**
	 * Number of rows of a type whose foreign key is the message's local id; only whether it is
	 * zero is used.
	 */
	int count(String type, String _idItem) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, type);
		map.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
		return dbC.retrieveRecords(map).size();
	}

	TextView addText(LinearLayout parent, String text, int size, int color) {
		TextView tv = new TextView(activity.context);
		tv.setText(text);
		tv.setTextColor(getResources().getColor(color));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setPadding(0, 0, 0, MainActivity.SPACING / 2);
		tv.setTypeface(activity.tfNormal);
		parent.addView(tv);
		return tv;
	}

	void loadFromLocalDB() {
		// Both alert types for this pair are deleted before anything is read, so opening the
		// screen clears them even when there are no messages.
		dbC.deleteRecord(pair(MainActivity.DB_RECORD_TYPE_BRANCHINBOXMESSAGE_NOTIFICATION_ALERT));
		dbC.deleteRecord(pair(MainActivity.DB_RECORD_TYPE_BRANCHINBOXMESSAGE_PUSH_ALERT));

		// The sub-title is the inbox item's title, found under the inbox stream's local id
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_STREAM_TYPE_BRANCHINBOX);
		map.put(MainActivity.DB_COL_SRV_ID, idBranchinboxstream + "");
		// retrieveId returns the newest local row of the stream; when there is none, the item
		// match below becomes FOREIGN_KEY IS NULL.
		String idForeignStream = dbC.retrieveId(map);
		map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
		map.put(MainActivity.DB_COL_SRV_ID, idBranchinboxitem + "");
		map.put(MainActivity.DB_COL_FOREIGN_KEY, idForeignStream);
		ArrayList<HashMap<String, String>> records = dbC.retrieveRecords(map);
		if (records.size() > 0) {
			inboxItemName = records.get(0).get(MainActivity.DB_COL_TITLE);
		}

		// Messages come back oldest first, because retrieveRecords orders by DB_COL_ID.
		records = dbC.retrieveRecords(pair(MainActivity.DB_STREAM_TYPE_BRANCHINBOXMESSAGE));

		// The whole list is rebuilt from scratch on each load.
		llContainer.removeAllViews();
		// Side of the square back image. The header text is padded left by this plus half a
		// spacing to clear it; for example, a title size of 20 and a spacing of 10 give a 40
		// square and 45 of padding.
		int backImgHeight = MainActivity.TEXT_SIZE_TITLE + 2 * MainActivity.SPACING;
		RelativeLayout rlhead = new RelativeLayout(activity.context);
		rlhead.setBackgroundColor(getResources().getColor(R.color.blue_png));
		llContainer.addView(rlhead);
		LinearLayout llhead = new LinearLayout(activity.context);
		llhead.setPadding(MainActivity.SPACING / 2 + backImgHeight, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
		rlhead.addView(llhead);
		addText(llhead, MainActivity.ANALYTICS_MY_CLUB + "  ", MainActivity.TEXT_SIZE_TITLE, R.color.white).setSingleLine();
		addText(llhead, inboxItemName, MainActivity.TEXT_SIZE_TITLE, R.color.light_gray).setSingleLine();
		ImageView ivBack = new ImageView(activity.context);
		RelativeLayout.LayoutParams rlIvBack = new RelativeLayout.LayoutParams(backImgHeight, backImgHeight);
		rlIvBack.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		ivBack.setLayoutParams(rlIvBack);
		ivBack.setImageDrawable(getResources().getDrawable(R.drawable.back));
		rlhead.addView(ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});

		for (HashMap<String, String> record : records) {
			// The message's local id, which is the foreign key its url, contact, location and
			// attachment rows carry.
			String _idItem = record.get(MainActivity.DB_COL_ID);
			LinearLayout llRow = new LinearLayout(activity.context);
			llRow.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsLL.setMargins(2, 2, 2, 0);
			llRow.setLayoutParams(paramsLL);
			llRow.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
			llRow.setBackgroundColor(getResources().getColor(R.color.black_translucent));
			llContainer.addView(llRow);

			String time = new SimpleDateFormat("dd/MM/yyyy hh:mma")
					.format(new Date(Long.parseLong(record.get(MainActivity.DB_COL_TIMESTAMP))));
			addText(llRow, record.get(MainActivity.DB_COL_TITLE), MainActivity.TEXT_SIZE_TITLE, R.color.white);
			addText(llRow, record.get(MainActivity.DB_COL_SUB), MainActivity.TEXT_SIZE_TILE, R.color.white);
			// The time is drawn at 80 percent of the tile size, truncated by the cast, so 14
			// becomes 11.
			addText(llRow, time, (int) (MainActivity.TEXT_SIZE_TILE * 0.8), R.color.light_gray);
			addText(llRow, record.get(MainActivity.DB_COL_CONTENT), MainActivity.TEXT_SIZE_TILE, R.color.white);

			// One icon per kind present, in the fixed order url, contact, location, attachment,
			// each followed by a space; for example, a url and a location give FONT_CHAR_URL + " "
			// + FONT_CHAR_LOCATION + " ".
			String iconStr = "";
			if (count(MainActivity.DB_RECORD_TYPE_URL, _idItem) > 0)
				iconStr += Character.toString(MainActivity.FONT_CHAR_URL) + " ";
			if (count(MainActivity.DB_RECORD_TYPE_CONTACT, _idItem) > 0)
				iconStr += Character.toString(MainActivity.FONT_CHAR_CONTACT) + " ";
			if (count(MainActivity.DB_RECORD_TYPE_LOCATION, _idItem) > 0)
				iconStr += Character.toString(MainActivity.FONT_CHAR_LOCATION) + " ";
			if (count(MainActivity.DB_RECORD_TYPE_ATTACHMENT, _idItem) > 0)
				iconStr += Character.toString(MainActivity.FONT_CHAR_ATTACHMENT) + " ";
			if (iconStr.length() > 0) {
				TextView tvIndicator = addText(llRow, iconStr, MainActivity.TEXT_SIZE_TILE, R.color.white);
				// Uses activity.tf, the face FragmentItemDetails gives its icon links, and
				// right-aligns the icons on the card.
				tvIndicator.setTypeface(activity.tf);
				tvIndicator.setGravity(Gravity.RIGHT);
			}
		}

		// With no messages a dialog says so, and its OK button leaves the screen through the back
		// action.
		if (records.size() == 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
			alert.setMessage("No items present!");
			alert.setTitle("Alert");
			alert.setPositiveButton(MainActivity.MSG_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.onBackPressed();
				}
			});
			alert.create().show();
		}
	}
}
