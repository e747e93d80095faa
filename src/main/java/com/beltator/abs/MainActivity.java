/*
 * Hosts every screen of the app. onCreate wires the header, sub-header tabs and footer, then
 * sync() puts the splash in the body R.id.ll_body and disables back. The sub-header tabs go
 * through showSection, which empties the back stack and replaces the body. Footer tabs 2 to 4 go
 * through openFromFooter, which empties the back stack and adds the screen on top with its own
 * entry. Database rows reached through app.conn are matched by column maps to find the branch, the
 * Terms stream, analytics counts and the cart badge. Static fields hold the shared constants plus
 * the screen width and storage path set on creation.
 */
package com.beltator.abs;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's one activity: header, sub-header tabs, the body R.id.ll_body the screens are added
 * to, and the footer. Holds the constants every screen, thread and the service share.
 */
public class MainActivity extends FontsActivity implements IActivityLifecycle {

	// Columns of DbConnection's table
	public static final String DB_COL_ID = "id", DB_COL_TYPE = "type", DB_COL_SRV_ID = "srv_id",
			DB_COL_NAME = "name", DB_COL_TITLE = "title", DB_COL_SUB = "sub", DB_COL_CONTENT = "content",
			DB_COL_TIMESTAMP = "timestamp", DB_COL_STOCK = "stock", DB_COL_SIZE = "size",
			DB_COL_WEIGHT = "weight", DB_COL_SKU = "sku", DB_COL_PRICE = "price",
			DB_COL_FOREIGN_KEY = "foreign_key", DB_COL_EXTRA_1 = "extra_1", DB_COL_EXTRA_2 = "extra_2",
			DB_COL_EXTRA_3 = "extra_3", DB_COL_EXTRA_4 = "extra_4", DB_COL_EXTRA_5 = "extra_5",
			DB_COL_EXTRA_6 = "extra_6", DB_COL_EXTRA_7 = "extra_7", DB_COL_EXTRA_8 = "extra_8",
			DB_COL_EXTRA_9 = "extra_9", DB_COL_EXTRA_10 = "extra_10", DB_COL_BOOKING = "booking",
			DB_COL_DISCOUNT = "discount", DB_COL_PATH_ORIG = "path_orig", DB_COL_PATH_PROC = "path_proc",
			DB_COL_PATH_TH = "path_th", DB_COL_CAPTION = "caption", DB_COL_URL = "url",
			DB_COL_LOCATION = "location", DB_COL_EMAIL = "email", DB_COL_PHONE = "phone",
			DB_COL_BRANCHINBOXSTREAM_ID = "branchinboxstream_id", DB_COL_BRANCHINBOXITEM_ID = "branchinboxitem_id",
			DB_COL_BRANCHSTREAM_ID = "branchstream_id", DB_COL_BRANCHITEM_ID = "branchitem_id",
			DB_COL_MEMBERINBOXSTREAM_ID = "memberinboxstream_id", DB_COL_MEMBERINBOXITEM_ID = "memberinboxitem_id",
			DB_COL_CART_ITEM_SRV_ID = "cart_item_srv_id", DB_COL_CART_ITEM_STREAM_SRV_ID = "cart_item_stream_srv_id",
			DB_COL_CART_ITEM_QUANTITY = "cart_item_quantity", DB_COL_CART_CART_ISOPEN = "cart_cart_isopen";

	// Values of DB_COL_TYPE. Stream rows carry the server's stream type, so the DB_STREAM_TYPE_*
	// of streams and DB_RECORD_TYPE_STREAM are the type strings the server sends.
	public static final String DB_STREAM_TYPE_MESSAGE = "messagestream", DB_STREAM_TYPE_BRANCH = "branchstream",
			DB_STREAM_TYPE_BRANCHINBOX = "branchinboxstream", DB_STREAM_TYPE_MEMBERINBOX = "memberinboxstream",
			DB_RECORD_TYPE_STREAM = "stream", DB_STREAM_TYPE_BRANCHINBOXMESSAGE = "branchinboxmessage",
			DB_STREAM_TYPE_MEMBERINBOXMESSAGE = "memberinboxmessage", DB_STREAM_TYPE_MYMEMBERSHIP = "mymembership";
	/**
	 * Values of DB_COL_TYPE for the remaining rows; every query below matches a row's type against
	 * one of these strings exactly.
	 */
	public static final String DB_RECORD_TYPE_ITEM = "item", DB_RECORD_TYPE_PICTURE = "picture",
			DB_RECORD_TYPE_URL = "url", DB_RECORD_TYPE_ATTACHMENT = "attachment",
			DB_RECORD_TYPE_LOCATION = "location", DB_RECORD_TYPE_CONTACT = "contact",
			DB_RECORD_TYPE_BRANCHSTREAM = "mybranchstream", DB_RECORD_TYPE_BRANCHITEM = "mybranchitem",
			DB_RECORD_TYPE_CART = "cart", DB_RECORD_TYPE_CART_ITEM = "cart_item",
			DB_RECORD_TYPE_STREAM_VIEWS = "stream_views", DB_RECORD_TYPE_ITEM_VIEWS = "item_views",
			DB_RECORD_TYPE_ITEM_SHARES = "item_shares", DB_RECORD_TYPE_ALLOW_NOTIFICATIONS = "allow_notifications",
			DB_RECORD_TYPE_MESSAGESTREAM_NOTIFICATION_ALERT = "messagestream_notification_alert",
			DB_RECORD_TYPE_NOTIFICATIONSTREAM_NOTIFICATION_ALERT = "notificationstream_notification_alert",
			DB_RECORD_TYPE_BRANCHINBOXMESSAGE_NOTIFICATION_ALERT = "branchinboxmessage_notification_alert",
			DB_RECORD_TYPE_MEMBERINBOXMESSAGE_NOTIFICATION_ALERT = "memberinboxmessage_notification_alert",
			DB_RECORD_TYPE_MESSAGESTREAM_PUSH_ALERT = "messagestream_push_alert",
			DB_RECORD_TYPE_NOTIFICATIONSTREAM_PUSH_ALERT = "notificationstream_push_alert",
			DB_RECORD_TYPE_BRANCHINBOXMESSAGE_PUSH_ALERT = "branchinboxmessage_push_alert",
			DB_RECORD_TYPE_MEMBERINBOXMESSAGE_PUSH_ALERT = "memberinboxmessage_push_alert";
	/**
	 * The DB_COL_CART_CART_ISOPEN value that marks a cart as open; showCartNotification only
	 * counts items of carts holding exactly this string.
	 */
	public static final String DB_RECORD_VALUE_CART_OPEN = "1";

	// The server's address is a setting: -Dabs.server=http://host:port, this machine by default.
	public static final String SERVER = System.getProperty("abs.server", "http://localhost:8080");
	/**
	 * These addresses are built from SERVER once, when the class is initialized, so abs.server
	 * must be set before MainActivity is first loaded; changing the property afterwards leaves
	 * them as they were.
	 */
	public static final String API_VERIFY_LOGIN = SERVER + "/api/verifylogin",
			API_SIGN_IN = SERVER + "/api/signin",
			API_MAPPED_BRANCH = SERVER + "/api/mappedbranch",
			API_NOTIFICATIONS = SERVER + "/api/notifications",
			API_STREAMS = SERVER + "/api/streams",
			API_INDI_MESSAGESTREAMS = SERVER + "/api/indimessagestreams",
			API_INDI_MEMBERINBOXSTREAMS = SERVER + "/api/indimemberinboxstreams",
			API_GET_STREAM_LIKES = SERVER + "/api/getstreamlikes",
			API_ADD_STREAM_LIKE = SERVER + "/api/addstreamlike",
			API_SYNC_ANALYTICS = SERVER + "/api/syncanalytics",
			UPLOADS = SERVER + "/uploads";
	public static final String PID = "1";
	/**
	 * Absolute path of the uploads folder inside the app's files directory, set by
	 * storeClassVariables; null until the first onCreate.
	 */
	public static String STORAGE_PATH;

	// Screen names: fragment tags, back-stack names and lastCreatedActivity values
	public static final String ACTIVITY_ABS_WORLD_LIST = "AbsWorldList", ACTIVITY_DESIGNS = "Designs",
			ACTIVITY_ITEM_DETAILS = "ItemDetails", ACTIVITY_ITEM_LIST = "ItemList",
			ACTIVITY_LOGIN_ACCOUNT = "LoginAccount", ACTIVITY_MYCLUB = "MyClub", ACTIVITY_MYPROFILE = "MyProfile",
			ACTIVITY_MY_CLUB_LIST = "MyClubList", ACTIVITY_MY_PROFILE_LIST = "MyProfileList",
			ACTIVITY_RATES = "Rates", ACTIVITY_STREAMS = "Streams", ACTIVITY_TERMS = "Terms",
			ACTIVITY_CONTACT_LIST = "ContactList";

	public static final String ANALYTICS_ABS_WORLD = "ABS World", ANALYTICS_CONTACT = "Contact",
			ANALYTICS_MY_CLUB = "My Club", ANALYTICS_MY_PROFILE = "My Profile",
			ANALYTICS_TYPE_STREAMVIEWS = "streamviews", ANALYTICS_TYPE_ITEMVIEWS = "itemviews",
			ANALYTICS_TYPE_ITEMSHARES = "itemshares";

	/**
	 * Thread names, plus TH_STATE_TERM, the string form of Thread.State.TERMINATED, for comparing
	 * against a thread state's name.
	 */
	public static final String TH_NAME_GET_LIKES = "th_get_likes", TH_NAME_ADD_LIKE = "th_add_like",
			TH_NAME_LOAD_MORE = "th_load_more", TH_NAME_LOAD_MORE_CHECKER = "th_load_more_checker",
			TH_STATE_TERM = Thread.State.TERMINATED.name();
	public static final long TH_CHECKER_DURATION = 200, SPLASH_DURATION = 1000, NOTIF_SLEEP_TIME = 30000;

	public static final String LOAD_MORE_CAPTION = "LOAD MORE", LOAD_MORE_CAPTION_LOADING = "LOADING...",
			LOAD_MORE_CAPTION_END = "NO MORE ITEMS", MSG_OK = "OK",
			MSG_CART_ITEM_LIMIT = "No more of this item can be added to the cart.";
	/**
	 * Keys under which sharedPreferences keeps the sign-in email, token and name, read by
	 * getEmail, getToken and getName, and the music switch written by the music button.
	 */
	public static final String EMAIL_KEY = "email", TOKEN_KEY = "token", NAME_KEY = "name", MUSIC_KEY = "music";

	public static final String STREAM_NAME_PUBLIC_NEWS = "News", STREAM_NAME_PUBLIC_5_MINUTE_WORKOUT = "5 Minute",
			STREAM_NAME_PUBLIC_RECIPES = "Recipes", STREAM_NAME_PUBLIC_TIPS = "Tips",
			STREAM_NAME_PUBLIC_PROMOS = "Promos", STREAM_NAME_PUBLIC_INSPIRATION = "Inspiration",
			STREAM_NAME_PUBLIC_PROGRAM = "Program", STREAM_NAME_PUBLIC_TRAINING = "Training",
			STREAM_NAME_PUBLIC_ALERTS = "Alerts", STREAM_NAME_PUBLIC_CARDIO = "Cardio",
			STREAM_NAME_PUBLIC_DIET = "Diet", STREAM_NAME_PUBLIC_FUNCTIONAL = "Functional",
			STREAM_NAME_PUBLIC_GROUP = "Group", STREAM_NAME_PUBLIC_KIDS = "Kids",
			STREAM_NAME_PUBLIC_MEMBERSHIP = "Membership", STREAM_NAME_PUBLIC_NOTICE = "Notice",
			STREAM_NAME_PUBLIC_PERSONAL = "Personal", STREAM_NAME_PUBLIC_WEIGHT = "Weight",
			STREAM_NAME_PUBLIC_WORKOUT = "Workout";
	public static final String METAL_GOLD = "Gold", METAL_SILVER = "Silver", METAL_PLATINUM = "Platinum",
			SYMBOL_RUPEE = "\u20b9";

	// Glyphs that the typeface in tf draws
	public static final char FONT_CHAR_URL = '\u2197', FONT_CHAR_CONTACT = '\u260e',
			FONT_CHAR_LOCATION = '\u2691', FONT_CHAR_ATTACHMENT = '\u2750', FONT_CHAR_LIKED = '\u2665';

	/**
	 * Display width in pixels, stored again on each onCreate by storeClassVariables; it is static,
	 * so every reader sees the last value stored.
	 */
	public static int SCREEN_WIDTH;
	public static int SPACING = 20;
	public static final int TEXT_SIZE_TITLE = 20, TEXT_SIZE_TILE = 14, IMG_TH_MAX_SIZE = 200;
	public static final int ITEMS_BLOCK_SIZE = 5, MAX_CART_QUANTITY = 5, NUM_INIT_SCREENS = 5,
			LOADING_PIC_COUNT = 8;

	/**
	 * Set by storeContext, which also points the shared application's context field back at this
	 * activity, so code holding only the application can reach it.
	 */
	public ZonConApplication app;
	public MainActivity context;
	public FragmentManager fragMgr;
	public SharedPreferences sharedPreferences;
	public Typeface tf, tfNormal;
	public TextView ivHeadTitle;
	public String lastCreatedActivity;
	public boolean IS_CLICKED = false;
	/**
	 * Name and server id of the first mybranchstream and mybranchitem rows, filled by
	 * populateBranch; each is null when no such row exists.
	 */
	public String myBS, myBSId, myBI, myBIId;

	View llHeader, llSubHeader, llFooter;
	TextView tvCart, tvMusic;
	/**
	 * Sub-header tabs are in the order shop, club, profile, and footer tabs in the order main,
	 * contacts, terms, rates, account; highlightSubHeader and highlightFooter count them from 1 in
	 * this order.
	 */
	TextView[] tvTabs, tvFooterTabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The order matters. storeContext sets app, which the listeners, formatUI and
		// showCartNotification use. initUIHandles must find the views before listeners are
		// attached and before formatUI and showCartNotification write to them.
		storeContext();
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();
		showCartNotification();

		app.prepareMusicPlayer();
		// sync() only commits the splash transaction; the framework runs it on the main looper
		// after onCreate returns.
		sync();
	}

	/** Shows the splash, which runs the sync and then hands over to a section. */
	void sync() {
		// Back is ignored while ENABLE_BACK is false (see onBackPressed), so the person cannot
		// leave the splash during the sync.
		app.ENABLE_BACK = false;
		// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so no earlier
		// screen can be returned to after the sync.
		fragMgr.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// replace removes whatever is in the body, including a section added without a back-stack
		// entry, and leaves the splash there alone.
		fragMgr.beginTransaction().replace(R.id.ll_body, new FragmentSplash()).commit();
	}

	@Override
	public void storeContext() {
		context = this;
		app = (ZonConApplication) getApplication();
		app.context = this;
	}

	@Override
	public void storeClassVariables() {
		fragMgr = getFragmentManager();
		sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		tfNormal = Typeface.createFromAsset(getAssets(), "NotoSans-Regular.ttf");
		tf = tfInfo;
		SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
		File storage = new File(getFilesDir(), "uploads");
		// mkdirs creates uploads and any missing parent and does nothing if the folder already
		// exists; its result is not checked.
		storage.mkdirs();
		STORAGE_PATH = storage.getAbsolutePath();
	}

	@Override
	public void initUIHandles() {
		llHeader = findViewById(R.id.ll_header);
		llSubHeader = findViewById(R.id.ll_subheader);
		llFooter = findViewById(R.id.ll_footer);
		ivHeadTitle = (TextView) findViewById(R.id.tv_head_title);
		tvCart = (TextView) findViewById(R.id.tv_cart);
		tvMusic = (TextView) findViewById(R.id.tv_music);
		tvTabs = new TextView[] { (TextView) findViewById(R.id.tv_tab_shop),
				(TextView) findViewById(R.id.tv_tab_club), (TextView) findViewById(R.id.tv_tab_profile) };
		tvFooterTabs = new TextView[] { (TextView) findViewById(R.id.tv_foot_main),
				(TextView) findViewById(R.id.tv_foot_contacts), (TextView) findViewById(R.id.tv_foot_terms),
				(TextView) findViewById(R.id.tv_foot_rates), (TextView) findViewById(R.id.tv_foot_account) };
	}

	@Override
	public void initUIListeners() {
		tvTabs[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadShop();
			}
		});
		tvTabs[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMyClub();
			}
		});
		tvTabs[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMyProfile();
			}
		});
		tvFooterTabs[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadShop();
			}
		});
		tvFooterTabs[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// populateBranch runs first, so myBSId reflects the branch rows stored now and not
				// at some earlier call.
				populateBranch();
				FragmentContactList frag = new FragmentContactList();
				// With no branch row the contact list gets stream id 0, which avoids parseInt on
				// null throwing NumberFormatException.
				frag.idStream = myBSId == null ? 0 : Integer.parseInt(myBSId);
				openFromFooter(frag, ACTIVITY_CONTACT_LIST, 2);
			}
		});
		tvFooterTabs[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTermsList frag = new FragmentTermsList();
				// Opens the first message stream whose name contains "terms" in any letter case;
				// if none matches, the list opens with idStream 0.
				frag.idStream = firstStreamId(DB_STREAM_TYPE_MESSAGE, ACTIVITY_TERMS);
				openFromFooter(frag, ACTIVITY_TERMS, 3);
			}
		});
		tvFooterTabs[3].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFromFooter(new FragmentRates(), ACTIVITY_RATES, 4);
			}
		});
		tvFooterTabs[4].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// loadAccount empties the back stack at once and lights tab 5. The login screen is
				// then added over the body with its own back-stack entry, so back removes it
				// again.
				loadAccount();
				fragMgr.beginTransaction().add(R.id.ll_body, new FragmentLogin(), ACTIVITY_LOGIN_ACCOUNT)
						.addToBackStack(ACTIVITY_LOGIN_ACCOUNT).commit();
			}
		});
		tvMusic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new setting is the opposite of the current one. commit writes it
				// synchronously before the player is started or stopped, and formatUI then
				// relabels the button from app.getMusicEnabled().
				boolean on = !app.getMusicEnabled();
				sharedPreferences.edit().putBoolean(MUSIC_KEY, on).commit();
				if (on) {
					app.prepareMusicPlayer();
				} else {
					app.stopMusicPlayer();
				}
				formatUI();
			}
		});
	}

	@Override
	public void formatUI() {
		// The header title uses tfNormal, the Noto Sans face loaded from assets in
		// storeClassVariables.
		ivHeadTitle.setTypeface(tfNormal);
		ivHeadTitle.setText("\u092e\u0930\u093e\u0920\u0940 \u092c\u093e\u0932\u0917\u0940\u0924\u0947");
		tvMusic.setText(app.getMusicEnabled() ? "MUSIC ON" : "MUSIC OFF");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from a link, map, dial, mail or share: the next pause may close the app again.
		app.URL_CLICKED = app.ATTACHMENT_CLICKED = app.MAP_CLICKED = app.CONTACT_CLICKED = app.SHARE_CLICKED = false;
	}

	@Override
	protected void onDestroy() {
		// The player is stopped before the activity is torn down, so music does not outlive the
		// activity.
		app.stopMusicPlayer();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// While ENABLE_BACK is false, as sync() leaves it, back is ignored. Otherwise the
		// framework pops the back stack or, when the stack is empty, finishes the activity.
		if (app.ENABLE_BACK) {
			super.onBackPressed();
		}
	}

	/** Clears the back stack and shows a section's screen in the body. */
	void showSection(Fragment frag) {
		// No back-stack entry is added, so the section sits at the bottom of the body; with the
		// stack emptied, back from a section finishes the activity.
		fragMgr.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragMgr.beginTransaction().replace(R.id.ll_body, frag).commit();
	}

	public void loadShop() {
		showSection(new FragmentAbsWorld());
	}

	public void loadMyClub() {
		// Refreshes myBS and the other branch fields before the My Club screen is created.
		populateBranch();
		showSection(new FragmentMyClub());
	}

	public void loadMyProfile() {
		showSection(new FragmentMyProfile());
	}

	public void loadAccount() {
		fragMgr.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// executePendingTransactions runs the pop now instead of later on the main looper, so the
		// stack is already empty when the caller adds the next screen.
		fragMgr.executePendingTransactions();
		highlightFooter(5);
	}

	void openFromFooter(Fragment frag, String tag, int index) {
		fragMgr.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// add keeps the section screen underneath instead of replacing it. The back-stack entry
		// named tag lets back remove this screen and show that section again.
		fragMgr.beginTransaction().add(R.id.ll_body, frag, tag).addToBackStack(tag).commit();
		// Finishes the pop and the add immediately, before the footer tab is lit.
		fragMgr.executePendingTransactions();
		highlightFooter(index);
	}

	/**
	 * Returns every row whose DB_COL_TYPE equals type. retrieveRecords matches all pairs of the
	 * map and returns rows in insertion order, as DbConnectionTest checks.
	 */
	ArrayList<HashMap<String, String>> records(String type) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(DB_COL_TYPE, type);
		return app.conn.retrieveRecords(map);
	}

	/** Server id of the first stream of this type whose name contains namePart, or 0. */
	int firstStreamId(String type, String namePart) {
		for (HashMap<String, String> stream : records(type)) {
			// Both sides are lowercased, so for namePart "Terms" a stream named "Club TERMS"
			// matches. The first match in insertion order wins, and its srv_id is parsed to an
			// int.
			if (stream.get(DB_COL_NAME).toLowerCase().contains(namePart.toLowerCase())) {
				return Integer.parseInt(stream.get(DB_COL_SRV_ID));
			}
		}
		return 0;
	}

	public void populateBranch() {
		ArrayList<HashMap<String, String>> bs = records(DB_RECORD_TYPE_BRANCHSTREAM);
		ArrayList<HashMap<String, String>> bi = records(DB_RECORD_TYPE_BRANCHITEM);
		// Only the first row of each type is used; with no rows both the name and the id are null.
		myBS = bs.size() > 0 ? bs.get(0).get(DB_COL_NAME) : null;
		myBSId = bs.size() > 0 ? bs.get(0).get(DB_COL_SRV_ID) : null;
		myBI = bi.size() > 0 ? bi.get(0).get(DB_COL_NAME) : null;
		myBIId = bi.size() > 0 ? bi.get(0).get(DB_COL_SRV_ID) : null;
	}

	public String getEmail() {
		// Each of these getters returns the empty string when nothing was stored under its key.
		return sharedPreferences.getString(EMAIL_KEY, "");
	}

	public String getToken() {
		return sharedPreferences.getString(TOKEN_KEY, "");
	}

	public String getName() {
		return sharedPreferences.getString(NAME_KEY, "");
	}

	public void showHeaderFooter() {
		llHeader.setVisibility(View.VISIBLE);
		llSubHeader.setVisibility(View.VISIBLE);
		llFooter.setVisibility(View.VISIBLE);
	}

	public void hideHeaderFooter() {
		llHeader.setVisibility(View.GONE);
		llSubHeader.setVisibility(View.GONE);
		llFooter.setVisibility(View.GONE);
	}

	/** Tab 1 is the shop, 2 My Club, 3 My Profile; hasAlerts marks that tab as having unread alerts. */
	public void highlightSubHeader(int index, boolean hasAlerts) {
		for (int i = 0; i < tvTabs.length; i++) {
			// index counts from 1: for index 2, only tvTabs[1] turns green and the others turn
			// dark gray.
			tvTabs[i].setBackgroundColor(getResources().getColor(i == index - 1 ? R.color.color_green : R.color.dark_gray));
		}
		// index must be 1 to 3, since tvTabs[index - 1] is read directly. Only the chosen tab's
		// text color changes, so the other tabs keep whatever color they last had.
		tvTabs[index - 1].setTextColor(getResources().getColor(hasAlerts ? R.color.light_green : R.color.white));
	}

	/** Footer tab 1 is Main, then Contacts, Terms, Rates and Account. */
	public void highlightFooter(int index) {
		// index is only compared, never used to index the array, so a value outside 1 to 5 leaves
		// every tab dark gray; highlightFooter(5) lights Account.
		for (int i = 0; i < tvFooterTabs.length; i++) {
			tvFooterTabs[i].setBackgroundColor(getResources().getColor(i == index - 1 ? R.color.color_green : R.color.dark_gray));
		}
	}

	public boolean checkIfExistsInExternalStorage(String fileName) {
		// Reports whether a file named fileName exists in STORAGE_PATH, the uploads folder set in
		// storeClassVariables.
		return new File(STORAGE_PATH + "/" + fileName).exists();
	}

	/** Adds one to the count in the row that key matches, the row ThreadUploadAnalytics sends. */
	void addAnalyticsCount(HashMap<String, String> key) {
		ArrayList<HashMap<String, String>> rows = app.conn.retrieveRecords(key);
		HashMap<String, String> count = new HashMap<String, String>();
		if (rows.size() > 0) {
			// The first matching row's count is parsed and increased by one (for example "3"
			// becomes "4"), and updateRecord writes it to the rows that key matches.
			count.put(DB_COL_SIZE, String.valueOf(Integer.parseInt(rows.get(0).get(DB_COL_SIZE)) + 1));
			app.conn.updateRecord(count, key);
		} else {
			// With no matching row, key itself gains a DB_COL_SIZE of "1" and is inserted as the
			// new row, so the caller's map is changed.
			key.put(DB_COL_SIZE, "1");
			app.conn.insertRecord(key);
		}
	}

	public void updateAnalyticsStreamViews(String idStream) {
		HashMap<String, String> key = new HashMap<String, String>();
		key.put(DB_COL_TYPE, DB_RECORD_TYPE_STREAM_VIEWS);
		// Stream views are counted per record type and server stream id.
		key.put(DB_COL_SRV_ID, idStream);
		addAnalyticsCount(key);
	}

	/** type is DB_RECORD_TYPE_ITEM_VIEWS or DB_RECORD_TYPE_ITEM_SHARES. */
	public void updateAnalyticsItem(String type, String idStream, String idItem) {
		HashMap<String, String> key = new HashMap<String, String>();
		key.put(DB_COL_TYPE, type);
		// Item counts store the stream and item ids in the cart item id columns, one row per type,
		// stream and item.
		key.put(DB_COL_CART_ITEM_STREAM_SRV_ID, idStream);
		key.put(DB_COL_CART_ITEM_SRV_ID, idItem);
		addAnalyticsCount(key);
	}

	/**
	 * Nothing in the app applies a coupon to the cart (CouponRecord is never filled), so there is
	 * no applied coupon to take off before a cart change.
	 */
	public void removeAppliedCouponToCart() {
	}

	/** Shows in the header how many items the open cart holds. */
	public void showCartNotification() {
		// Sums DB_COL_CART_ITEM_QUANTITY over the cart_item rows whose foreign key is the id of an
		// open cart, across all open carts. Items with quantities 2 and 3 show CART (5); with no
		// open cart it shows CART (0).
		HashMap<String, String> cart = new HashMap<String, String>();
		cart.put(DB_COL_TYPE, DB_RECORD_TYPE_CART);
		cart.put(DB_COL_CART_CART_ISOPEN, DB_RECORD_VALUE_CART_OPEN);
		int count = 0;
		for (HashMap<String, String> openCart : app.conn.retrieveRecords(cart)) {
			HashMap<String, String> items = new HashMap<String, String>();
			items.put(DB_COL_TYPE, DB_RECORD_TYPE_CART_ITEM);
			items.put(DB_COL_FOREIGN_KEY, openCart.get(DB_COL_ID));
			for (HashMap<String, String> item : app.conn.retrieveRecords(items)) {
				count += Integer.parseInt(item.get(DB_COL_CART_ITEM_QUANTITY));
			}
		}
		tvCart.setText("CART (" + count + ")");
	}
}
