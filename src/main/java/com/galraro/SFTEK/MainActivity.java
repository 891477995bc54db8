package com.galraro.SFTEK;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.galraro.SFTEK.Tool.TextContent;

/**
 * The start: four tabs, 0 connect, 1 reader settings, 2 data (Fragment3_easy in easy mode), 3 help.
 * Every tab is created here once and kept; showing a tab attaches it and detaches the others, so
 * each showing runs its onCreateView, onViewCreated and onResume again.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	private final Fragment[] fragments = new Fragment[4];
	private boolean isTransfer = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs are built anew below, so fragments saved by an earlier instance are not restored.
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		boolean easyMode = getSharedPreferences(TextContent.Preferences_TEXT_easyMode, MODE_PRIVATE)
				.getBoolean(TextContent.Preferences_TEXT_easyMode, false);
		fragments[0] = new Fragment1();
		fragments[1] = new Fragment2();
		fragments[2] = easyMode ? new Fragment3_easy() : new Fragment3();
		fragments[3] = new Fragment4();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			ft.add(R.id.main_content, fragments[i]);
			if (i != 0) ft.detach(fragments[i]);
		}
		ft.commit();
		findViewById(R.id.tab_connect).setOnClickListener(this);
		findViewById(R.id.tab_setting).setOnClickListener(this);
		findViewById(R.id.tab_data).setOnClickListener(this);
		findViewById(R.id.tab_help).setOnClickListener(this);
		requestBlePermissions();
	}

	private void requestBlePermissions() {
		String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
				: new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, permissions, 1);
				return;
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tab_connect) ToFragment(0);
		else if (id == R.id.tab_setting) ToFragment(1);
		else if (id == R.id.tab_data) ToFragment(2);
		else if (id == R.id.tab_help) ToFragment(3);
	}

	public void ToFragment(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			if (i != index && !fragments[i].isDetached()) ft.detach(fragments[i]);
		}
		ft.attach(fragments[index]).commit();
	}

	public void SetTransfer(boolean transfer) {
		isTransfer = transfer;
	}

	public boolean IsTransfer() {
		return isTransfer;
	}
}
