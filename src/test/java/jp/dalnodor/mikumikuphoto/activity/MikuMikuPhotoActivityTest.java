/*
 * Robolectric tests for the entry screen. With nothing granted it requests two permissions on
 * start, and with camera and external storage write already granted it requests none. Its two
 * buttons start the camera and photo composite activities.
 */
package jp.dalnodor.mikumikuphoto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dalnodor.mikumikuphoto.R;

@RunWith(RobolectricTestRunner.class)
public class MikuMikuPhotoActivityTest {

	@Test
	public void entryAsksMissingPermissionsAndButtonsStartTheModes() {
		Activity activity = Robolectric.setupActivity(MikuMikuPhotoActivity.class);
		// Both permissions granted in entryAsksNothingWhenGranted are missing here, so both are
		// requested at once.
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

		activity.findViewById(R.id.buttonEntryCamera).performClick();
		// getNextStartedActivity consumes the intent, so the second button's intent is read on its
		// own.
		assertEquals(CameraCompositeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.buttonEntryPhoto).performClick();
		assertEquals(PhotoCompositeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void entryAsksNothingWhenGranted() {
		// Granting before setup means the check at start finds nothing missing.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity activity = Robolectric.setupActivity(MikuMikuPhotoActivity.class);
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}
}
