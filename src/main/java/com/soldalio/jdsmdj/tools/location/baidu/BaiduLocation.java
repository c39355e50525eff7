/*
 * Keeps the device position in static fields. initLoc registers one listener on every enabled
 * provider and seeds the values from each provider's last known fix. setLocation stores latitude
 * and longitude as strings and looks up an address on a new thread, and stopLocation unregisters
 * the listener. The fields stay empty strings until a fix arrives. locationAddr keeps its old
 * value when the lookup fails or finds nothing.
 */
package com.soldalio.jdsmdj.tools.location.baidu;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

/**
 * 定位：用系统的 LocationManager 取位置，Geocoder 取地址，结果放在静态变量里供上传使用
 */
public class BaiduLocation {

	private static final String TAG = "BaiduLocation";

	//纬度
	public static String latitude = "";
	//经度
	public static String longitude = "";
	//地址
	public static String locationAddr = "";

	/**
	 * Both are built from the application context, so these static references do not keep the
	 * calling activity alive.
	 */
	private static LocationManager locationManager;
	private static Geocoder geocoder;

	private static LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * 开始定位
	 */
	public static void initLoc(Context context) {
		locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context.getApplicationContext());
		try {
			for (String provider : locationManager.getProviders(true)) {
				// Updates every 5 seconds with no minimum distance, so fixes keep coming while the
				// device stands still. Registering this way needs a thread with a Looper, such as
				// the main thread.
				locationManager.requestLocationUpdates(provider, 5000, 0, locationListener);
				// Providers are applied in list order, so the last one with a stored fix sets the
				// first values.
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null) {
					setLocation(last);
				}
			}
		} catch (SecurityException e) {
			// A missing permission throws at the first provider and ends the loop, leaving the
			// fields as they were.
			Log.e(TAG, "没有定位权限", e);
		}
	}

	/**
	 * 停止定位
	 */
	public static void stopLocation() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Each fix starts its own lookup thread; coordinates are updated at once, and the address
	 * follows when the lookup returns.
	 */
	private static void setLocation(final Location location) {
		latitude = String.valueOf(location.getLatitude());
		longitude = String.valueOf(location.getLongitude());
		// 地址解析可能联网，放在子线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
						locationAddr = addresses.get(0).getAddressLine(0);
					}
				} catch (Exception e) {
					Log.e(TAG, "地址解析失败", e);
				}
			}
		}).start();
	}
}
