/*
 * Starts AndroidLauncher under Robolectric, reaches the Main in its private field main by
 * reflection and has that Main's Bridge check the gallery permission. It then checks that the
 * activity asked Android for WRITE_EXTERNAL_STORAGE under the request code
 * AndroidLauncher.GALLERY.
 */
package com.talvemex.tinyescape.e2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.Manifest;

import com.badlogic.gdx.Gdx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {
	@Test
	public void bridgeAsksForStoragePermissionWhenNotGranted() throws Exception {
		AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
		// setup() takes the activity through create, start and resume, so the launcher must
		// already stand as Gdx.app by then.
		assertSame(launcher, Gdx.app);

		java.lang.reflect.Field field = AndroidLauncher.class.getDeclaredField("main");
		field.setAccessible(true);
		((Main) field.get(launcher)).getBridge().checkGalleryPermission();

		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(launcher).getLastRequestedPermission();
		assertEquals(AndroidLauncher.GALLERY, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
	}
}
