package com.android.obar;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends ObarTestCase {

	@Test
	public void loggedOutMainShowsLoginBar() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		idle(500);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_foruser).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_tab_group).getVisibility());
	}
}
