/*
 * Robolectric test of the Testing activity. After create, start and resume it shows a button
 * labelled Test and has a sound pool; pausing it makes the activity finish itself.
 */
package com.briratra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.briratra.thor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TestingTest {
	@Test
	public void screenShowsButtonWithSoundsAndClosesWhenPaused() {
		ActivityController<Testing> controller = Robolectric.buildActivity(Testing.class).setup();
		Testing testing = controller.get();
		assertEquals("Test", ((Button)testing.findViewById(R.id.button1)).getText().toString());
		assertNotNull(testing.mSoundManager.mSoundPool);
		controller.pause();
		assertTrue(testing.isFinishing());
	}
}
