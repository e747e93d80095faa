/*
 * Tests sign-in, the member's club and profile sections, and the detail screens opened from the
 * news, terms, club and profile lists. signedInAt signs a member in and leaves the app on the
 * section whose screen shows a given tile, so each tile test starts from the same place. The
 * checks read the visible text, the local store through count(), the intents the app starts and
 * the alerts it raises, and two tests close the store to see what a rebuild shows without it.
 */
package com.beltator.abs;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens the first commit's screens open: sign-in, the club's messages and the details. */
public class ScreensTest extends AppTest {

	static String alertMessage() {
		// The text form of the latest alert's message, for the contains checks below.
		return String.valueOf(shadowOf(latestAlert()).getMessage());
	}

	/** Anita signed in, on the section (My Profile or My Club) whose screen shows tile. */
	static MainActivity signedInAt(String tile) throws Exception {
		MainActivity activity = AppHost.launch();
		signIn(activity, "anita@example.com", "anita123");
		// Only the CLUB DETAILS tile sits under MY CLUB; every other tile asked for is reached
		// through MY PROFILE.
		tap(activity, tile.equals("CLUB DETAILS") ? "MY CLUB" : "MY PROFILE");
		waitForText(activity, tile);
		return activity;
	}

	@Test
	public void signInRefusesEmptyFieldsAndWrongPasswordThenSyncsTheMember() throws Exception {
		MainActivity activity = AppHost.launch();
		tap(activity, "Account");
		tap(activity, "SIGN IN");
		// With both fields empty the app refuses before contacting the server.
		assertTrue(alertMessage().contains("enter your email"));

		FragmentLogin login = (FragmentLogin) AppHost.top(activity);
		login.etEmail.setText("anita@example.com");
		login.etPassword.setText("wrong");
		// Clearing the last alert makes the wait below end only on the refusal, not on the earlier
		// empty-field alert.
		ShadowAlertDialog.reset();
		tap(activity, "SIGN IN");
		AppHost.idleUntil("the refusal", () -> latestAlert() != null);
		assertTrue(alertMessage().contains("Sign-in failed"));
		// A refused sign-in stores no email, so the app stays signed out.
		assertEquals("", activity.getEmail());

		signIn(activity, "anita@example.com", "anita123");
		tap(activity, "MY PROFILE");
		find(activity, "Hi Anita!");
		find(activity, "DIET");
		// No line logged under the Tracker tag may carry the member's email.
		for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Tracker")) {
			assertFalse(hit.msg, hit.msg.contains("anita@example.com"));
		}
	}

	@Test
	public void memberSeesHisOwnClubItsMessagesAndContactsAndTheirAlertsClear() throws Exception {
		MainActivity activity = AppHost.launch();
		signIn(activity, "rahul@example.com", "rahul123");
		String[] pair = { MainActivity.DB_COL_BRANCHINBOXSTREAM_ID, "31", MainActivity.DB_COL_BRANCHINBOXITEM_ID, "3101" };
		// The member's sign-in sync brought a notification alert for inbox stream 31, item 3101.
		assertTrue(count(activity, MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_BRANCHINBOXMESSAGE_NOTIFICATION_ALERT, pair[0], pair[1], pair[2], pair[3]) > 0);
		tap(activity, "MY CLUB");
		find(activity, "Andheri, Mumbai");
		find(activity, "TIMETABLE");
		assertEquals(1, shown(activity, "CLUB DETAILS"));
		tap(activity, "NOTICE BOARD");

		assertTrue(AppHost.top(activity) instanceof FragmentMyClubList);
		find(activity, "Notice Board");
		find(activity, "Andheri anniversary");
		find(activity, "Cake at 6 pm");
		// The notice board lists only this member's club messages, so another club's message is
		// absent.
		assertNull(find(activity.getWindow().getDecorView(), "Pool closed"));
		// Opening the notice board deletes the alert records for the message it shows.
		assertEquals(0, count(activity, MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_BRANCHINBOXMESSAGE_NOTIFICATION_ALERT, pair[0], pair[1], pair[2], pair[3]));
		// The notice board hides the app header.
		assertFalse(activity.llHeader.isShown());

		activity.fragMgr.popBackStackImmediate();
		tap(activity, "Contacts");
		find(activity, "Andheri");
		// Signed in, Contacts shows only the member's own branch, not the branches a guest sees.
		assertNull(find(activity.getWindow().getDecorView(), "Kothrud"));
	}

	@Test
	public void shopItemDetailsShowTheItemAndOpenItsLink() throws Exception {
		MainActivity activity = AppHost.launch();
		tap(activity, "NEWS");
		tap(activity, "New studio opens");
		assertTrue(AppHost.top(activity) instanceof FragmentAbsWorldDetails);
		find(activity, "The new studio opens on Monday");
		find(activity, "\u20b9 499");
		find(activity, "Kothrud studio");
		tap(activity, "Studio tour");
		// Tapping the link records the URL tap and starts a view intent for the item's URL.
		assertTrue(activity.app.URL_CLICKED);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://example.com/tour", opened.getDataString());
	}

	@Test
	public void termsItemDetailsShowTheTerm() throws Exception {
		MainActivity activity = AppHost.launch();
		tap(activity, "Terms");
		FragmentTermsList list = (FragmentTermsList) AppHost.top(activity);
		// The item picture, found by IV_ID_PREFIX, is visible on the terms list.
		assertTrue(list.getView().findViewById(list.IV_ID_PREFIX).isShown());
		tap(activity, "Refund policy");
		assertTrue(AppHost.top(activity) instanceof FragmentTermsDetails);
		find(activity, "Fees are refunded only within seven days");
	}

	@Test
	public void clubDetailsTileShowsTheBranchAndDialsItsDesk() throws Exception {
		MainActivity activity = signedInAt("CLUB DETAILS");
		FragmentMyClub club = (FragmentMyClub) AppHost.top(activity);
		tap(activity, "CLUB DETAILS");
		assertTrue(AppHost.top(activity) instanceof FragmentContactDetails);
		find(activity, "Open 5 am to 10 pm");
		tap(activity, "+912000000021");
		assertTrue(activity.app.CONTACT_CLICKED);
		// Tapping the phone number records the tap and starts a dial intent with a tel: URI for
		// that number.
		assertEquals("tel:+912000000021", shadowOf(activity).getNextStartedActivity().getDataString());

		// With the store closed, a rebuild shows the club's line and no tiles
		activity.app.conn.close();
		club.loadFromLocalDB();
		// One child left means the rebuild added no tiles once the store was closed.
		assertEquals(1, club.llContainer.getChildCount());
	}

	@Test
	public void profileMessageOpensItsDetails() throws Exception {
		MainActivity activity = signedInAt("DIET");
		tap(activity, "DIET");
		// The expected date is formatted in the JVM's default time zone, so it matches only if the
		// screen formats the stored time the same way.
		find(activity, new SimpleDateFormat("dd/MM/yyyy hh:mma").format(new Date(1767200000000L)));
		// A picture the server lacks leaves no file, so the next rebuild fetches it again
		FragmentMyProfileList list = (FragmentMyProfileList) AppHost.top(activity);
		// Running the list's download on a named thread and joining it makes the file check wait
		// until the attempt has ended.
		Thread download = new Thread(list, "missing.png;" + list.IV_ID_PREFIX);
		download.start();
		download.join();
		// A failed download must not leave a partial file behind.
		assertFalse(new File(MainActivity.STORAGE_PATH, "missing.png").exists());
		tap(activity, "Week 1 diet");
		assertTrue(AppHost.top(activity) instanceof FragmentMyProfileDetails);
		find(activity, "Eggs, dal and vegetables.");
	}

	@Test
	public void membershipTileShowsTheMembershipWithItsRemarks() throws Exception {
		MainActivity activity = signedInAt("MEMBERSHIP");
		find(activity, "WORKOUT");
		// The membership tile appears only once on the profile screen.
		assertEquals(1, shown(activity, "MEMBERSHIP"));
		FragmentMyProfile profile = (FragmentMyProfile) AppHost.top(activity);
		tap(activity, "MEMBERSHIP");
		assertTrue(AppHost.top(activity) instanceof FragmentMyMembershipDetails);
		find(activity, "at Kothrud, Pune");
		find(activity, "Yearly plan (Paid at the desk)");
		find(activity, "Payment mode = Cheque");
		find(activity, "\u20b9 10620");

		// With the store closed, a rebuild shows the greeting and no tiles
		activity.app.conn.close();
		profile.loadFromLocalDB();
		// Two children mean the greeting and the one line the rebuild keeps, with no tiles.
		assertEquals(2, profile.llContainer.getChildCount());
	}
}
