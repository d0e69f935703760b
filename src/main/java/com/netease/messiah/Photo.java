/*
 * Lets native game code get a photo from the camera or the gallery, optionally cropped, and
 * receive it as a JPEG path with its width and height. The host activity builds one Photo, which
 * becomes the static instance. initPath must then run before selectPhoto, so that the working
 * files exist and m_enable is set. selectPhoto shows a chooser that launches the camera or the
 * picker, and the host must forward their results to onActivityResult. That method either writes
 * the image straight to a numbered JPEG or sends it to the crop screen and writes the cropped
 * output when the crop result arrives. Results reach the native side through
 * OnGetPhotoPathCallback, where an empty path with zero size means no photo.
 */
package com.netease.messiah;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Photo
{
	/**
	 * The output directory for the numbered JPEGs, plus the shared capture and crop working files.
	 * initPath sets these only when m_enable ends up true; selectPhoto checks m_enable first and
	 * so never reaches them while they are null.
	 */
	private String m_pick_root = null;
	private File m_captureFile = null;
	private File m_cropFile = null;

	private boolean m_enable = false;

	/**
	 * Set by the constructor and read by the static initPath, so a Photo must be constructed
	 * before initPath is called.
	 */
	public static Photo instance = null;

	/**
	 * Static because initPath and the file helpers need the activity's cache directory, package
	 * name and content resolver without holding an instance.
	 */
	private static Activity m_activity;

	static {
		// Loads the native library that supplies the two native methods below, before any of them
		// can be called.
		System.loadLibrary("Game");
	}

	/**
	 * Called from the constructor only when both the device and the app's target SDK are Android N
	 * or later.
	 */
	public void detectFileUriExposure(){
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
	}

	/**
	 * Registers this class with the native side; the native methods need the library loaded by the
	 * static block.
	 */
	public void initialize()
	{
		NativeRegisterClass();
	}

	/**
	 * From Android N on, returns a content URI through the FileProvider whose authority is the
	 * package name plus ".provider". Older versions get a plain file URI. The same file therefore
	 * yields a different URI type depending on the OS version.
	 */
	private Uri getUriFromFile(File file) {
		Uri uri;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			uri = FileProvider.getUriForFile(m_activity.getApplicationContext(), m_activity.getPackageName() + ".provider", file);
		else
			uri = Uri.fromFile(file);
		return uri;
	}

	public Photo(Activity activity)
	{
		m_activity = activity;
		instance = this;
		Log.d("Messiah Photo", String.format("Photo REQUEST_CAPTURE: %d", REQUEST_CAPTURE));

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
				m_activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
			detectFileUriExposure();
		}
	}

	/**
	 * Returns null, after logging, when no Photo has been constructed yet.
	 */
	public static Photo getInstance() {
		Log.d("Messiah Photo", "getInstance");
		if (instance == null) {
			Log.d("Messiah Photo", "instance is null");
		}
		return instance;
	}

	public static native void NativeRegisterClass();
	/**
	 * The result delivered to native code: the absolute JPEG path and its pixel size, or an empty
	 * string with 0, 0 on failure or cancel.
	 */
	public static native void OnGetPhotoPathCallback(final String szPath, final int nWidth, final int nHeight);

	/**
	 * Sets m_enable to true and then clears it if either working directory can't be created. Below
	 * Android R the capture file lives under m_pick_root; from R on it goes in the public Pictures
	 * directory. The numbered outputs are always under m_pick_root.
	 */
	public static void initPath(String data_path)
	{
		Photo.instance.m_enable = true;

		Photo.instance.m_pick_root = data_path + "/LocalData/capture_img";

		Log.d("Messiah Photo", String.format("Photo m_pick_root: %s", Photo.instance.m_pick_root));

		File file;
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			file = new File(Photo.instance.m_pick_root);
		}
		else {
			file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}
		// mkdirs can fail without throwing, so existence is checked again afterwards.
		if(!file.exists())
		{
			file.mkdirs();
			if(!file.exists())
			{
				Photo.instance.m_enable = false;
				Log.d("Messiah Photo", String.format("Fail to mkdirs: %s", file.getPath()));
			}
		}

		File cacheDir = m_activity.getCacheDir();
		if(!cacheDir.exists())
		{
			cacheDir.mkdirs();
			if(!cacheDir.exists())
			{
				Photo.instance.m_enable = false;
				Log.d("Messiah Photo", String.format("Fail to mkdirs: %s", cacheDir.getPath()));
			}
		}

		if(Photo.instance.m_enable)
		{
			Photo.instance.m_captureFile = new File(file, "messiah_capture.jpg");
			Photo.instance.m_cropFile = new File(cacheDir, "cropped");
			Log.d("Messiah Photo", String.format("Photo capture file: %s", Photo.instance.m_captureFile.getPath()));
		}
	}

	/**
	 * The crop mode chosen by selectPhoto, and the pixel limits that apply only to cropped
	 * results.
	 */
	private boolean m_asSquare = true;
	private boolean m_withoutClip = false;
	private int m_maxWidth = 2048;
	private int m_maxHeight = 2048;
	/**
	 * Non-positive sizes are ignored, which keeps the 2048 by 2048 default or the last valid
	 * values.
	 */
	public void setMaxClipSize(int maxWidth, int maxHeight)
	{
		if(maxWidth > 0 && maxHeight > 0)
		{
			m_maxWidth = maxWidth;
			m_maxHeight = maxHeight;
		}
	}

	/**
	 * onActivityResult tests this request code before Crop's codes, so if the values ever matched,
	 * the capture branch would handle them.
	 */
	private int REQUEST_CAPTURE = 0x1000;
	/**
	 * Incremented on each selectPhoto, so the first pick writes photo-2.jpg. A later pick writes a
	 * new name rather than reusing the file native code may still hold.
	 */
	private int m_no = 1;

	/**
	 * A type of 1 crops to a square, -1 skips cropping, and any other value crops at the source
	 * image's own aspect ratio. Without a prior successful initPath, it answers at once with the
	 * empty callback.
	 */
	public void selectPhoto(final int type)
	{
		Log.d("Messiah Photo", String.format("Photo selectPhoto"));
		if(m_enable == false)
		{
			OnGetPhotoPathCallback("", 0, 0);
			return;
		}

		m_no++;

		m_asSquare = (type == 1);
		m_withoutClip = (type == -1);


		// The dialog can't be cancelled, so the native side hears back through one of the three
		// buttons. The library button is the only one that gives no immediate callback; its result
		// comes later from the picker.
		final AlertDialog.Builder builder = new AlertDialog.Builder(m_activity, R.style.MessiahAlertDialogStyle)
				.setTitle(R.string.messiah_pick_image)
				.setIcon(R.drawable.ic_launcher)
				.setCancelable(false)		//back键失效，只能选择按键
				.setPositiveButton(R.string.messiah_pick_from_camera,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Uri captureUri = getUriFromFile(m_captureFile);
								Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// With no camera app to handle the intent, the empty callback is
								// sent instead of starting an activity.
								if(captureIntent.resolveActivity(m_activity.getPackageManager()) != null)
								{
									captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
									Log.d("Messiah Photo", String.format("Photo messiah_pick_from_camera: %d", REQUEST_CAPTURE));
									try
									{
										m_activity.startActivityForResult(captureIntent, REQUEST_CAPTURE);
									}catch (Exception e) {e.printStackTrace(); OnGetPhotoPathCallback("", 0, 0);}
								}
								else
									OnGetPhotoPathCallback("", 0, 0);
							}
						})
				.setNeutralButton(R.string.messiah_pick_from_library,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Log.d("Messiah Photo", String.format("Photo messiah_pick_from_library"));

								// Opens the picker under Crop.REQUEST_PICK, whose result arrives
								// in onActivityResult.
								Crop.pickImage(m_activity);
							}
						})
				.setNegativeButton(R.string.messiah_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								OnGetPhotoPathCallback("", 0, 0);
							}
						});

		// Dialogs must be shown on the UI thread. The old crop and capture files are deleted
		// first, so the exists checks in onActivityResult reflect only this request.
		m_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (m_cropFile.exists())
					m_cropFile.delete();
				if (m_captureFile.exists())
					m_captureFile.delete();
				builder.create().show();
			}
		});
	}

	/**
	 * Finds the smallest power of two that brings both sides within the limits. For a 4000x3000
	 * image with limits of 2048, n=1 is too big and n=2 gives 2000x1500, so it returns 2. A failed
	 * bounds decode leaves the sizes at -1, which ends the loop at once with 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		if(reqWidth > 0 && reqHeight > 0)
		{
			final int height = options.outHeight;
			final int width = options.outWidth;
			int n = 1;
			while (true)
			{
				int h = height / n;
				int w = width / n;
				// The h<=1 or w<=1 stop keeps the loop finite for tiny or undecodable images.
				if(( h <= reqHeight && w <= reqWidth ) || h <= 1 || w <= 1)
				{
					break;
				}
				n = n * 2;
			}
			Log.d("Messiah Photo", String.format("inSampleSize: %d", n));
			return n;
		}
		else
			return 1;
	}

	/**
	 * Reads only the image bounds and sets the crop's aspect to the source's width:height, so the
	 * crop keeps the source's proportions.
	 */
	public static Crop cropWithAspect(Context aContext, Uri aSourcePath, Crop aCrop) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		InputStream in = aContext.getContentResolver().openInputStream(aSourcePath);
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, o);

		in.close();
		return aCrop.withAspect(o.outWidth, o.outHeight);
	}

	/**
	 * Decodes in two passes over two separate streams, one for the bounds and one for the sampled
	 * pixels, because the first pass consumes its stream. It may return null if the data can't be
	 * decoded.
	 */
	public static Bitmap decodeSampledBitmapFromUri(Context aContext, Uri aSource, int aReqWidth, int aReqHeight) throws IOException {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();

		InputStream in = aContext.getContentResolver().openInputStream(aSource);
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);

		in.close();
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, aReqWidth, aReqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		in = aContext.getContentResolver().openInputStream(aSource);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}

	/**
	 * Returns null when no downsampling is needed, meaning a sample size of 1. Callers then keep
	 * using the original URI.
	 */
	public static Bitmap tryDownsampleBitmapFromUri(Context aContext, Uri aSource, int aReqWidth, int aReqHeight) throws IOException
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();

		InputStream in = aContext.getContentResolver().openInputStream(aSource);
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);

		in.close();
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, aReqWidth, aReqHeight);

		if(options.inSampleSize <= 1)
			return null;
		else
		{
			options.inJustDecodeBounds = false;
			in = aContext.getContentResolver().openInputStream(aSource);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		}
	}

	/**
	 * The host activity forwards its results here. It returns true for the three request codes
	 * this class owns and false otherwise.
	 */
	public boolean onActivityResult(int requestCode, int resultCode,
	                                Intent Data)
	{
		Log.d("Messiah Photo", String.format("Photo onActivityResult %d %d", requestCode, resultCode));
		if(requestCode == REQUEST_CAPTURE)
		{
			Log.d("Messiah Photo", String.format("Photo REQUEST_CAPTURE %d", resultCode));

			if(resultCode == Activity.RESULT_OK)
			{
				try
				{
					// The capture file exists only if the camera wrote to it, since selectPhoto
					// deleted any older copy.
					if (m_captureFile.exists() && m_cropFile != null) {
						if (m_withoutClip) {
							Uri captureUri = getUriFromFile(m_captureFile);

							Bitmap bitmapRaw = decodeSampledBitmapFromUri(m_activity, captureUri, 4096, 4096);
							if(bitmapRaw == null)
							{
								OnGetPhotoPathCallback("", 0, 0);
								return false;
							}

							String outPathName = String.format("photo-%d.jpg", m_no);
							File outFile = new File(m_pick_root, outPathName);
							if (outFile.exists()) {
								outFile.delete();
							} else {
								File fileDir = outFile.getParentFile();
								if (!fileDir.exists()) {
									fileDir.mkdirs();
								}
							}

							String szPath = outFile.getAbsolutePath();

							int w = bitmapRaw.getWidth();
							int h = bitmapRaw.getHeight();

							Log.d ("Messiah Photo", String.format ("Origin: %d %d %d", w, h, bitmapRaw.getByteCount()));

							// At its own size this may return the source bitmap itself. The equals
							// check below therefore recycles the raw bitmap only when a separate
							// copy came back.
							Bitmap bitmap = Bitmap.createScaledBitmap(bitmapRaw, w, h, true);

							if (bitmapRaw != null && !bitmapRaw.equals (bitmap)) {
								if (!bitmapRaw.isRecycled ())
									bitmapRaw.recycle ();
							}

							FileOutputStream file = new FileOutputStream (outFile);

							bitmap.compress (Bitmap.CompressFormat.JPEG, 100, file);

							if (bitmap != null && !bitmap.isRecycled ()) {
								bitmap.recycle ();
							}

							Log.d("Messiah Photo", String.format ("OnGetPhotoPathCallback: %s %d %d %d %d", szPath, w, h, 100, file.getChannel().size()));

							file.close();
							OnGetPhotoPathCallback(szPath, w, h);

							if (m_captureFile.exists()) {
								m_captureFile.delete();
							}
						} else {

							Uri captureUri = getUriFromFile(m_captureFile);

							// Camera images larger than 4096 on a side are replaced in the capture
							// file by a downsampled PNG, so the crop screen loads a smaller image.
							// Otherwise the original capture is cropped.
							Bitmap bitmapRaw = tryDownsampleBitmapFromUri(m_activity, captureUri, 4096, 4096);
							if (bitmapRaw != null) {
								if (m_captureFile.exists())
									m_captureFile.delete();
								FileOutputStream file = new FileOutputStream (m_captureFile);
								bitmapRaw.compress(Bitmap.CompressFormat.PNG, 100, file);
								if (!bitmapRaw.isRecycled ())
									bitmapRaw.recycle ();
								file.close();

								captureUri = getUriFromFile(m_captureFile);
							}

							Uri cropUri = getUriFromFile(m_cropFile);
							if (captureUri != null && cropUri != null) {
								// Square mode fixes a 1:1 crop. Otherwise the aspect is read from
								// whichever URI will actually be cropped.
								Crop crop = Crop.of(captureUri, cropUri);
								if (crop != null) {
									if (m_asSquare) {
										crop = crop.asSquare();
									} else {
										crop = cropWithAspect (m_activity, captureUri, crop);
									}
								}

								if (crop != null) {

									// No callback is sent here; the crop screen reports back under
									// Crop.REQUEST_CROP.
									crop.start(m_activity);
								}
							}
						}
					}
					else
						OnGetPhotoPathCallback("", 0, 0);
				}catch (Exception e) {e.printStackTrace(); OnGetPhotoPathCallback("", 0, 0);}
			}
			else
				OnGetPhotoPathCallback("", 0, 0);

			return true;
		}
		else if (requestCode == Crop.REQUEST_CROP) {
			Log.d("Messiah Photo", String.format("Photo REQUEST_CROP %d", resultCode));

			if (resultCode == Activity.RESULT_OK) {
				try {
					Uri uri = Crop.getOutput(Data);

					// The cropped image is sampled down toward m_maxWidth by m_maxHeight, then
					// each side is clamped separately to its own limit.
					Bitmap bitmapRaw = decodeSampledBitmapFromUri(m_activity, uri, m_maxWidth, m_maxHeight);
					if(bitmapRaw == null)
					{
						OnGetPhotoPathCallback("", 0, 0);
						return true;
					}

					String outPathName = String.format("photo-%d.jpg", m_no);
					File outFile = new File(m_pick_root, outPathName);
					if (outFile.exists()) {
						outFile.delete();
					} else {
						File fileDir = outFile.getParentFile();
						if (!fileDir.exists()) {
							fileDir.mkdirs();
						}
					}

					String szPath = outFile.getAbsolutePath();

					int w0 = bitmapRaw.getWidth();
					int h0 = bitmapRaw.getHeight();

					Log.d ("Messiah Photo", String.format ("Origin: %d %d %d", w0, h0, bitmapRaw.getByteCount()));

					int w = w0 > m_maxWidth ? m_maxWidth : w0;
					int h = h0 > m_maxHeight ? m_maxHeight : h0;

					// JPEG quality falls linearly with area, from 100 at 256x256 to 70 at the
					// maximum size, limited to 70 through 100. With the 2048 defaults, a 1500x1500
					// result gives 1 - 0.3*2184464/4128768, about 0.84, so quality 84. Limits of
					// 256 or less keep quality at 100.
					int nQuality = 100;
					if(m_maxWidth > 256 && m_maxHeight > 256){
						double area0 = 256 * 256.0 - w * h;
						double area1 = m_maxWidth * m_maxHeight - 256 * 256.0;
						double scale = 1.0 + 0.3 / area1 * area0;	//0.7 at the max size, above 1.0 below 256x256
						scale = Math.min(1.0, Math.max(0.7, scale));	//0.7 ~ 1.0
						nQuality = (int)(100 * scale);
					}

					Bitmap bitmap = Bitmap.createScaledBitmap(bitmapRaw, w, h, true);

					if (bitmapRaw != null && !bitmapRaw.equals (bitmap)) {
						if (!bitmapRaw.isRecycled ())
							bitmapRaw.recycle ();
					}

					FileOutputStream file = new FileOutputStream (outFile);

					bitmap.compress (Bitmap.CompressFormat.JPEG, nQuality, file);

					if (bitmap != null && !bitmap.isRecycled ()) {
						bitmap.recycle ();
					}

					Log.d("Messiah Photo", String.format ("OnGetPhotoPathCallback: %s %d %d %d %d", szPath, w, h, nQuality, file.getChannel().size()));

					file.close();
					OnGetPhotoPathCallback(szPath, w, h);

					// Both working files are removed once the JPEG has been handed to native code.
					if (m_captureFile.exists()) {
						m_captureFile.delete();
					}
					if (m_cropFile.exists()) {
						m_cropFile.delete();
					}

				}
				catch (Exception e) {
					e.printStackTrace ();
					OnGetPhotoPathCallback("", 0, 0);
				}

			} else {
				if (resultCode == Crop.RESULT_ERROR)
					Log.d("Messiah Photo", "Photo Crop Error: " + Crop.getError(Data).getMessage());
				// A cancelled or failed crop answers with an empty path, as the dialog's Cancel does.
				OnGetPhotoPathCallback("", 0, 0);
			}

			return true;
		} else if (requestCode == Crop.REQUEST_PICK) {
			try {
				// A cancelled picker, a null Intent or an uninitialized crop file all get the
				// empty callback.
				if(resultCode == Activity.RESULT_OK && m_cropFile != null && Data != null) {
					if(m_withoutClip)
					{
						// Without clipping, the picked image is sampled to at most about 4096 a
						// side and saved at full JPEG quality under the same numbered name.
						Uri captureUri = Data.getData();

						Bitmap bitmapRaw = decodeSampledBitmapFromUri (m_activity, captureUri, 4096, 4096);
						if (bitmapRaw == null) {
							OnGetPhotoPathCallback ("", 0, 0);
							return false;
						}

						String outPathName = String.format ("photo-%d.jpg", m_no);
						File outFile = new File (m_pick_root, outPathName);
						if (outFile.exists ()) {
							outFile.delete ();
						} else {
							File fileDir = outFile.getParentFile ();
							if (!fileDir.exists ()) {
								fileDir.mkdirs ();
							}
						}

						String szPath = outFile.getAbsolutePath ();

						int w = bitmapRaw.getWidth ();
						int h = bitmapRaw.getHeight ();

						Log.d ("Messiah Photo", String.format ("Origin: %d %d %d", w, h, bitmapRaw.getByteCount ()));

						Bitmap bitmap = Bitmap.createScaledBitmap (bitmapRaw, w, h, true);

						if (bitmapRaw != null && !bitmapRaw.equals (bitmap)) {
							if (!bitmapRaw.isRecycled ())
								bitmapRaw.recycle ();
						}

						FileOutputStream file = new FileOutputStream (outFile);

						bitmap.compress (Bitmap.CompressFormat.JPEG, 100, file);

						if (bitmap != null && !bitmap.isRecycled ()) {
							bitmap.recycle ();
						}

						Log.d ("Messiah Photo", String.format ("OnGetPhotoPathCallback: %s %d %d %d %d", szPath, w, h, 100, file.getChannel ().size ()));

						file.close ();
						OnGetPhotoPathCallback (szPath, w, h);
					} else {
						Uri captureUri = Data.getData();

						// As with the camera path, only an oversized pick is copied into the
						// capture file before cropping; otherwise the picker's own URI goes to the
						// crop screen.
						Bitmap bitmapRaw = tryDownsampleBitmapFromUri(m_activity, captureUri, 4096, 4096);
						if (bitmapRaw != null) {
							if (m_captureFile.exists())
								m_captureFile.delete();
							FileOutputStream file = new FileOutputStream (m_captureFile);
							bitmapRaw.compress(Bitmap.CompressFormat.PNG, 100, file);
							if (!bitmapRaw.isRecycled ())
								bitmapRaw.recycle ();
							file.close();

							captureUri = getUriFromFile(m_captureFile);
						}

						Uri cropUri = getUriFromFile(m_cropFile);
						if (captureUri != null && cropUri != null) {
							Crop crop = Crop.of(captureUri, cropUri);
							if (crop != null) {
								if (m_asSquare) {
									crop = crop.asSquare();
								} else {
									crop = cropWithAspect(m_activity, captureUri, crop);
								}
							}

							if (crop != null) {
								crop.start(m_activity);
							}
						}
					}
				}
				else
					OnGetPhotoPathCallback("", 0, 0);
			}catch (Exception e) {e.printStackTrace(); OnGetPhotoPathCallback("", 0, 0);}

			return true;
		}
		else
			return false;
	}
}
