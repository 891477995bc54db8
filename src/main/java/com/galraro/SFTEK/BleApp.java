/*
 * Application subclass whose onCreate only calls the superclass; it exposes a public
 * BLEToolEngineering field that starts null.
 */
package com.galraro.SFTEK;

import android.app.Application;

import com.galraro.SFTEK.BLE.BLEToolEngineering;

public class BleApp extends Application {

	public BLEToolEngineering mBleToolEngineering;

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
