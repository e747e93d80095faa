/*
 * Tests the footer tabs, the load-more control, view and share analytics, likes, the cart limit
 * and the music toggle, each starting from a fresh AppHost.launch() against the server AppTest
 * starts. Most tests drive the app only through taps and long presses on visible text, then check
 * the screen text, the local store through count(), the server's analytics tallies or the platform
 * shadows. Waits go through AppHost.idleUntil, because syncs, downloads and load-more checks
 * finish on worker threads and reach the UI through the main looper.
 */
package com.beltator.abs;

import android.content.Intent;

import org.junit.Test;

import static com.beltator.abs.MainActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parts the first commit holds that the app now starts: footer screens, analytics, likes, cart, music. */
public class PartsTest extends AppTest {

	@Test
	public void footerTabsOpenContactsTermsAndRates() throws Exception {
		MainActivity activity = AppHost.launch();
		tap(activity, "Contacts");
		assertTrue(AppHost.top(activity) instanceof FragmentContactList);
		find(activity, "Kothrud");
		tap(activity, "Terms");
		assertTrue(AppHost.top(activity) instanceof FragmentTermsList);
		find(activity, "Membership terms");
		// Back, as the platform does it (Robolectric's Activity shadow only finishes)
		activity.fragMgr.popBackStackImmediate();
		// After the pop the footer shows again, so Rates can be tapped from the screen Terms was
		// opened over.
		tap(activity, "Rates");
		assertTrue(AppHost.top(activity) instanceof FragmentRates);
		find(activity, "Gold 24K");
		find(activity, "\u20b9 7150 per g");
	}

	@Test
	public void loadMoreShowsTheNextItemsOnceThoughTappedTwice() throws Exception {
		MainActivity activity = AppHost.launch();
		tap(activity, "Contacts");
		// Before load more, only the first page of contacts is on screen, so a later branch is not
		// yet shown.
		assertNull(find(activity.getWindow().getDecorView(), "Viman Nagar"));
		tap(activity, LOAD_MORE_CAPTION);
		waitForText(activity, "Viman Nagar");
		find(activity, "Hinjewadi");

		activity.fragMgr.popBackStackImmediate();
		tap(activity, "NEWS");
		FragmentAbsWorldList news = (FragmentAbsWorldList) AppHost.top(activity);
		// Two clicks in a row, before the first load can finish, check that one load-more run does
		// not fetch and store the same page twice.
		news.tvLoadMore.performClick();
		news.tvLoadMore.performClick();
		// The load is over only when the checker thread has ended and the caption is back to
		// LOAD_MORE_CAPTION.
		AppHost.idleUntil("the load", () -> !news.threadLoadMoreChecker.isAlive() && news.tvLoadMore.getText().toString().equals(LOAD_MORE_CAPTION));
		// settle() is called here, not just after the test, so late worker deliveries land before
		// the duplicate counts below.
		settle();
		// Exactly one stored item with server id 1006 and one shown title prove that the second
		// click added no copy.
		assertEquals(1, count(activity, DB_COL_TYPE, DB_RECORD_TYPE_ITEM, DB_COL_SRV_ID, "1006"));
		assertEquals(1, shown(activity, "Holiday closure"));
	}

	@Test
	public void viewsAndSharesReachTheServerAtTheNextSyncAndAreCleared() throws Exception {
		MainActivity activity = AppHost.launch();
		tap(activity, "Contacts");
		tap(activity, "Baner");
		tap(activity, "SHARE");
		assertTrue(activity.app.SHARE_CLICKED);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		// The server's tallies are read before the sync because an earlier test in the same run
		// may already have raised them; a missing key counts as 0.
		Integer streamViews = SERVER.analytics.get("streamviews|21|");
		Integer shares = SERVER.analytics.get("itemshares|21|2102");

		activity.sync();
		AppHost.waitForSync(activity);
		// The item-view records are the last thing to go, so once they are 0 the upload has
		// reached the server.
		AppHost.idleUntil("the upload", () -> count(activity, DB_COL_TYPE, DB_RECORD_TYPE_ITEM_VIEWS) == 0);
		assertEquals((streamViews == null ? 0 : streamViews) + 1, (int) SERVER.analytics.get("streamviews|21|"));
		assertEquals(1, (int) SERVER.analytics.get("itemviews|21|2102"));
		assertEquals((shares == null ? 0 : shares) + 1, (int) SERVER.analytics.get("itemshares|21|2102"));
		// Uploaded counts are deleted locally, so a second sync would not send them again.
		assertEquals(0, count(activity, DB_COL_TYPE, DB_RECORD_TYPE_STREAM_VIEWS));
		assertEquals(0, count(activity, DB_COL_TYPE, DB_RECORD_TYPE_ITEM_SHARES));
	}

	@Test
	public void signedInMemberSeesAndAddsALike() throws Exception {
		final MainActivity activity = AppHost.launch();
		signIn(activity, "rahul@example.com", "rahul123");
		tap(activity, "PROMOS");
		final FragmentAbsWorldList list = (FragmentAbsWorldList) AppHost.top(activity);
		// The likes row is shown only once the member's like data has arrived, so the counter is
		// read after that.
		AppHost.idleUntil("the likes", () -> list.llAnalytics.isShown());
		assertEquals("0", list.tvNumLikes.getText().toString());
		tap(activity, "LIKE");
		AppHost.idleUntil("the new count", () -> list.tvNumLikes.getText().toString().equals("1"));
		// A liked item shows the FONT_CHAR_LIKED glyph in place of the like caption.
		assertEquals(Character.toString(FONT_CHAR_LIKED), list.tvLikes.getText().toString());
	}

	@Test
	public void longPressAddsToTheCartUpToTheLimit() throws Exception {
		MainActivity activity = AppHost.launch();
		assertEquals("CART (0)", activity.tvCart.getText().toString());
		tap(activity, "NEWS");
		longPress(activity, "New studio opens");
		assertEquals("CART (1)", activity.tvCart.getText().toString());
		longPress(activity, "New studio opens");
		assertEquals("CART (2)", activity.tvCart.getText().toString());
		// The item's discount and booking price have changed since it went into the cart
		((FragmentAbsWorldList) AppHost.top(activity)).addToCart("1001", "1", "0");
		assertEquals("CART (3)", activity.tvCart.getText().toString());
		longPress(activity, "Yoga week");
		assertEquals("CART (4)", activity.tvCart.getText().toString());
		// From 4 the loop lands the cart at 6, and the press after it is refused: the count stays
		// 6 and the limit alert shows.
		for (int i = 0; i < MAX_CART_QUANTITY - 3; i++) {
			longPress(activity, "New studio opens");
		}
		assertEquals("CART (6)", activity.tvCart.getText().toString());
		longPress(activity, "New studio opens");
		assertEquals("CART (6)", activity.tvCart.getText().toString());
		assertEquals(MSG_CART_ITEM_LIMIT, String.valueOf(shadowOf(latestAlert()).getMessage()));
	}

	@Test
	public void musicToggleStartsAndStopsThePlayer() throws Exception {
		MainActivity activity = AppHost.launch();
		assertNotNull(activity.app.mMusicPlayer);
		// After launch the player exists but is not playing, since music starts disabled.
		assertFalse(shadowOf(activity.app.mMusicPlayer).getState().name().equals("STARTED"));
		tap(activity, "MUSIC OFF");
		assertTrue(activity.app.getMusicEnabled());
		// The player reaches STARTED only after the looper runs, so the check waits rather than
		// asserting at once.
		AppHost.idleUntil("the music", () -> shadowOf(activity.app.mMusicPlayer).getState().name().equals("STARTED"));
		find(activity, "MUSIC ON");
		tap(activity, "MUSIC ON");
		assertFalse(activity.app.getMusicEnabled());
		// Switching music off releases the player as well as stopping it.
		assertNull(activity.app.mMusicPlayer);
	}
}
