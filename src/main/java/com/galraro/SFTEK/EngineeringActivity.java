/*
 * Runs the engineering screen for a BLE reader: it connects through ReaderListActivity, starts a
 * matching run, fires a tag read and shows each value the reader reports. BLEToolEngineering
 * reports by broadcast, and mGattUpdateReceiver routes each value to a view using two step
 * counters, receive and Send. Step 4 repeats once for each entry in the frequency table of the
 * chosen area and band. A one-second timer shows the elapsed time of a run and ends it at two
 * minutes. The isConnect and isSetting flags gate which buttons act.
 */
package com.galraro.SFTEK;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.galraro.SFTEK.BLE.AreaFrequency;
import com.galraro.SFTEK.BLE.BLEToolEngineering;

public class EngineeringActivity extends Activity implements View.OnClickListener ,AdapterView.OnItemSelectedListener{
	/**
	 * Length of the frequency table for the chosen area and band, taken when start is pressed;
	 * step 4 of both counters repeats until its row count reaches this.
	 */
	private int frequencyArrayLength=0;
	/**
	 * Index of the next incoming value. It picks both the extra key "receiveNumber"+receive and
	 * the target view: 0 is the reader address, 1 to 5 are settings, and 6 is the matching result
	 * that ends a run.
	 */
	private int receive=0;
	/**
	 * Index of the next outgoing value. It reads the extra "SendNumber"+Send and has no address
	 * step, so it starts at 1.
	 */
	private int Send=1;
	/**
	 * Counts the received frequency rows and the sent frequency rows added to layout_frequencies,
	 * compared against frequencyArrayLength.
	 */
	private int frequencies=0;
	private int frequencies_send=0;
	private BleApp bleApp;
	/**
	 * Set by the "ConnectSuccess" broadcast or by step 6, and cleared by close or
	 * ACTION_GATT_RECEIVE_NONE; isSetting blocks a second start while a run is going.
	 */
	private boolean isConnect=false;
	private boolean isSetting=false;
	private LinearLayout layout_frequencies;
	protected TextView text_address;
	protected TextView  text_power_send,text_power_receive;
	protected TextView  text_sensitivity_send,text_sensitivity_receive;
	protected TextView  text_interval_send,text_interval_receive;	
	protected TextView  text_frequency;
	protected TextView  text_area_send,text_area_receive;
	protected TextView  text_matching_send,text_matching_receive;	
	protected TextView  text_EPC;
	protected TextView  text_TID;
	protected Button  btn_start,btn_read,btn_connect,btn_close,btn_clear;
	private Long startTime;
	protected Spinner spinner_power,spinner_area,spinner_band;
	/**
	 * Public static, so these are reachable without an instance; onItemSelected overwrites them,
	 * and area's default of 5 matches the spinner's initial selection.
	 */
	public static  int area=5;
	public static  String str_power;
	public static  int band;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_engineering);		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 a receiver can be flagged as not exported, so only broadcasts from
			// this app reach it; below that ContextCompat does the same with a signature permission.
			registerReceiver(mGattUpdateReceiver,makeGattUpdateIntentFilter(),Context.RECEIVER_NOT_EXPORTED);
		} else {
			ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
		}		
		// The cast needs BleApp to be the manifest's application class, or it throws
		// ClassCastException; the tool object is stored there so that other screens share it.
		this.bleApp = (BleApp) getApplicationContext();
		this.bleApp.mBleToolEngineering=new BLEToolEngineering(this);
		iniView();		
	}

	private void iniView() {
		btn_start=(Button) this.findViewById(R.id.btn_start);
		btn_start.setOnClickListener(this);
		btn_read=(Button) this.findViewById(R.id.btn_read);		
		btn_read.setOnClickListener(this);
		btn_connect=(Button) this.findViewById(R.id.btn_connect);
		btn_connect.setOnClickListener(this);
		btn_close=(Button) this.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(this);
		btn_clear=(Button) this.findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(this);
		
		layout_frequencies=(LinearLayout) this.findViewById(R.id.layout_frequencies);
		text_address=(TextView) this.findViewById(R.id.text_address);
		text_power_send=(TextView) this.findViewById(R.id.text_power_send);
		text_power_receive=(TextView) this.findViewById(R.id.text_power_receive);
		text_sensitivity_send=(TextView) this.findViewById(R.id.text_sensitivity_send);
		text_sensitivity_receive=(TextView) this.findViewById(R.id.text_sensitivity_receive);		
		text_interval_send=(TextView) this.findViewById(R.id.text_interval_send);
		text_interval_receive=(TextView) this.findViewById(R.id.text_interval_receive);
		text_frequency=(TextView) this.findViewById(R.id.text_frequency);
		text_area_send=(TextView) this.findViewById(R.id.text_area_send);
		text_area_receive=(TextView) this.findViewById(R.id.text_area_receive);
		text_matching_send=(TextView) this.findViewById(R.id.text_matching_send);
		text_matching_receive=(TextView) this.findViewById(R.id.text_matching_receive);
		text_EPC=(TextView) this.findViewById(R.id.text_EPC);
		text_TID=(TextView) this.findViewById(R.id.text_TID);
		
		spinner_power=(Spinner) this.findViewById(R.id.spinner_power);
		spinner_area=(Spinner) this.findViewById(R.id.spinner_area);
		spinner_band=(Spinner) this.findViewById(R.id.spinner_band);
		// Positions in these label arrays are the indexes onItemSelected switches on, so
		// reordering labels changes the values sent.
		final ArrayAdapter<String> power = new ArrayAdapter<>
		(this,R.layout.spinner_bank_mode, new String[] { "30dbm", "22dBm", "20dbm" ,"15dbm" });		
		final ArrayAdapter<String> area = new ArrayAdapter<>
		(this,R.layout.spinner_bank_mode, new String[] { "Europe", "Japan", "USA" ,"China" ,"Korea", "Taiwan", "Indonesia", "Malaysia", "Singapore" });	
		final ArrayAdapter<String> band = new ArrayAdapter<>
		(this,R.layout.spinner_bank_mode, new String[] { "A", "B"  });	
		
		power.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		area.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		band.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
		spinner_power.setAdapter(power);
		spinner_area.setAdapter(area);
		spinner_band.setAdapter(band);
		
		spinner_power.setOnItemSelectedListener(this);
		spinner_area.setOnItemSelectedListener(this);
		spinner_band.setOnItemSelectedListener(this);
		 // The listener is registered before the selection is set, so these defaults reach
		 // str_power and area through onItemSelected.
		 spinner_power.setSelection(1);
		 spinner_area.setSelection(5);
	}
	public void setVibrate( int milliseconds) {
		 Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		 myVibrator.vibrate(milliseconds);
    }
	
	/**
	 * Resets the counters for a new run. receive starts at 1 because the address step is only
	 * expected after connecting, where btn_connect sets it back to 0.
	 */
	private void IniLeProgram(){	
		receive=1;
		Send=1;
		frequencies=0;
		frequencies_send=0;
	}
	
	
	@Override
	public void onClick(View sourceView) {
		switch (sourceView.getId()) {
		case R.id.btn_read:
			if(isConnect){
				bleApp.mBleToolEngineering.FireDevice();
				Toast.makeText(this, "開始燒雞", Toast.LENGTH_SHORT).show();	
			}else{
				Toast.makeText(this, "設備未連線", Toast.LENGTH_SHORT).show();	
			}
			break;			
		case R.id.btn_start:
			if(isConnect){
				if(!isSetting){
					// The table length is taken before MatchingMachine is called, so the step-4
					// comparisons use the area and band chosen now. The broadcast receiver runs on
					// the main thread, so the counter reset below finishes before any reply is
					// handled.
					frequencyArrayLength=AreaFrequency.GetAreaArray(area,band).length;
					bleApp.mBleToolEngineering.MatchingMachine();
					Toast.makeText(this, "設定開始", Toast.LENGTH_SHORT).show();	
					isSetting=true;
					// startTime has to be set before the timer is posted, because run() subtracts
					// it.
					startTime = System.currentTimeMillis();
					handler.post(updateTimer);
					IniLeProgram();
				}
				else{
					Toast.makeText(this, "設定中,請稍候", Toast.LENGTH_SHORT).show();	
				}
			}else{
				Toast.makeText(this, "請先連線設備", Toast.LENGTH_SHORT).show();	
			}
			break;		
		case R.id.btn_connect:
			if(!isConnect){
				Intent devicelist_intent = new Intent(this,com.galraro.SFTEK.ReaderListActivity.class);
			    startActivity(devicelist_intent);
			    IniLeProgram();
			    // The connect path expects the reader address first, so receive goes back to step
			    // 0 after the reset.
			    receive=0;
			    ClearText();
			}else{
				Toast.makeText(this, "設備已連線", Toast.LENGTH_SHORT).show();
			}
			break;	
		case R.id.btn_close:
			// Disconnect is sent whether or not isConnect is set.
			this.bleApp.mBleToolEngineering.Disconnect();
			Toast.makeText(this, "連線斷開", Toast.LENGTH_SHORT).show();	
			isConnect=false;
			break;	
		case R.id.btn_clear:			
			ClearText();
			break;	
		default:
			break;
		}

	}
	/**
	 * Removes the dynamic frequency rows, then re-adds the placeholder text_frequency. Step 4
	 * removes that placeholder again before its first row.
	 */
	private void ClearText(){		
	    layout_frequencies.removeAllViews();
	    layout_frequencies.addView(text_frequency);	    
	    text_power_receive.setText("");
		text_sensitivity_receive.setText("");
		text_interval_receive.setText("");
	    text_frequency.setText("");
	    text_area_receive.setText("");
	    text_matching_receive.setText("");
	    text_EPC.setText("");
		text_TID.setText("");
	    text_power_send.setText("");
		text_sensitivity_send.setText("");
		text_interval_send.setText("");
		text_area_send.setText("");
		text_matching_send.setText("");
		text_address.setText("");
	}
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A switch on a null String throws NullPointerException, so every broadcast reaching
			// this receiver must carry an action.
			final String action = intent.getAction();			
			switch (action) {
			case BLEToolEngineering.ACTION_SEND_DATA:
				// The key follows the counter; with Send at 3 it reads "SendNumber3" into the
				// interval view.
				String strSendNumber=intent.getExtras().getString("SendNumber"+ Send);
				if (Send==1) {
					text_power_send.setText(strSendNumber);
				}
				else if (Send==2) {	
					text_sensitivity_send.setText(strSendNumber);
				}
				else if (Send==3) {	
					text_interval_send.setText(strSendNumber);		
				}				
				else if (Send==4) {	
					// The placeholder is removed only before the first sent row, so rows build up
					// one per broadcast.
					if( frequencies_send==0){
						layout_frequencies.removeView(text_frequency);
					}
					TextView t = new TextView(EngineeringActivity.this);	    	    
		    	    t.setTextColor(getResources().getColor(R.color.red));  
		    	    t.setBackground(EngineeringActivity.this. getResources().getDrawable(R.drawable.textview_background2)); 
		    	    t.setTextSize(12);
		    	    t.setText(strSendNumber);
		    	    layout_frequencies.addView(t);  
		    	    frequencies_send++;					
				}				
				else if (Send==5) {	
					text_area_send.setText(strSendNumber);		
				}	
				else if (Send==6) {	
					text_matching_send.setText(strSendNumber);		
				}	
					
				// Step 4 repeats until the sent rows equal the table length and receive has also
				// reached 4. With a length of 4, the fourth sent row moves Send to 5 only if
				// receive is at 4; otherwise the next send broadcast adds a fifth red row.
				if(Send!=4){
					Send++;
				}
				else{
					if(receive==4&&frequencies_send==frequencyArrayLength){
						Send++;
					}
				}			
	
				break;			
			case BLEToolEngineering.ACTION_RECEIVE_DATA:
				// Same routing as the send branch: with receive at 0 it reads "receiveNumber0"
				// into the address view. Received frequency rows are blue, sent ones red.
				String strReceive=intent.getExtras().getString("receiveNumber"+receive);	
				Log.e("ACTION_RECEIVE_DATA", "receiveNumber"+receive);
				if (receive==0) {
					text_address.setText(strReceive);
				}
				else if (receive==1) {
					text_power_receive.setText(strReceive);	
				}
				else if (receive==2) {	
					text_sensitivity_receive.setText(strReceive);
				}
				else if (receive==3) {	
					text_interval_receive.setText(strReceive);		
				}				
				else if (receive==4) {					
					if(frequencies==0){
						layout_frequencies.removeView(text_frequency);
					}
					TextView t = new TextView(EngineeringActivity.this);	    	    
		    	    t.setTextColor(getResources().getColor(R.color.blue));  
		    	    t.setBackground(EngineeringActivity.this. getResources().getDrawable(R.drawable.textview_background2)); 
		    	    t.setTextSize(12);
		    	    t.setText(strReceive);
		    	    layout_frequencies.addView(t);  
		    	    frequencies++;
					
				}				
				else if (receive==5) {	
					text_area_receive.setText(strReceive);		
				}	
				else if (receive==6) {
					// Step 6 closes the run: it stops the timer before its text is replaced by the
					// result, frees the start button and marks the reader as connected.
					handler.removeCallbacks(updateTimer);
					text_matching_receive.setText(strReceive);
					setVibrate(1000);
					Toast.makeText(EngineeringActivity.this, "設定成功", Toast.LENGTH_SHORT).show();	
					isSetting=false;
					isConnect=true;	
				}	
					
				if(receive!=4){
					receive++;
				}
				else{
					// Received frequency rows stop at the table length. With a length of 3, the
					// third row makes frequencies 3 and moves receive to 5, the area step.
					if(receive==4&&frequencies==frequencyArrayLength){						
						receive++;
					}
				}				
	
				break;
			case BLEToolEngineering.ACTION_GATT_RECEIVE_NONE:
				// The failure toast is skipped while no reader address is known, but the connected
				// flag is cleared either way.
				if(!BLEToolEngineering.str_reader_address.equals("")){
			    	Toast.makeText(EngineeringActivity.this, "連線失敗", Toast.LENGTH_SHORT).show();	
			    }
				isConnect=false;				
				break;
			// A read timeout clears the previous tag values, so stale EPC and TID aren't shown as
			// the current read.
			case BLEToolEngineering.LOAD_RECEIVER_TIMEOUT:
				Toast.makeText(EngineeringActivity.this, "讀取失敗", Toast.LENGTH_SHORT).show();				
				text_EPC.setText("");
				text_TID.setText("");
				break;
			case BLEToolEngineering.GET_RECEIVER_DATA:
				String epc;
				String tid;
				Bundle mLoadDataData = intent.getExtras();
				epc=mLoadDataData.getString("GET_DATA_EPC");				
				tid=mLoadDataData.getString("GET_DATA_TID");
	
				text_EPC.setText(epc);
				text_TID.setText(tid);
				break;
			// A plain string action, which must match the action in the broadcast being sent,
			// because no constant is shared here.
			case "ConnectSuccess":
				Toast.makeText(EngineeringActivity.this, "連線成功", Toast.LENGTH_SHORT).show();
				isConnect=true;
				break;
				
			default:
				break;
			}
		}
	};

	 /**
	  * The no-argument Handler binds to the looper of the thread that builds the activity, the
	  * main thread, so handleMessage may touch views.
	  */
	 private Handler handler = new Handler() {  	    	
 	    @Override  	        
 	    public void handleMessage(Message msg) {  
 	    	 // Reached only from updateTimer at the two-minute mark. Removing the callback stops
 	    	 // the clock there, and the run is over, so start may be pressed again.
 	    	 handler.removeCallbacks(updateTimer);
 	    	 isSetting=false;
 	    	 Toast.makeText(EngineeringActivity.this, "Times up", Toast.LENGTH_SHORT).show();
 	         super.handleMessage(msg);
 	    }  
 	}; 
 	 
 	/**
 	 * Shows minutes and seconds since startTime, then schedules itself again in one second. With
 	 * 125000 ms elapsed it shows "2:5", since seconds are not zero-padded.
 	 */
 	private Runnable updateTimer = new Runnable() {
		public void run() {
			Long spentTime = System.currentTimeMillis() - startTime;
			Long minius = (spentTime/1000)/60;
			Long seconds = (spentTime/1000) % 60;
			text_matching_receive.setText(minius+":"+seconds);
			handler.postDelayed(this, 1000);	
			// At the two-minute mark it messages the handler, which removes the run just re-posted
			// above and so stops the clock.
			if(minius==2 ){			
				handler.sendEmptyMessage(0);
			}		
		}

		};

	/**
	 * Lists every action the receiver's switch handles; an action left out here never reaches
	 * onReceive.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BLEToolEngineering.GET_RECEIVER_DATA);
		intentFilter.addAction(BLEToolEngineering.LOAD_RECEIVER_TIMEOUT);
		intentFilter.addAction(BLEToolEngineering.ACTION_GATT_RECEIVE_NONE);
		intentFilter.addAction(BLEToolEngineering.ACTION_RECEIVE_DATA);
		intentFilter.addAction(BLEToolEngineering.ACTION_SEND_DATA);
		intentFilter.addAction("ConnectSuccess");		
		return intentFilter;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {		
		case R.id.spinner_area:
            area=position;
		 break;		
		case R.id.spinner_power:
			switch (position) {
			// Each code is the two-digit hex of the labelled dBm value at that position; 0x1E is
			// 30, so position 0, "30dbm", gives "1E".
			case 0:
				str_power="1E";
				break;
			case 1:
				str_power="16";
				break;
			case 2:
				str_power="14";
				break;
			case 3:
				str_power="0F";
				break;
	
			default:
				break;
			}
			break;
		case R.id.spinner_band:			
            band=position;
			break;
			
		default:
			break;
			
		}	
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers are unregistered, and the timer is stopped, so no callback updates this
		// activity's views after it is destroyed.
		this.bleApp.mBleToolEngineering.unregisterReceiver();
		unregisterReceiver(mGattUpdateReceiver);
		handler.removeCallbacks(updateTimer);
	}
}
