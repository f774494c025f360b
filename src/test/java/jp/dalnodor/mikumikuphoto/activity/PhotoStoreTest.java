/*
 * Drives photo mode of PhotoGLActivity under Robolectric with native graphics, so bitmaps really
 * encode, decode and scale. The helpers run in a set order: picture() puts a blue PNG row into the
 * media store through the shared resolver, pick() opens photo mode and answers its gallery request
 * with that row, and shoot() presses the shutter and returns the viewer dialog. stored(), count()
 * and shared() then read back what the activity wrote to the resolver or started as an intent.
 * Deletion goes through the confirmation alert in confirmDelete(), and the list tests open the
 * photo grid and pager dialogs from buttonOpenGallery.
 */
package jp.dalnodor.mikumikuphoto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;

/** Picking a photo, storing the composite, the photo list and the viewers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStoreTest {

	/**
	 * The one resolver that both the helpers and the activity use, so rows the test inserts are
	 * the rows the activity reads, and the reverse.
	 */
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/** A blue picture in the phone's media store, as a gallery holds it. */
	private Uri picture(String title, int w, int h) throws Exception {
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, title);
		values.put(Images.Media.MIME_TYPE, "image/png");
		// The insert returns a URI ending in the new row id, which later tests read back with
		// ContentUris.parseId.
		Uri uri = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		// The PNG goes into the stream of the inserted row. The quality 100 has no effect on PNG,
		// which is lossless, so the blue stays exact.
		try (OutputStream out = cr.openOutputStream(uri)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return uri;
	}

	/** Photo mode from the entry screen; the gallery answers buttonSelectPhoto with the picture. */
	private PhotoGLActivity pick(Uri uri) throws Exception {
		// PhotoModeTest.openPhoto gives the photo-mode activity. Clicking buttonSelectPhoto must
		// start the gallery intent that the next line reads.
		PhotoGLActivity activity = PhotoModeTest.openPhoto();
		activity.findViewById(R.id.buttonSelectPhoto).performClick();
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		// Action and type are joined into one string, so a mismatch shows both values in a single
		// failure.
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", gallery.getAction() + " " + gallery.getType());
		// The picked URI comes back as a RESULT_OK activity result, the same path a real gallery
		// answer takes.
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		return activity;
	}

	/**
	 * The viewer is read as the latest dialog only after PhotoModeTest.gl returns, because it
	 * appears after the shutter's GL work.
	 */
	private Dialog shoot(PhotoGLActivity activity) throws Exception {
		activity.findViewById(R.id.buttonShutter).performClick();
		PhotoModeTest.gl(activity);
		return ShadowDialog.getLatestDialog();
	}

	/** The stored picture whose title ends with ext: its title, size and middle pixel; bounds gets its type. */
	private String stored(String ext, BitmapFactory.Options bounds) {
		// Only the first row whose title ends with ext is used, and moveToFirst must succeed. The
		// DATA column gives the file path that is decoded.
		try (Cursor c = cr.query(Images.Media.INTERNAL_CONTENT_URI, new String[] { Images.Media.TITLE, Images.Media.DATA },
				Images.Media.TITLE + " like ?", new String[] { "%" + ext }, null)) {
			assertTrue(c.moveToFirst());
			// Decoding with bounds fills bounds.outMimeType as a side effect, so the caller can
			// tell JPEG from PNG by content, not by title.
			Bitmap b = BitmapFactory.decodeFile(c.getString(1), bounds);
			// The result has the form "title WxH pixel". For example, a 320x160 PNG that is blue
			// at its centre gives "..._mmp.png 320x160 ff0000ff", since Color.BLUE is 0xff0000ff.
			return c.getString(0) + " " + b.getWidth() + "x" + b.getHeight() + " " + Integer.toHexString(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
		}
	}

	private static Intent shared(Activity activity) {
		// Sharing starts a chooser, and the SEND intent is wrapped in its EXTRA_INTENT. Each call
		// uses up one started intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	private static void confirmDelete(Dialog dialog) {
		dialog.findViewById(R.id.buttonDelete).performClick();
		// The delete button only asks. The object is removed only after the positive button of the
		// alert is clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets work posted by the confirmation, such as the delete and the dismiss, run
		// before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	private int count(Uri uri) {
		try (Cursor c = cr.query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void pickedPhotoIsFittedToTheScreenAndEnablesTheShutter() throws Exception {
		PhotoGLActivity activity = pick(picture("photo", 200, 100));
		Bitmap shown = ((BitmapDrawable) InstanceHolder.getImageView().getDrawable()).getBitmap();
		// The 200x100 picture is shown at 320x160: it is scaled by 1.6 in both directions, which
		// keeps the 2:1 ratio.
		assertEquals("320x160", shown.getWidth() + "x" + shown.getHeight());
		assertTrue(activity.findViewById(R.id.buttonShutter).isEnabled());
	}

	@Test
	public void shutterStoresTheCompositeAsJpegAndTheViewerSharesAndDeletesIt() throws Exception {
		PhotoGLActivity activity = pick(picture("photo", 200, 100));
		Dialog viewer = shoot(activity);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// The title is a date and time with dots between hours, minutes and seconds, then
		// "_mmp.jpg". The size matches the shown picture. Any pixel is accepted, because JPEG is
		// lossy.
		assertTrue(stored("_mmp.jpg", bounds).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d_mmp\\.jpg 320x160 \\w+"));
		assertEquals("image/jpeg", bounds.outMimeType);
		assertTrue(viewer.isShowing());
		assertTrue(((ImageView) viewer.findViewById(R.id.photoView)).getDrawable() != null);

		viewer.findViewById(R.id.buttonShare).performClick();
		// The stream URI of the shared intent is the stored row, so count() can later prove the
		// delete on that same row.
		Uri uri = shared(activity).getParcelableExtra(Intent.EXTRA_STREAM);
		confirmDelete(viewer);
		assertEquals(0, count(uri));
		assertFalse(viewer.isShowing());
	}

	@Test
	public void storeFollowsTheFormatSettingAndSaysWhenItFails() throws Exception {
		PhotoGLActivity activity = pick(picture("photo", 200, 100));
		// The format setting is read when storing, so changing the field on the live setting
		// object is enough.
		activity.getSetting().fileFormat = "PNG";
		shoot(activity);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// PNG keeps pixels exact, so the centre pixel can be matched as pure blue, unlike the JPEG
		// case.
		assertTrue(stored("_mmp.png", bounds).endsWith("_mmp.png 320x160 ff0000ff"));
		assertEquals("image/png", bounds.outMimeType);

		ShadowContentResolver.reset(); // no media store any more
		shoot(activity);
		// With the providers reset the store fails, and the user is told so by a toast rather than
		// by a dialog.
		assertEquals(activity.getString(R.string.message_fail_store_picture), ShadowToast.getTextOfLatestToast());
	}

	/** The GL stand-in answers -1 for the uniforms a level's blur shader lacks, so each level draws. */
	@Test
	public void blurAtEachLevelKeepsDrawingAndTheShutterStores() throws Exception {
		PhotoGLActivity activity = pick(picture("photo", 200, 100));
		activity.findViewById(R.id.buttonSelectModel).performClick();
		// Item 0 of the model list is chosen, so the blur passes draw over a loaded model.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		activity.getSetting().isUseGaussianFilter = true;
		// Each sampling count builds a different blur shader, and all of them must draw without
		// stopping the GL thread.
		for (int level : new int[] { 1, 2, 4, 6, 8 }) {
			activity.getSetting().setGaussianFilterSamplingCount(level);
			activity.renderer.notifyUpdateSetting();
			// a frame is drawn between the two rounds; a dead GL thread never runs the second
			PhotoModeTest.gl(activity);
			PhotoModeTest.gl(activity);
		}
		// The shutter still works after the last level, so the GL thread survived every change.
		shoot(activity);
		assertTrue(stored("_mmp.jpg", new BitmapFactory.Options()).matches(".*_mmp\\.jpg 320x160 \\w+"));
	}

	/** buttonOpenGallery: the photo list dialog, or null. */
	private static Dialog list(PhotoGLActivity activity) {
		activity.findViewById(R.id.buttonOpenGallery).performClick();
		// Idling lets the click's posted work show the dialog. With nothing stored, no dialog
		// appears and null comes back.
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	/** The top left pixel of the first cell, once the loader thread has put the thumbnail there. */
	private static int firstThumbnailPixel(GridView grid) throws Exception {
		// The loop polls at most 101 times, 50 ms apart, about five seconds in all. It returns the
		// last pixel either way, so a slow loader fails the assert instead of hanging.
		for (int i = 0;; i++) {
			// The loader thread hands its bitmap to the main looper, so the looper is idled before
			// each read.
			ShadowLooper.idleMainLooper();
			int pixel = ((BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable()).getBitmap().getPixel(0, 0);
			if (pixel == Color.BLUE || i == 100) {
				return pixel;
			}
			Thread.sleep(50);
		}
	}

	@Test
	public void photoListShowsTheStoredPicturesNewestFirstAndTheSeekBarSizesThem() throws Exception {
		long older = ContentUris.parseId(picture("a_mmp.jpg", 40, 40));
		// A title without the _mmp suffix is left out of the list, so the grid holds 2 of the 3
		// rows.
		picture("other", 40, 40);
		long newer = ContentUris.parseId(picture("b_mmp.png", 40, 40));
		Dialog list = list(PhotoModeTest.openPhoto());
		GridView grid = list.findViewById(R.id.gridView1);
		assertEquals(2, grid.getCount());
		// The grid items are row ids. The row inserted last has the higher id and comes first.
		assertEquals(newer + " " + older, grid.getItemAtPosition(0) + " " + grid.getItemAtPosition(1));
		assertEquals(Color.BLUE, firstThumbnailPixel(grid));

		SeekBar seekBar = list.findViewById(R.id.seekBarPhotoList);
		// The listener is called directly, with fromUser true. Progress 100 asks for a column
		// width of 320.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
		assertEquals(320, grid.getRequestedColumnWidth());
	}

	@Test
	public void photoListWithNothingStoredOnlySaysSo() throws Exception {
		PhotoGLActivity activity = PhotoModeTest.openPhoto();
		assertNull(list(activity));
		assertEquals(activity.getString(R.string.message_picture_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappedThumbnailOpensThePagerThatSwipesSharesAndDeletes() throws Exception {
		long older = ContentUris.parseId(picture("a_mmp.jpg", 40, 40));
		picture("b_mmp.jpg", 40, 40);
		long newer = ContentUris.parseId(picture("c_mmp.jpg", 40, 40));
		PhotoGLActivity activity = PhotoModeTest.openPhoto();
		Dialog list = list(activity);
		GridView grid = list.findViewById(R.id.gridView1);
		// Tapping cell 0 opens the pager dialog on the row list, newest first: c, b, a.
		grid.performItemClick(null, 0, 0);
		Dialog pager = ShadowDialog.getLatestDialog();
		ViewPager viewPager = pager.findViewById(R.id.imagePager);
		// Page 2 is the third newest, the "a" row, so sharing below must give the older id.
		viewPager.setCurrentItem(2);

		pager.findViewById(R.id.buttonShare).performClick();
		assertEquals(older, ContentUris.parseId(shared(activity).getParcelableExtra(Intent.EXTRA_STREAM)));
		confirmDelete(pager);
		assertEquals(0, count(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, older)));
		// The pager drops the deleted page at once, going from 3 to 2 pages.
		assertEquals(2, viewPager.getAdapter().getCount());
		// Cancelling the pager and idling makes the grid reload from the store, which now holds
		// two rows.
		pager.cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(2, grid.getCount());
		// the reloaded pager starts at its first page: the first cell shares the newest
		grid.performItemClick(null, 0, 0);
		pager.findViewById(R.id.buttonShare).performClick();
		assertEquals(newer, ContentUris.parseId(shared(activity).getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void deletedSelectionIsDroppedWhenTheScreenComesBack() throws Exception {
		Uri photo = picture("photo", 200, 100);
		PhotoGLActivity activity = pick(photo);
		// The picked row is removed behind the activity's back, as another app could do.
		cr.delete(photo, null, null);
		// onResume checks the selection again. A missing row gives the toast, turns the shutter
		// off and clears the shown bitmap.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		assertEquals(activity.getString(R.string.message_selection_image_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.findViewById(R.id.buttonShutter).isEnabled());
		assertNull(((BitmapDrawable) InstanceHolder.getImageView().getDrawable()).getBitmap());

		// a picture whose provider is gone gives no cursor at all
		activity = pick(picture("other", 200, 100));
		// After the reset, the query on resume finds no provider. The shutter must still be turned
		// off rather than the check failing.
		ShadowContentResolver.reset();
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		assertFalse(activity.findViewById(R.id.buttonShutter).isEnabled());
	}
}
