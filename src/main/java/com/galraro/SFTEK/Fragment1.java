/*
 * Drives the connect button of a BLE device screen. In onCreate it registers a broadcast receiver,
 * gets the Bluetooth adapter, inflates its view once and sizes texts from the screen's physical
 * size. A tap first checks that Bluetooth is on, then shows either a disconnect prompt, which
 * broadcasts ACTION_GATT_DISCONNECTED, or a connect prompt, which opens a progress ring and calls
 * mBleTool.IniLeDevice(). BLETool's broadcasts return to mGattUpdateReceiver, which updates the
 * static isConnect flag, the button label and the progress ring. Half a second after the view is
 * created, a handler message shows a one-time guide over the button, and a "GuideIsClick"
 * broadcast with step 1 moves the activity to fragment 2.
 */
package com.galraro.SFTEK;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galraro.SFTEK.BLE.BLETool;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

public class Fragment1 extends Fragment{
	/**
	 * Used both as the SharedPreferences file name and as the key that SingleGuide writes false
	 * under.
	 */
	private static final String guide_text = "BLERFID.isGuide";
	private Button connectionButton;
	/**
	 * Static, so every instance and other classes share it; set true on ACTION_GATT_RECEIVE_DATA,
	 * false on RECEIVE_NONE or DISCONNECTED, and read by the button to choose which prompt to
	 * show.
	 */
	public static boolean isConnect = false;
	private BluetoothAdapter mBluetoothAdapter = null; //創建藍芽裝置對象
	private View view;
	private Button btn_cancel, btn_confirm;
	private Double ScreenInch;
	/**
	 * Pixel size of the default display, rewritten by each onCreate and static so other classes
	 * can read it.
	 */
	public static int heightPixels, widthPixels;
	protected SharedPreferences settings;
	protected TextView listView_content1, listView_content2,
			listView_content3, listView_content4;
	private ProgressDialog myPd_ring;
	private BLETool mBleTool;
	protected SharedPreferences save;
	
	private TextView AlertTitle;
	private TextView AlertText;
	
	/**
	 * Only message 0 is ever sent, from onViewCreated, and any message shows the guide; onDestroy
	 * removes pending 0 messages.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SingleGuide();
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Register for BLE connection and guide broadcasts
		ContextCompat.registerReceiver(getActivity(), mGattUpdateReceiver,
				makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
		
		Log.d("Fragment1", "onCreate");

		BluetoothManager mBluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);//構建BluetoothManager
		mBluetoothAdapter = mBluetoothManager.getAdapter();

		// Inflated here with a null parent rather than in onCreateView, because the lookups below
		// need the widgets during onCreate; onCreateView just returns this same object.
		view = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_item1, null);
		
		mBleTool = new BLETool(getActivity());

		DisplayMetrics dm = new DisplayMetrics(); // 用DisplayMetrics來取得螢幕大小
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm); // 取得螢幕大小

		// Inches are pixels divided by dots per inch, e.g. 1080 px at 432 xdpi gives 2.5.
		float screenWidth = dm.widthPixels / dm.xdpi; // 用螢幕總寬除以xdpi來取得螢幕寬(inch)
		float screenHeight = dm.heightPixels / dm.ydpi;
		
		heightPixels = dm.heightPixels;
		widthPixels = dm.widthPixels;
		
		ScreenSize screenSize = new ScreenSize();
		screenSize.setWidth(screenWidth);
		screenSize.setHeight(screenHeight);
		
		// Diagonal in inches, e.g. width 2.5 and height 4.0 give sqrt(6.25 + 16) ≈ 4.72, which is
		// not under 4, so the button keeps its width.
		ScreenInch = screenSize.getInch();
		Log.d("Fragment1", "screenWidth = " + screenWidth);

		listView_content1 = (TextView) view.findViewById(R.id.listView_content1);
		listView_content2 = (TextView) view.findViewById(R.id.listView_content2);
		listView_content3 = (TextView) view.findViewById(R.id.listView_content3);
		listView_content4 = (TextView) view.findViewById(R.id.listView_content4);
		connectionButton = (Button) view.findViewById(R.id.btn_connect);
		
		if(ScreenInch < 4){
			connectionButton.setWidth(150);
		}
		
		// Only when the first text starts with "SZOK" are all four resized, to width in inches
		// times 6 minus 1, truncated and in sp; e.g. 2.5 inches gives 14.
		if(listView_content1.getText().toString().substring(0, 4).equals("SZOK")){
			listView_content1.setTextSize((int)(screenWidth * 6 -1));
			listView_content2.setTextSize((int)(screenWidth * 6 -1));
			listView_content3.setTextSize((int)(screenWidth * 6 -1));
			listView_content4.setTextSize((int)(screenWidth * 6 -1));
		}

		// Must run after connectionButton is found above, since it attaches the click listener to
		// it.
		onClickListener();

		save = getActivity().getSharedPreferences(Constants.SAVE_POWER_SENSITIVITY_AREA, Context.MODE_PRIVATE);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// settings is only opened here, so SingleGuide, which writes to it, has to run after
		// onCreateView; the delayed message from onViewCreated keeps that order.
		settings = getActivity().getSharedPreferences(guide_text, Context.MODE_PRIVATE);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The guide runs 500 ms later through handler, after the view has been returned and
		// attached.
		handler.sendEmptyMessageDelayed(0, 500);
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	

	private void SingleGuide() {
      	connectionButton.setTag(1);
	
			new MaterialShowcaseView.Builder(getActivity())
			.setTarget(connectionButton)
			.setTitleText(getActivity().getResources().getString(R.string.BTN_MAIN_CONNECTION))
			.setDismissText(getActivity().getResources().getString(R.string.GUIDE_NEXT))
			.setContentText(getActivity().getResources().getString(R.string.GUIDE_CONNECT_C210))
			.setDelay(200)
			.singleUse("BLERFID.GUIDE1") // provide a unique ID used to ensure it is only shown once
			.setShape(new RectangleShape(0, 0))
			.show();
		// The flag is stored as false on every call, whether or not the single-use showcase was
		// actually displayed this time.
		settings.edit().putBoolean(guide_text, false).apply();
	}


	private void onClickListener() {
		connectionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// When Bluetooth is off or missing, CheckBlueTooth has already shown its own
				// prompt, so the click ends here.
				if (CheckBlueTooth() == false) {
					return;
				}
				
				if (true == isConnect) {
										View view2 = LayoutInflater.from(getActivity()).inflate(
							R.layout.alertdialog, null);
										final Dialog dialog = new Dialog(getActivity(), R.style.theme_dialog);
										AlertTitle = (TextView) view2.findViewById(R.id.text_title);
										((TextView) view2.findViewById(R.id.alert_text)).setText(getResources().getString(R.string.disconnect_device));
										AlertTitle.setText(getResources().getString(R.string.device_connect_text));
										btn_confirm = (Button) view2.findViewById(R.id.btn_confirm);
										btn_cancel = (Button) view2.findViewById(R.id.btn_cancel);
										
										dialog.setContentView(view2);
										dialog.show();
										
										
										btn_cancel.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												dialog.cancel();
											}
										});
										
										btn_confirm.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												// Disconnect is requested by broadcast, not a direct
												// BLETool call; this fragment's own receiver gets it
												// and resets isConnect and the button label.
												Intent BroadcastIntent_buffer = new Intent(BLETool.ACTION_GATT_DISCONNECTED);
												getActivity().sendBroadcast(BroadcastIntent_buffer);
												dialog.cancel();
											}
										});
					

				} else {
	
					View view2 = LayoutInflater.from(getActivity()).inflate(
							R.layout.alertdialog, null);
					final Dialog dialog = new Dialog(getActivity(), R.style.theme_dialog);
					AlertText = (TextView) view2.findViewById(R.id.alert_text);
					AlertTitle = (TextView) view2.findViewById(R.id.text_title);
					btn_confirm = (Button) view2.findViewById(R.id.btn_confirm);
					btn_cancel = (Button) view2.findViewById(R.id.btn_cancel);
					AlertTitle.setText(getResources().getString(
							R.string.ALERT_CONNECT));
					AlertText.setText(getResources().getString(
							R.string.ALERT_CONNECT_DIALOG));
					dialog.setContentView(view2);
					dialog.show();

					btn_cancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							dialog.cancel();
						}
					});

					btn_confirm.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Checked again because Bluetooth may have been switched off while the
							// prompt was open; if it is off, the prompt just closes and no search
							// starts.
							if (mBluetoothAdapter.isEnabled()){
								
								// Indeterminate and not cancelable, so it stays until a
								// RECEIVE_DATA or RECEIVE_NONE broadcast dismisses it.
								myPd_ring = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.searching_device), true);
								mBleTool.IniLeDevice();
							}
							dialog.cancel();
						}
					});
				}

			}

		});
	}

	/**
	 * Returns true only when an adapter exists and is enabled; otherwise it shows a non-cancelable
	 * prompt and returns false at once, without waiting for the user's answer.
	 */
	private boolean CheckBlueTooth() {
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			return true;
		}

		// Ask the user to turn Bluetooth on
		View view2 = LayoutInflater.from(getActivity()).inflate(
				R.layout.alertdialog3, null);
		final Dialog dialog = new Dialog(getActivity(), R.style.theme_dialog);
		TextView titleText = (TextView) view2.findViewById(R.id.text_title);
		Button confirmButton = (Button) view2.findViewById(R.id.btn_confirm);
		titleText.setText(getResources().getString(
				R.string.bluetooth_match));
		dialog.setContentView(view2);
		dialog.show();
		dialog.setCancelable(false);
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent enabler = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Started through the activity, so the result with request code 0 goes to the
				// activity's onActivityResult, not this fragment's.
				getActivity().startActivityForResult(enabler, 0);
				dialog.cancel();
			}
		});

		return false;
	}

	/**
	 * Holds width and height in inches; getInch gives the diagonal by Pythagoras.
	 */
	public static class ScreenSize {
		public float height;
		public float width;

		public ScreenSize() {

		}

		public void setWidth(float width) {
			this.width = width;
		}

		public void setHeight(float height) {
			this.height = height;
		}

		public double getInch() {
			// The float products are widened to double for Math.sqrt, so the diagonal keeps double
			// precision.
			double inch = Math.sqrt(width * width + height * height);

			return inch;

		}

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate. Every created instance must reach here, or its
		// receiver, and the one its BLETool registered on connecting, stay registered.
		getActivity().unregisterReceiver(mGattUpdateReceiver);
		// Released after this fragment's receiver is unregistered, so no BLETool broadcast reaches
		// it past this point.
		mBleTool.onDestroy();
		// A guide still waiting would run with no activity.
		handler.removeMessages(0);
		
		
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null action matches none of the branches below, since each compares by calling
			// equals on the constant.
			final String action = intent.getAction();

			if (BLETool.ACTION_GATT_RECEIVE_DATA.equals(action)) {
				Log.i("BLETool", "ACTION_GATT_RECEIVE_DATA");

				// Set before the UI updates, so a tap on the button after this opens the
				// disconnect prompt.
				Fragment1.isConnect = true;
				// Marks the link as connected, switches the button to disconnect, and shows a
				// confirmation that only its button closes. myPd_ring is null until this instance
				// has started a search.
				if (myPd_ring != null)
					myPd_ring.dismiss();
				
				connectionButton.setText(getResources().getString(R.string.BTN_MAIN_DISCONNECTION));
				View view2 = LayoutInflater.from(getActivity()).inflate(
						R.layout.alertdialog3, null);
				final Dialog dialog = new Dialog(getActivity(), R.style.theme_dialog);
				TextView titleText = (TextView) view2.findViewById(R.id.text_title);
				Button confirmButton = (Button) view2.findViewById(R.id.btn_confirm);
				titleText.setText(getResources().getString(
						R.string.device_connect));
				dialog.setContentView(view2);
				dialog.show();
				dialog.setCancelable(false);
				
				confirmButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				});

			} else if (BLETool.ACTION_GATT_RECEIVE_NONE.equals(action)) {

				Log.i("BLETool", "ACTION_GATT_RECEIVE_NONE");
				Fragment1.isConnect = false;
				
				if (myPd_ring != null)
					myPd_ring.dismiss();
			
				// The label returns to connect and a plain AlertDialog reports the failure; its OK
				// button only closes it.
				connectionButton.setText(getResources().getString(R.string.BTN_MAIN_CONNECTION));
				String stringReConnect = getResources().getString(R.string.device_reconnect);
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
	            alertDialog.setMessage(stringReConnect);
	            alertDialog.setPositiveButton(getResources().getString(R.string.ALERT_OK), 
	                new DialogInterface.OnClickListener() 
	                {                      
	                    public void onClick(DialogInterface arg0, int arg1) 
	                    {
	                    	// 什麼事都不做
	                    }
	                });
	            alertDialog.create().show();
			} else if (BLETool.ACTION_GATT_CONNECTED.equals(action)) {
				// The connected and data-available steps only change the progress dialog's
				// message, when this instance has one.
				if (myPd_ring != null)
					myPd_ring.setMessage(getActivity().getResources().getString(R.string.searched_device));
			
			} else if (BLETool.ACTION_DATA_AVAILABLE.equals(action)) {
				
				if (myPd_ring != null)
					myPd_ring.setMessage(getActivity().getResources().getString(R.string.reading_device));
				
			} else if (BLETool.ACTION_GATT_DISCONNECTED.equals(action)) {
				// On disconnect only the flag and label change; no dialog appears and myPd_ring is
				// left as it is.
				Fragment1.isConnect = false;
				connectionButton.setText(getResources().getString(R.string.BTN_MAIN_CONNECTION));
			}
			else if ("GuideIsClick".equals(action)){
				// "GuideIsClick" is both the action and the extra key; any step other than 1 is
				// ignored.
				Bundle bundle = intent.getExtras();
				int step = bundle.getInt("GuideIsClick");
				if (step == 1){
					// Requires the host activity to be MainActivity, or the cast throws.
					MainActivity activity = (MainActivity) getActivity();
					activity.ToFragment(2);
					activity.SetTransfer(true);
				}
			}
		}
	};

	/**
	 * Static because it uses no instance state; it matches exactly the six actions onReceive
	 * handles.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() { // 過濾器
		final IntentFilter intentFilter = new IntentFilter();
		
		intentFilter.addAction("GuideIsClick");
		intentFilter.addAction(BLETool.ACTION_GATT_RECEIVE_DATA);
		intentFilter.addAction(BLETool.ACTION_GATT_RECEIVE_NONE);
		intentFilter.addAction(BLETool.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BLETool.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BLETool.ACTION_DATA_AVAILABLE);
		
		return intentFilter;

	}
}
