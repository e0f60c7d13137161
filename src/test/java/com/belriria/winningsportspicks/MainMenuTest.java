package com.belriria.winningsportspicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Before
	public void host() throws Exception {
		Host.start();
	}

	@Test
	public void firstStartOpensTheTerms() throws Exception {
		ActivityController<MainMenu> c = Robolectric.buildActivity(MainMenu.class).setup();
		Host.settle(3000);
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(TermsOfUse.class.getName(), next.getComponent().getClassName());
	}
}
