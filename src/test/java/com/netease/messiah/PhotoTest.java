/*
 * Tests Photo through a real MainActivity under Robolectric. They cover the choice dialog, picking
 * from the library, camera capture, cropping, downsampling, and the size and quality of the saved
 * JPEG. Photo's answers to the engine are read back as log lines under the tag "Game". The helpers
 * build on one another: choose clicks a dialog button, pick and camera use it, shoot fakes the
 * camera's output, and crop drives the crop screen. result checks the saved file against the
 * engine's last message. Each test starts from a fresh activity, so saved photos are numbered from
 * photo-2 again.
 */
package com.netease.messiah;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest
{
	/**
	 * The engine message for a cancelled or failed selection: an empty path, hence the two spaces,
	 * and a size of 0 by 0.
	 */
	private static final String EMPTY = "OnGetPhotoPathCallback  0 0";
	private MainActivity act;
	private Photo photo;
	/**
	 * Files directory passed to Photo.initPath; saved photos land under LocalData/capture_img
	 * inside it.
	 */
	private String data;

	@Before
	public void setUp() throws Exception
	{
		// FileProvider caches its path roots per authority in a static map; clearing it makes uris
		// resolve against this test's directories rather than an earlier test's.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// Makes the public Pictures directory live under the test's external storage, where the
		// oversized-source test looks for messiah_capture.jpg.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		photo = Photo.getInstance();
		data = act.getFilesDir().getPath();
	}

	/**
	 * The engine's messages in order; the first is always "NativeRegisterClass", logged when the
	 * activity is built.
	 */
	private List<String> game()
	{
		List<String> r = new ArrayList<>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Game"))
			r.add(i.msg);
		return r;
	}

	private File jpg(String name, int w, int h) throws IOException
	{
		// The seed depends only on the size, so the same size always gives the same pixels and the
		// same JPEG. For example, 300x200 seeds 2375900. OR-ing in 0xff000000 makes every pixel
		// opaque.
		Random r = new Random(w * 7919 + h);
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++)
			px[i] = 0xff000000 | r.nextInt();
		File f = new File(act.getFilesDir(), name);
		try (OutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}

	private Uri content(File f)
	{
		// The same authority that shoot() expects on the camera's output uri.
		return FileProvider.getUriForFile(act, "com.netease.messiah.provider", f);
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets the path first, because without it no dialog appears. Returns the activity started by
	 * the clicked button, or null if none was started.
	 */
	private IntentForResult choose(int type, int button)
	{
		Photo.initPath(data);
		photo.selectPhoto(type);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
		return shadowOf(act).getNextStartedActivityForResult();
	}

	private Intent started()
	{
		IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
		return r == null ? null : r.intent;
	}

	/**
	 * The neutral button picks from the library. The source uri is returned as the picker's
	 * result, and the next started activity comes back: the crop screen, or null when type -1 asks
	 * for no clipping.
	 */
	private Intent pick(int type, Uri src)
	{
		IntentForResult r = choose(type, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Crop.REQUEST_PICK, r.requestCode);
		shadowOf(act).receiveResult(r.intent, RESULT_OK, new Intent().setData(src));
		return started();
	}

	private IntentForResult camera(int type)
	{
		// A camera activity is registered for IMAGE_CAPTURE with the DEFAULT category, so the
		// capture intent resolves and Photo starts it with request code 0x1000.
		ComponentName cam = new ComponentName("com.example.camera", "com.example.camera.Capture");
		ShadowPackageManager pm = shadowOf(act.getPackageManager());
		pm.addActivityIfNotPresent(cam);
		IntentFilter f = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(cam, f);
		IntentForResult r = choose(type, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0x1000, r.requestCode);
		return r;
	}

	/**
	 * Writes a JPEG into the uri Photo passed as EXTRA_OUTPUT, as a camera app would, then reports
	 * success with no data intent.
	 */
	private Intent shoot(int type, int w, int h) throws Exception
	{
		IntentForResult r = camera(type);
		Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.netease.messiah.provider", out.getAuthority());
		try (OutputStream o = act.getContentResolver().openOutputStream(out)) {
			o.write(java.nio.file.Files.readAllBytes(jpg("shot.jpg", w, h).toPath()));
		}
		shadowOf(act).receiveResult(r.intent, RESULT_OK, null);
		return started();
	}

	/**
	 * Runs the crop screen from Photo's intent and keeps idling and clicking done until it
	 * finishes, up to 500 rounds of 10 ms. It then returns the crop result to MainActivity under
	 * the same request.
	 */
	private void crop(Intent i) throws Exception
	{
		CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, i).setup().get();
		View done = c.findViewById(com.soundcloud.android.crop.R.id.btn_done);
		for (int n = 0; n < 500 && !c.isFinishing(); n++) {
			idle();
			done.performClick();
			Thread.sleep(10);
		}
		assertEquals(RESULT_OK, shadowOf(c).getResultCode());
		shadowOf(act).receiveResult(i, RESULT_OK, shadowOf(c).getResultIntent());
	}

	/**
	 * Reads only the image bounds, without decoding pixels; a missing file gives -1 by -1.
	 */
	private int[] size(File f)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		return new int[]{o.outWidth, o.outHeight};
	}

	/**
	 * Expects photo-n.jpg to exist and the engine's latest message to give its path and its real
	 * width and height.
	 */
	private int[] result(int n)
	{
		File f = new File(data + "/LocalData/capture_img/photo-" + n + ".jpg");
		int[] s = size(f);
		List<String> g = game();
		assertEquals("OnGetPhotoPathCallback " + f.getPath() + " " + s[0] + " " + s[1], g.get(g.size() - 1));
		return s;
	}

	@Test
	public void p1RegistersWithEngine()
	{
		assertEquals(Arrays.asList("NativeRegisterClass"), game());
		assertNotNull(photo);
	}

	@Test
	public void p2DialogAndEmptyAnswers()
	{
		// Without initPath, no dialog is shown; the first EMPTY in the expected list comes from
		// this call.
		photo.selectPhoto(1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Photo.initPath(data);
		photo.selectPhoto(1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.messiah_pick_image), shadowOf(d).getTitle().toString());
		assertEquals(R.drawable.ic_launcher, shadowOf(d).getIconId());
		int[] ids = {R.string.messiah_pick_from_camera, R.string.messiah_pick_from_library, R.string.messiah_cancel};
		int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
		for (int i = 0; i < 3; i++)
			assertEquals(act.getString(ids[i]), d.getButton(buttons[i]).getText().toString());
		// Cancel adds the second EMPTY.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList("NativeRegisterClass", EMPTY, EMPTY), game());
	}

	@Test
	public void p3LibraryUnclipped() throws Exception
	{
		// With type -1, there is no crop screen and the photo is saved at its source size of
		// 300x200.
		assertNull(pick(-1, content(jpg("src.jpg", 300, 200))));
		assertArrayEquals(new int[]{300, 200}, result(2));
	}

	@Test
	public void p5CameraUnclipped() throws Exception
	{
		assertNull(shoot(-1, 240, 160));
		assertArrayEquals(new int[]{240, 160}, result(2));
	}

	@Test
	public void p4CroppedFromLibraryAndCamera() throws Exception
	{
		// Type 1 asks the crop screen for a 1:1 aspect, while type 0 keeps the source's 400:200.
		// Both crops come back within the 100x100 limit, as 80x80 and 80x40, and the second save
		// is numbered 3.
		photo.setMaxClipSize(100, 100);
		Intent i = pick(1, Uri.fromFile(jpg("src.jpg", 400, 200)));
		assertEquals("1:1", i.getIntExtra("aspect_x", 0) + ":" + i.getIntExtra("aspect_y", 0));
		crop(i);
		assertArrayEquals(new int[]{80, 80}, result(2));
		i = shoot(0, 400, 200);
		assertEquals("400:200", i.getIntExtra("aspect_x", 0) + ":" + i.getIntExtra("aspect_y", 0));
		crop(i);
		assertArrayEquals(new int[]{80, 40}, result(3));
	}

	@Test
	public void cancelledOrFailedScreensAnswerEmpty() throws Exception
	{
		// Four EMPTY answers follow: camera cancelled, library cancelled, crop cancelled, and crop
		// failed. The failure's message is logged under "Messiah Photo" with the "Photo Crop
		// Error: " prefix.
		shadowOf(act).receiveResult(camera(-1).intent, RESULT_CANCELED, null);
		shadowOf(act).receiveResult(choose(-1, AlertDialog.BUTTON_NEUTRAL).intent, RESULT_CANCELED, null);
		Intent i = pick(1, content(jpg("src.jpg", 40, 20)));
		shadowOf(act).receiveResult(i, RESULT_CANCELED, null);
		String error = "No entry for content://media/picker/image%3A12";
		shadowOf(act).receiveResult(i, Crop.RESULT_ERROR, new Intent().putExtra("error", new IOException(error)));
		assertEquals(Arrays.asList("NativeRegisterClass", EMPTY, EMPTY, EMPTY, EMPTY), game());
		List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag("Messiah Photo");
		assertEquals("Photo Crop Error: " + error, l.get(l.size() - 1).msg);
	}

	@Test
	public void p6ForeignRequestCodeHandedOn()
	{
		// Photo rejects a request code it does not own. Sent through the activity, that code
		// reaches the channels, and the location channel logs "sdkOnActivityResult".
		assertFalse(photo.onActivityResult(77, RESULT_OK, null));
		ShadowLog.clear();
		shadowOf(act).callOnActivityResult(77, RESULT_OK, null);
		assertEquals("sdkOnActivityResult", ShadowLog.getLogsForTag("UniSDK GoogleLocation").get(0).msg);
	}

	private void assertBitmap(int w, int h, Bitmap b)
	{
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
	}

	@Test
	public void sampleSizeHalvesUntilBothSidesFitOrOneReachesOne() throws Exception
	{
		// Sample size halves each side until both fit or one side reaches 1. For 1024x640: a limit
		// of 600x320 stops at 512x320, and 100x100 needs a sample of 16, giving 64x40. A width
		// limit of 0 leaves the image unchanged. For 4x1024 the sample stops at 4, giving 1x256
		// even though 256 is over 100.
		Uri u = Uri.fromFile(jpg("s.jpg", 1024, 640));
		assertBitmap(1024, 640, Photo.decodeSampledBitmapFromUri(act, u, 2048, 2048));
		assertBitmap(512, 320, Photo.decodeSampledBitmapFromUri(act, u, 600, 320));
		assertBitmap(64, 40, Photo.decodeSampledBitmapFromUri(act, u, 100, 100));
		assertBitmap(1024, 640, Photo.decodeSampledBitmapFromUri(act, u, 0, 100));
		assertBitmap(1, 256, Photo.decodeSampledBitmapFromUri(act, Uri.fromFile(jpg("t.jpg", 4, 1024)), 100, 100));
		// tryDownsample gives null when the image already fits; for 300x300, a sample of 4 turns
		// 1024x640 into 256x160.
		assertNull(Photo.tryDownsampleBitmapFromUri(act, u, 1024, 640));
		assertBitmap(256, 160, Photo.tryDownsampleBitmapFromUri(act, u, 300, 300));
	}

	@Test
	public void oversizedSourceIsDownsampledBeforeCrop() throws Exception
	{
		// A source of 8192x16 is halved to 4096x8 into Pictures/messiah_capture.jpg, and the crop
		// screen is given that file's content uri instead of the source.
		Intent i = pick(1, content(jpg("big.jpg", 8192, 16)));
		File capture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "messiah_capture.jpg");
		assertEquals(content(capture), i.getData());
		assertArrayEquals(new int[]{4096, 8}, size(capture));
	}

	/**
	 * Feeds a crop result straight to the activity, with EXTRA_OUTPUT pointing at c.jpg, so Photo
	 * resizes and saves that file as photo-2.
	 */
	private void cropResult(int max, int w, int h) throws Exception
	{
		photo.setMaxClipSize(max, max);
		shadowOf(act).callOnActivityResult(Crop.REQUEST_CROP, RESULT_OK,
				new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(jpg("c.jpg", w, h))));
	}

	/**
	 * Re-encodes c.jpg, decoded with the same limit, at the given quality and compares byte counts
	 * with the saved file, which shows the quality Photo used.
	 */
	private void assertQuality(int max, int w, int h, int quality) throws Exception
	{
		cropResult(max, w, h);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Photo.decodeSampledBitmapFromUri(act, Uri.fromFile(new File(data, "c.jpg")), max, max)
				.compress(Bitmap.CompressFormat.JPEG, quality, b);
		assertEquals(b.size(), new File(data + "/LocalData/capture_img/photo-2.jpg").length());
	}

	@Test
	public void cropResultClampedPerSideAndQualityByArea() throws Exception
	{
		// Gives Photo a path and a pending selection, so the crop results fed in below are saved
		// and answered.
		Photo.initPath(data);
		photo.selectPhoto(1);
		// For 2x800 with a limit of 300, halving stops once the width reaches 1, giving 1x400;
		// each side is then clamped on its own, so 400 becomes 300 and the result is 1x300. 800x2
		// gives 300x1 the same way.
		cropResult(300, 2, 800);
		assertArrayEquals(new int[]{1, 300}, result(2));
		cropResult(300, 800, 2);
		assertArrayEquals(new int[]{300, 1}, result(2));
		// The quality depends on the image's size: 800x600 under 1000 saves at 86, 300x300 at its
		// limit at 70, and both 16x16 and 200x200 at 100.
		assertQuality(1000, 800, 600, 86);
		assertQuality(300, 300, 300, 70);
		assertQuality(1000, 16, 16, 100);
		assertQuality(200, 200, 200, 100);
	}
}
