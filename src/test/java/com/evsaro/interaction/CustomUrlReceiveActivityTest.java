/*
 * Checks, under Robolectric, how CustomUrlReceiveActivity handles intents. A view link has its
 * query stored under target_url in the custom_url preferences, and the game activity is started;
 * any other intent only finishes the activity. The tests read the same preferences file the
 * activity writes, so each assertion checks what the activity left behind rather than its return
 * values.
 */
package com.evsaro.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.telrerio.taptube.taptubeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomUrlReceiveActivityTest {
	private final SharedPreferences prefs =
			RuntimeEnvironment.getApplication().getSharedPreferences("custom_url", Context.MODE_PRIVATE);

	private Activity open(Intent intent) {
		return Robolectric.buildActivity(CustomUrlReceiveActivity.class, intent).create().get();
	}

	@Test
	public void linkStoresItsQueryAndStartsTheGame() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("taptube://open?song=12&level=3"));
		// Resolving through the package manager checks that the manifest routes this link to the
		// receiver, and not only that the receiver handles it when it is opened directly.
		ResolveInfo link = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		assertEquals(CustomUrlReceiveActivity.class.getName(), link.activityInfo.name);

		Activity activity = open(view);

		assertEquals("song=12&level=3", prefs.getString("target_url", null));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(taptubeActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// The stored value is the whole query after the first '?', so a nested URL with its own
		// '?' and '=' is kept intact rather than cut or decoded.
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("taptube://open?song=12&back=https://x.y/z?a=1")));
		assertEquals("song=12&back=https://x.y/z?a=1", prefs.getString("target_url", null));
	}

	@Test
	public void otherIntentsOnlyFinishAndLinkWithoutQueryStoresMarker() {
		Activity main = open(new Intent(Intent.ACTION_MAIN));
		assertFalse(prefs.contains("target_url"));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(main.isFinishing());

		// A link with no query still stores a fixed marker, while a non-view intent leaves the key
		// absent altogether.
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("taptube://open")));
		assertEquals("EVSARO=empty", prefs.getString("target_url", null));
	}
}
