/*
 * Creates the photo picker and the two SDK channels when the activity starts, and passes the
 * activity's callbacks on to them. The channels are registered with SdkMgr, which routes
 * extend-function calls and permission results. Activity results go to Photo first and reach the
 * channels only when Photo does not claim them. Stop and resume are passed to every channel, in
 * array order.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.ntunisdk.SdkAdMob;
import com.netease.ntunisdk.SdkGoogleLocationX;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

/**
 * The start: creates the photo picker and the two channels as the game's activity would, and
 * hands on what Android gives the activity.
 */
public class MainActivity extends Activity
{
	private Photo m_photo;
	/**
	 * Ad channel first, then location; every loop over the channels visits them in this order.
	 */
	private SdkBase[] m_channels;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The Photo must exist before any activity result arrives, since onActivityResult uses it
		// without a null check.
		m_photo = new Photo(this);
		m_photo.initialize();
		m_channels = new SdkBase[]{new SdkAdMob(this), new SdkGoogleLocationX(this)};
		for (SdkBase channel : m_channels)
			SdkMgr.getInst().regSdk(channel);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Photo returns false for request codes it does not own (PhotoTest uses 77), and only then
		// does each channel see the result.
		if (!m_photo.onActivityResult(requestCode, resultCode, data))
			for (SdkBase channel : m_channels)
				channel.sdkOnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Permission results go to SdkMgr rather than to each channel, so the manager dispatches
		// the permission requests that LbsPermissionUtil made.
		SdkMgr.getInst().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		for (SdkBase channel : m_channels)
			channel.sdkOnStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for (SdkBase channel : m_channels)
			channel.sdkOnResume();
	}
}
