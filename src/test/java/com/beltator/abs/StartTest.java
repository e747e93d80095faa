package com.beltator.abs;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
	@Test
	public void startShowsTheMessageStreamTilesFromTheSync() throws Exception {
		MainActivity activity = AppHost.launch();
		String screen = AppHost.screen(activity);
		assertTrue(screen, screen.contains("NEWS") && screen.contains("HEALTHY RECIPES") && screen.contains("PROMOS"));
		assertFalse("the terms stream has no tile", screen.toUpperCase().contains("TERMS AND"));
	}

	@Test
	public void tileOpensAgainAfterBack() throws Exception {
		MainActivity activity = AppHost.launch();
		tap(activity, "PROMOS");
		assertTrue(AppHost.top(activity) instanceof FragmentAbsWorldList);
		// Back, as the platform does it (Robolectric's Activity shadow only finishes)
		activity.fragMgr.popBackStackImmediate();
		tap(activity, "PROMOS");
		assertTrue(AppHost.top(activity) instanceof FragmentAbsWorldList);
	}
}
