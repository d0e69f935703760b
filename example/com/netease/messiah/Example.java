/*
 * Runs the app end to end under Robolectric and prints what comes back, playing the game's side
 * once for each area. run() registers a listener that collects every reply and sets the app id,
 * then builds MainActivity, whose onCreate registers the channels. It then starts a local LBS
 * server and points the SDK config at it. From there it drives the photo dialog, two location
 * calls and three ad calls in that order. Each call goes through call(), which sends one JSON
 * request and pumps the main looper until the expected number of replies has arrived.
 */
package com.netease.messiah;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.netease.ntunisdk.HandlerThreadUtil;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.lbs.server.LbsServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The start: launches MainActivity and plays the game's part once per area, printing what comes back. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * A concurrent list, because call() reads its size in a polling loop while replies may be
	 * appended from threads other than the test thread.
	 */
	private final List<String> replies = new CopyOnWriteArrayList<>();

	@Test
	public void run() throws Exception {
		// The listener and the app id are set before the activity is built, because the channels
		// are created and registered during its onCreate.
		SdkMgr.getInst().setExtendFuncListener(replies::add);
		SdkMgr.getInst().setPropStr("APPID", "ca-app-pub-3940256099942544~3347511713");
		// setup() runs the activity through create, start and resume, so the photo picker exists
		// and both channels are registered once this returns.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LbsServer server = new LbsServer();
		// Whatever start() returns becomes UNISDK_LBS_URL, so the location channel's network
		// requests reach this in-process server; it is stopped at the end of run().
		SdkMgr.getInst().setConfig(new JSONObject().put("UNISDK_LBS_URL", server.start()));

		// photo: open the dialog, then cancel it
		Photo.initPath(activity.getFilesDir().getPath());
		// initPath must come first: without a path, selectPhoto shows no dialog and answers the
		// engine with an empty result straight away.
		Photo.getInstance().selectPhoto(1);
		// Idling the main looper lets the posted dialog show, so getLatestAlertDialog finds it.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Prints the title and the three button labels: positive for camera, neutral for library,
		// negative for cancel.
		System.out.println("photo dialog: " + shadowOf(dialog).getTitle() + " ["
				+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + ", "
				+ dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + ", "
				+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		// Cancelling makes Photo send the engine an empty path with size 0 0; the engine's side is
		// only visible as log lines under the tag "Game".
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game"))
			System.out.println("engine: " + item.msg);

		// location: a device with permission and a fix
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// A fixed GPS fix with 20 m accuracy, stamped now so it does not look stale to the
		// consumer.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.27);
		fix.setLongitude(120.15);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		// Runs after each location request is sent. It idles the lbs worker looper first so that
		// work queued there by the call has run, then pushes the fix through the shadow
		// LocationManager.
		Runnable device = () -> {
			shadowOf(HandlerThreadUtil.getWorkerThread().getLooper()).idle();
			shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		};
		// Each location call expects one reply; getNearby also carries the token, a 5000 m radius
		// and a limit of 10.
		call("{\"channel\":\"google_location\",\"methodId\":\"getLocation\"}", 1, device);
		call("{\"channel\":\"google_location\",\"methodId\":\"getNearby\",\"token\":\"t1\",\"distance\":5000,\"limit\":10}", 1, device);

		// ads
		call("{\"channel\":\"admob\",\"methodId\":\"initSDK\"}", 1, null);
		// The shared channel, type and unit fields, so loadAd and showAd name the same ad.
		String unit = "\"channel\":\"admob\",\"type\":\"interstitial\",\"adUnitId\":\"ca-app-pub-3940256099942544/1033173712\"";
		call("{\"methodId\":\"loadAd\"," + unit + "}", 1, null);
		// Showing an interstitial is expected to produce four replies: opened, impression,
		// impression value pingback and closed.
		call("{\"methodId\":\"showAd\"," + unit + "}", 4, null);
		server.stop();
	}

	/**
	 * Clears earlier replies, sends json, and runs device if it is given. It then waits until
	 * expected replies have arrived or about 5 s have passed (200 rounds of 25 ms), and prints
	 * what came. Getting fewer replies than expected is not an error: whatever arrived is still
	 * printed.
	 */
	private void call(String json, int expected, Runnable device) throws InterruptedException {
		replies.clear();
		System.out.println("game -> " + json);
		SdkMgr.getInst().ntExtendFunc(json);
		if (device != null)
			device.run();
		for (int i = 0; i < 200 && replies.size() < expected; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// One more idle after the loop, to run callbacks posted just as the count was reached.
		shadowOf(Looper.getMainLooper()).idle();
		for (String reply : replies)
			System.out.println("    <- " + reply);
	}
}
