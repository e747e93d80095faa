/*
 * Builds a scrolling detail screen from local DB rows. findItem picks the record, children fetches
 * rows that point at it through DB_COL_FOREIGN_KEY, and formatUI appends views to llContainer in
 * the order they appear on screen. Subclasses change which record is shown by overriding findItem
 * and setting the fields in an instance initializer before onCreateView runs. Pictures are filled
 * in through threadHandler: each ImageView gets an id, and a worker thread whose name holds the
 * picture and that id downloads the picture. threadHandler then puts the bitmap into the view with
 * that id.
 */
package com.beltator.abs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Details of one record: title, subtitle, time, price, pictures, content, and its urls,
 * attachments, locations and contacts, each opening the app that handles it. By default the
 * record is the item with server id idItem in the stream of type streamType with server id
 * idStream; opening it counts an item view, and its Share control counts an item share.
 */
public class FragmentItemDetails extends FragmentMeta implements IFragmentLifecycle, IRunnable {
	/**
	 * Server ids set by whoever creates the fragment before it is shown; findItem matches them as
	 * strings, and the analytics calls report them.
	 */
	public int idItem;
	public int idStream;

	/**
	 * Record type of the stream to search; it is null here and set by each subclass's initializer.
	 */
	String streamType;
	String priceColumn = MainActivity.DB_COL_PRICE;
	String emptyText = "Item not found!";
	/**
	 * When false, no view or share is counted and no SHARE line is added.
	 */
	boolean tracked = true;

	/**
	 * Kinds passed to addLink that decide which app flag a tap sets; OPEN_SHARE also counts a
	 * share.
	 */
	static final int OPEN_URL = 1, OPEN_ATTACHMENT = 2, OPEN_MAP = 3, OPEN_CONTACT = 4, OPEN_SHARE = 5;
	/**
	 * Picture views get the ids 4000, 4001, and so on, so a message's what can name the view to
	 * fill.
	 */
	int IV_ID_PREFIX = 4000;
	HashMap<String, String> item;
	LinearLayout llContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_rates, container, false);
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();
		return v;
	}

	@Override
	public void storeClassVariables() {
		// The view is counted only when the record exists and tracked is set, so a missing item or
		// an untracked screen leaves the analytics untouched.
		item = findItem();
		if (item != null && tracked) {
			activity.updateAnalyticsItem(MainActivity.DB_RECORD_TYPE_ITEM_VIEWS, "" + idStream, "" + idItem);
		}
	}

	/**
	 * Two lookups. The first finds the stream's local DB_COL_ID from its type and server id,
	 * taking the newest row. The second finds the DB_RECORD_TYPE_ITEM row that holds that id as
	 * its foreign key. If no stream row exists, _idStream is null and the match becomes
	 * DB_COL_FOREIGN_KEY IS NULL.
	 */
	HashMap<String, String> findItem() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, streamType);
		map.put(MainActivity.DB_COL_SRV_ID, "" + idStream);
		String _idStream = dbC.retrieveId(map);
		map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
		map.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
		map.put(MainActivity.DB_COL_SRV_ID, "" + idItem);
		return first(map);
	}

	/**
	 * Returns the oldest matching row, since retrieveRecords orders by DB_COL_ID, or null when
	 * none match.
	 */
	HashMap<String, String> first(HashMap<String, String> map) {
		ArrayList<HashMap<String, String>> records = dbC.retrieveRecords(map);
		return records.size() > 0 ? records.get(0) : null;
	}

	/**
	 * Returns rows of the given type attached to this record by its local id; it can only be
	 * called once item is non-null, which formatUI checks first.
	 */
	ArrayList<HashMap<String, String>> children(String type) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, type);
		map.put(MainActivity.DB_COL_FOREIGN_KEY, item.get(MainActivity.DB_COL_ID));
		return dbC.retrieveRecords(map);
	}

	@Override
	public void initUIHandles() {
		llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
	}

	@Override
	public void initUIListeners() {
	}

	@Override
	public void formatUI() {
		// Without a record only emptyText is shown, because everything below reads item.
		if (item == null) {
			addText(emptyText, MainActivity.TEXT_SIZE_TITLE, R.color.white);
			return;
		}
		addText(item.get(MainActivity.DB_COL_TITLE), MainActivity.TEXT_SIZE_TITLE, R.color.white);
		addText(item.get(MainActivity.DB_COL_SUB), MainActivity.TEXT_SIZE_TILE, R.color.light_gray);
		Date tsDate = new Date(Long.parseLong(item.get(MainActivity.DB_COL_TIMESTAMP)));
		addText(new SimpleDateFormat("dd/MM/yyyy hh:mma").format(tsDate), MainActivity.TEXT_SIZE_TILE, R.color.light_gray);
		// priceColumn lets a subclass read the price from another column; a null or empty value
		// hides the price line.
		String price = item.get(priceColumn);
		if (price != null && price.length() > 0) {
			addText(MainActivity.SYMBOL_RUPEE + " " + price, MainActivity.TEXT_SIZE_TILE, R.color.yellow);
		}

		ArrayList<HashMap<String, String>> pictures = children(MainActivity.DB_RECORD_TYPE_PICTURE);
		for (int i = 0; i < pictures.size(); i++) {
			String picture = pictures.get(i).get(MainActivity.DB_COL_PATH_ORIG);
			ImageView iv = new ImageView(activity.context);
			// The view is the full screen width at half that height, a 2:1 strip cropped to fill;
			// the cover drawable shows until a bitmap arrives.
			iv.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.SCREEN_WIDTH, MainActivity.SCREEN_WIDTH / 2));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
			iv.setId(IV_ID_PREFIX + i);
			llContainer.addView(iv);
			// As in the lists: from local storage, else downloaded on a thread named "<picture>;<view id>"
			if (activity.checkIfExistsInExternalStorage(picture)) {
				// The local file is decoded right here on the UI thread but still delivered
				// through threadHandler, so both branches end in the same handleMessage.
				Message msg = new Message();
				msg.obj = new ImageProcessingFunctions().decodeSampledBitmapFromFile(MainActivity.STORAGE_PATH + "/" + picture, MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
				msg.what = IV_ID_PREFIX + i;
				threadHandler.sendMessage(msg);
			} else {
				Thread thPictDownload = new Thread(this);
				thPictDownload.setName(picture + ";" + (IV_ID_PREFIX + i));
				thPictDownload.start();
			}
		}
		addText(item.get(MainActivity.DB_COL_CONTENT), MainActivity.TEXT_SIZE_TILE, R.color.white);

		for (HashMap<String, String> url : children(MainActivity.DB_RECORD_TYPE_URL)) {
			addLink(MainActivity.FONT_CHAR_URL + " " + url.get(MainActivity.DB_COL_CAPTION),
					new Intent(Intent.ACTION_VIEW, Uri.parse(url.get(MainActivity.DB_COL_URL))), OPEN_URL);
		}
		for (HashMap<String, String> attachment : children(MainActivity.DB_RECORD_TYPE_ATTACHMENT)) {
			// Only the last path segment is kept and reopened under UPLOADS; for example, a url
			// ending in docs/menu.pdf opens UPLOADS + "/menu.pdf".
			String[] path = attachment.get(MainActivity.DB_COL_URL).split("/");
			addLink(MainActivity.FONT_CHAR_ATTACHMENT + " " + attachment.get(MainActivity.DB_COL_CAPTION),
					new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.UPLOADS + "/" + path[path.length - 1])), OPEN_ATTACHMENT);
		}
		for (HashMap<String, String> location : children(MainActivity.DB_RECORD_TYPE_LOCATION)) {
			// A geo: URI at 0,0 with the encoded place text as its query asks a map app to search
			// for that place.
			addLink(MainActivity.FONT_CHAR_LOCATION + " " + location.get(MainActivity.DB_COL_CAPTION),
					new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(location.get(MainActivity.DB_COL_LOCATION)))), OPEN_MAP);
		}
		// Each contact gives three lines: its name as plain text, a dial link and a mailto link.
		for (HashMap<String, String> contact : children(MainActivity.DB_RECORD_TYPE_CONTACT)) {
			addText(contact.get(MainActivity.DB_COL_NAME), MainActivity.TEXT_SIZE_TILE, R.color.white);
			addLink(MainActivity.FONT_CHAR_CONTACT + " " + contact.get(MainActivity.DB_COL_PHONE),
					new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.get(MainActivity.DB_COL_PHONE))), OPEN_CONTACT);
			addLink(contact.get(MainActivity.DB_COL_EMAIL),
					new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact.get(MainActivity.DB_COL_EMAIL))), OPEN_CONTACT);
		}
		if (tracked) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			// The shared text is the title and the content joined by a newline; createChooser lets
			// the user pick the receiving app.
			share.putExtra(Intent.EXTRA_TEXT, item.get(MainActivity.DB_COL_TITLE) + "\n" + item.get(MainActivity.DB_COL_CONTENT));
			addLink("SHARE", Intent.createChooser(share, "Share"), OPEN_SHARE);
		}
	}

	/**
	 * Appends a padded text line to llContainer and returns it, so call order is screen order and
	 * callers can restyle the line.
	 */
	TextView addText(String text, int size, int color) {
		TextView tv = new TextView(activity.context);
		tv.setText(text);
		tv.setPadding(MainActivity.SPACING, MainActivity.SPACING / 2, MainActivity.SPACING, MainActivity.SPACING / 2);
		tv.setTextColor(getResources().getColor(color));
		tv.setTypeface(activity.tfNormal);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		llContainer.addView(tv);
		return tv;
	}

	/** A tappable line; the app flag for its kind is set first so the pause does not close the app. */
	void addLink(String text, final Intent intent, final int kind) {
		TextView tv = addText(text, MainActivity.TEXT_SIZE_TILE, R.color.light_green);
		tv.setTypeface(activity.tf);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flags are OR-ed, so a flag once set stays set on later taps of other kinds;
				// each kind sets only its own flag.
				activity.app.URL_CLICKED |= kind == OPEN_URL;
				activity.app.ATTACHMENT_CLICKED |= kind == OPEN_ATTACHMENT;
				activity.app.MAP_CLICKED |= kind == OPEN_MAP;
				activity.app.CONTACT_CLICKED |= kind == OPEN_CONTACT;
				if (kind == OPEN_SHARE) {
					activity.app.SHARE_CLICKED = true;
					activity.updateAnalyticsItem(MainActivity.DB_RECORD_TYPE_ITEM_SHARES, "" + idStream, "" + idItem);
				}
				startActivity(intent);
			}
		});
	}

	/**
	 * Built with the no-argument Handler constructor, so it posts to the thread that created the
	 * fragment. what is the target view id and obj is the bitmap. A null bitmap, or a view that is
	 * no longer found, leaves the placeholder in place.
	 */
	protected Handler threadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ImageView iv = (ImageView) v.findViewById(msg.what);
			if (msg.obj != null && iv != null) {
				iv.setImageBitmap((Bitmap) msg.obj);
			}
		}
	};

	/** Downloads the picture named in the thread's name, shows it and keeps it in STORAGE_PATH. */
	@Override
	public void run() {
		Looper.prepare();
		// Splits the name set in formatUI; for example, "a.png;4002" gives the file name a.png and
		// the view id 4002.
		String[] strArr = Thread.currentThread().getName().split(";");
		Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromStream(MainActivity.UPLOADS + "/" + strArr[0], MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
		Message msg = new Message();
		msg.obj = bmp;
		msg.what = Integer.parseInt(strArr[1]);
		// The message is sent even when the download failed; handleMessage ignores a null bitmap.
		threadHandler.sendMessage(msg);
		if (bmp == null) {
			return;
		}
		// The file is saved under the same name the local branch decodes from STORAGE_PATH; PNG is
		// lossless, so the quality value 90 has no effect.
		try (FileOutputStream out = new FileOutputStream(new File(MainActivity.STORAGE_PATH, strArr[0]))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setRunFlag(Boolean value) {
	}
}
