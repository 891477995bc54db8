/*
 * Drives a Bluetooth LE RFID reader for an engineering screen. It scans for devices advertising
 * the name "BLERFID", connects to the one whose address matches str_reader_address, and then steps
 * the reader through a fixed chain of configuration commands. GATT callbacks do no work
 * themselves: they rebroadcast each event as an Intent through mContext, and mGattUpdateReceiver
 * handles those Intents, so IniLeDevice or IniLeDevice2 must register that receiver before a scan
 * can lead anywhere. Commands go out through write on service FF20, characteristic FF21, and
 * replies arrive as notifications on FF22. ButtonFlag, frequenciesLevel and the shared response
 * field carry state from one reply to the next, and progress is reported as numbered
 * ACTION_SEND_DATA and ACTION_RECEIVE_DATA broadcasts.
 */
package com.galraro.SFTEK.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.galraro.SFTEK.CommandManager;
import com.galraro.SFTEK.Constants;
import com.galraro.SFTEK.EngineeringActivity;

import java.util.List;
import java.util.UUID;

public class BLEToolEngineering extends Service{
	//param
	final private static String SUCCESS_RESPONSE 	= "000E"; 
	
	//BLE UUID
	protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	//Object
	private CommandManager mCommandMgr;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set on every scan result whatever its name, so it holds the last advertiser seen; Disconnect
	 * and the initialisers only use it as a non-null check alongside mBluetoothGatt.
	 */
	private BluetoothDevice mBluetoothDevice;			//藍芽裝置
	/**
	 * Non-null from the connectGatt call in the scan callback until Disconnect or an initialiser
	 * clears it; writes, notification setup and service discovery all go through it.
	 */
	private BluetoothGatt mBluetoothGatt;				//0.藍芽連接器
	
	public boolean mDataGet = false;
	/**
	 * Captured from the adapter in the constructor and cleared by IniLeProgram; no code here sets
	 * it back to true.
	 */
	public boolean mBluetoothEnable = false;
	/**
	 * isReceiver and isRegister both mark the receiver as registered: IniLeDevice checks only
	 * isReceiver, IniLeDevice2 checks both, and unregisterReceiver clears both so the next
	 * initialiser registers again.
	 */
	private boolean isReceiver = false;
	private boolean isRegister = false;
	/**
	 * Chooses what follows service discovery: true (set by IniLeDevice2) only restarts the reader
	 * and broadcasts "ConnectSuccess", false (set by IniLeDevice) also starts the configuration
	 * chain.
	 */
	private boolean isJustConnect = false;
	/**
	 * Becomes true only when the receiver handles ACTION_GATT_CONNECTED; the scan timeout reads it
	 * to decide whether to stop scanning and report that no reader connected.
	 */
	private boolean mConnected = false;
	/**
	 * Shared by the receiver and broadcastUpdateSend: it holds the last reply as a compact hex
	 * string, and each reported command overwrites it with that command's hex.
	 */
	private String response;
	private String epc;
	private String tid;
	/**
	 * Selects how replies are read: 1 runs the configuration chain, 3 checks the reply to
	 * FireDevice, and 0 (set on LOAD_RECEIVER_TIMEOUT) lets replies pass without action.
	 */
	private int ButtonFlag;
	/**
	 * Index of the next frequency entry to send during the chain; IniLeProgram resets it to 0.
	 */
	private int frequenciesLevel = 0;
	private Handler mHandler;

	private Context mContext = null;
	private static final long SCAN_PERIOD = 4000;
	/**
	 * Static, so one value holds across instances; empty means the scan only lists readers,
	 * otherwise only the reader with this address is connected.
	 */
	public static String str_reader_address = "";
	/**
	 * StartSecond and ReadSecond are passed to Thread.sleep, so they are milliseconds: 200 between
	 * setup steps, 400 inside FireDevice.
	 */
	private int StartSecond = 200;
	private int ReadSecond = 400;
	protected Thread readThread;


	/**
	 * BLETool ( Constructor )
	 * @param mContext - 應用程式 Context 
	 */
	public BLEToolEngineering(Context mContext){
		this.mContext = mContext;
		mHandler = new Handler();
		mCommandMgr = new CommandManager();
		// The enabled state is read once here; each initialiser and MatchingMachine check the
		// adapter again before acting.
		final BluetoothManager bluetoothManager = (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		mBluetoothEnable  = mBluetoothAdapter.isEnabled();	
	}
	
	/**
	 * IniLeDevice API
	 * 初始化 BLE裝置
	 */		
	public void IniLeDevice(){
		// Registers whenever isReceiver is false and sets isRegister as well, so a later
		// IniLeDevice2 will not register the same receiver a second time.
		if(!isReceiver){
			Log.i("BLETool", "RegisterReceiver");
			registerGattUpdateReceiver();
			isRegister = true;
			isReceiver = true;
		}
		
		
		if (mBluetoothAdapter.isEnabled()){
			try{
				Log.d("BLETool", "mConnected = " + mConnected);
				// Any earlier link is dropped first, so mBluetoothGatt stays null until the scan
				// callback stores the new connectGatt result.
				if(mBluetoothDevice != null && mBluetoothGatt != null){
					mBluetoothGatt.close();
					mBluetoothGatt.disconnect();
					mBluetoothGatt = null;
				}
				
				// Clears the frequency index and mConnected before scanning; the timeout posted by
				// scanLeDevice only stops the scan while mConnected is still false.
				IniLeProgram();
				// False sends discovery down the branch that sets ButtonFlag to 1 and begins the
				// chain with the power command.
				isJustConnect = false;
				//Start to scan BLE
				scanLeDevice(true);
			}catch(Exception e){ e.printStackTrace(); }	
		}
	}
	
	/**
	 * IniLeDevice2 API
	 */	
	public void IniLeDevice2(){
		if(!isReceiver){
			Log.i("BLETool", "RegisterReceiver");
			// Registration is skipped when IniLeDevice already registered the receiver, even if
			// isReceiver was cleared meanwhile.
			if(!isRegister)
				registerGattUpdateReceiver();
			
			isReceiver = true;
		}
		
		if (mBluetoothAdapter.isEnabled()){
			try{
				Log.d("BLETool", "mConnected = " + mConnected);
				if(mBluetoothDevice != null && mBluetoothGatt != null){
					mBluetoothGatt.close();
					mBluetoothGatt.disconnect();
					mBluetoothGatt = null;
				}
				IniLeProgram();
				// True makes discovery end with Stop, Start and "ConnectSuccess", without the
				// configuration chain.
				isJustConnect = true;
				//Start to scan BLE
				scanLeDevice(true);
			}catch(Exception e){ e.printStackTrace(); }	
		}
	}
	
	/**
	 * MatchingMachine API
	 */		
	public void MatchingMachine(){
		if (mBluetoothAdapter.isEnabled()){
			try{
				if(mBluetoothDevice != null && mBluetoothGatt != null){
					// Restarts the chain on an existing link: the power command's reply is the
					// first one handled under ButtonFlag 1, and it is reported as send step 1.
					ButtonFlag = 1;
					write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Engineering_Power(EngineeringActivity.str_power));	
					broadcastUpdateSend(1, mCommandMgr.getCmd_Engineering_Power(EngineeringActivity.str_power));
				}
				
				// Runs after the write and resets frequenciesLevel to 0 for the frequency steps;
				// it also clears mConnected.
				IniLeProgram();
			}catch(Exception e){ e.printStackTrace(); }	
		}
	}
	
	/**
	 * scanLeDevice Function
	 * @param enable(boolean) true do scan Devices
	 */
	public void scanLeDevice(final boolean enable) {
		// When enable is false nothing happens; an active scan is not stopped here.
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!mConnected) {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						broadcastUpdate(ACTION_GATT_RECEIVE_NONE);
					}
				}
			}, SCAN_PERIOD);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} 	
	}	
	
	/**
	 * Device scan callback.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			
			mBluetoothDevice = device;
			//Show My Devices Name and Address
			Log.d("DEVICE", "DEVICE = " + mBluetoothDevice.getName() + " Address = " + mBluetoothDevice.getAddress());
			// Only devices named exactly "BLERFID" are considered; a null name is rejected before
			// equals is called.
			if(mBluetoothDevice.getName() != null && (mBluetoothDevice.getName().equals("BLERFID"))) {
				// With no chosen address, each advertisement from such a reader is broadcast as
				// ACTION_READER_LIST with address and RSSI, so one reader can be reported many
				// times during the scan.
				if(str_reader_address.equals("")){
					Intent intent = new Intent(ACTION_READER_LIST);
					intent.putExtra("ADDRESS", mBluetoothDevice.getAddress());
					intent.putExtra("RSSI", Integer.toString(rssi));
					mContext.sendBroadcast(intent);
				} else if(mBluetoothDevice.getAddress().equals(str_reader_address)){
					broadcastUpdateReceive(0, mBluetoothDevice.getAddress() + "    RSSI = " + rssi);
					
					// The captured parameter device, not the field, is connected, so later scan
					// results that overwrite mBluetoothDevice do not change the target;
					// autoConnect is false, so the attempt is direct.
					new Thread(new Runnable(){
						public void run(){
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
							//Create Connect
							mBluetoothGatt = device.connectGatt(BLEToolEngineering.this, false, mGattCallback);
						}
					}).start();
				}
			}
		}
	};
	
    
    /**
     * Connect Gatt Callback
     * Broadcasts connection changes, discovered services and characteristic changes.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                int newState) {
            String intentAction;
            // Only CONNECTED and DISCONNECTED are forwarded; status is not checked and other
            // states send nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                broadcastUpdate(intentAction);
            }  
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery moves the flow on; on failure the link stays open and no
            // command is sent.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w("BLETool", "onServicesDiscovered received: " + status);
            }
        }
        
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	Log.i("BLETool", "onCharacteristicRead");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
        	// Each notification is a reader reply; broadcastUpdate packs it as text plus hex into
        	// EXTRA_DATA for the receiver.
        	Log.i("BLETool", "onCharacteristicChanged");
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
        
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status) {
        	// Only logs; the setup threads do not wait for this callback but rely on fixed sleeps.
        	Log.d("BLETool", "onDescriptorWrite STATUS:" + status);   
        	super.onDescriptorWrite(gatt, descriptor, status);
        }

    };
	
    /**
     *  Handles the broadcast GATT events, e.g. connection change, services discovered and received data.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            // Receiver callbacks run on the main thread, so connection state and service discovery
            // are handled there rather than on the thread that delivered the GATT callback.
            if (ACTION_GATT_CONNECTED.equals(action)) {
            	Log.i("BLETool", "ACTION_GATT_CONNECTED");
            	mConnected = true;
                mBluetoothGatt.discoverServices();
            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
            	Log.i("BLETool", "ACTION_GATT_DISCONNECTED");
            	// Disconnect closes and nulls mBluetoothGatt, so a new link needs another scan
            	// through IniLeDevice or IniLeDevice2.
            	Disconnect();
            	mConnected = false;             
            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            	Log.i("BLETool", "ACTION_GATT_SERVICES_DISCOVERED");
                
            	if(isJustConnect){
            		// A worker thread carries the sleeps: 200 ms before enabling notifications, 1
            		// s for the descriptor write, then 200 ms between Stop and Start.
            		// BluetoothGatt returns false for a request issued while another is pending,
            		// so these gaps keep each request from being dropped.
            		new Thread(new Runnable(){
   					@Override
   					public void run() {
   						threadSleep(StartSecond);
       					setCharacteristicNotification(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF22), true);
   						threadSleep1s();
   						write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Stop());
       					threadSleep(StartSecond);
       					write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Start());
   						broadcastUpdate("ConnectSuccess");
   						isJustConnect = false;
   					}
   				}).start();
            	} else {
            		// Set before the thread starts so the reply to the power command sent at the
            		// end is read by the chain.
            		ButtonFlag = 1;
            		new Thread(new Runnable(){
            			@Override
            			public void run() {
            				threadSleep(StartSecond);
            				setCharacteristicNotification(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF22), true);
            				threadSleep1s();
            				write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Stop());
            				threadSleep(StartSecond);
            				write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Start());
            				threadSleep(StartSecond);
            				write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Engineering_Power(EngineeringActivity.str_power));
            				broadcastUpdateSend(1, mCommandMgr.getCmd_Engineering_Power(EngineeringActivity.str_power));
            			}
            		}).start();
            	}
            } else if (ACTION_DATA_AVAILABLE.equals(action)) {
            	Log.i("BLETool", "ACTION_DATA_AVAILABLE");
            	response = intent.getStringExtra(EXTRA_DATA);
            	// Keeps only the hex part of EXTRA_DATA. Trace: bytes 0x41 0x42 arrive as "AB\n41
            	// 42 "; the text after the last newline is "41 42 ", dropping the final character
            	// gives "41 42", and removing spaces gives "4142".
            	response = response.substring(response.lastIndexOf("\n") + 1, response.length() - 1).trim().replaceAll(" ", "");
            	Log.d("BLETool","Receiver Data:" + response);
            	// The frequency table is rebuilt on every reply from EngineeringActivity.area and
            	// band, so the steps use whatever selection is current.
            	if(ButtonFlag == 1){
            		int[] IntegeFrequency = AreaFrequency.GetAreaArray(EngineeringActivity.area, EngineeringActivity.band);
            		String[] Frequency = HexFrequency(IntegeFrequency);
            		String[] FrequencyAddress = HexFrequencyAddress(Frequency.length);
            		// Characters 4 to 8 are the hex of the reply's third and fourth bytes; each
            		// value matched here triggers the next send: sensitivity, interval, the
            		// frequency entries, area and the final matching command.
            		if(response.substring(4, 8).equals("0000")){
            			broadcastUpdateReceive(1, response);
            			write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Engineering_Sensitivity());
            			broadcastUpdateSend(2, mCommandMgr.getCmd_Engineering_Sensitivity());
            		} else if(response.substring(4, 8).equals("0001")){
            			broadcastUpdateReceive(2, response);
            			write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Engineering_interval());
            			broadcastUpdateSend(3, mCommandMgr.getCmd_Engineering_interval());
            		} else if(response.substring(4, 8).equals("0003")){
            			broadcastUpdateReceive(3, response);
            			// The first entry goes out with address FrequencyAddress[0];
            			// frequenciesLevel becomes 1 so the following "0013" replies send the
            			// rest.
            			write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Engineering_frequencies(FrequencyAddress[0],Frequency[0]));
            			broadcastUpdateSend(4, mCommandMgr.getCmd_Engineering_frequencies(FrequencyAddress[0],Frequency[0]));
            			frequenciesLevel++;
            		} else if(response.substring(4, 8).equals("0013") && frequenciesLevel <= Frequency.length-1){
            			broadcastUpdateReceive(4, response);
            			write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Engineering_frequencies(FrequencyAddress[frequenciesLevel],Frequency[frequenciesLevel]));
            			broadcastUpdateSend(4, mCommandMgr.getCmd_Engineering_frequencies(FrequencyAddress[frequenciesLevel],Frequency[frequenciesLevel]));
            			frequenciesLevel++;
            		} else if(response.substring(4, 8).equals("0013") && frequenciesLevel == Frequency.length){
            			broadcastUpdateReceive(4, response);
            			int band = EngineeringActivity.band;
            	        int area = EngineeringActivity.area;
            			// Band and area go out as lowercase hex with no padding; band 10 becomes
            			// "a".
            			write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Engineering_Area(Integer.toHexString(band), Integer.toHexString(area)));
            			broadcastUpdateSend(5, mCommandMgr.getCmd_Engineering_Area(Integer.toHexString(band), Integer.toHexString(area)));
            		} else if(response.substring(4, 8).equals("0009")){
            			broadcastUpdateReceive(5, response);
            			write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Engineering_MATCHING());
            			broadcastUpdateSend(6, mCommandMgr.getCmd_Engineering_MATCHING());
            		} else if(response.substring(4, 8).equals("000B")){
            			// The reply to the matching command is reported as step 6 and nothing more
            			// is sent.
            			broadcastUpdateReceive(6, response);
            		}
            	} else if(ButtonFlag == 3){
            		// In FireDevice mode only characters 12 to 14, the seventh byte, are checked;
            		// "01" shows a toast, and any other value produces no feedback.
            		if("01".equals(response.substring(12, 14))){
            			Toast.makeText(mContext, "ok", Toast.LENGTH_SHORT).show();
            		}
            	}

            } else if (LOAD_RECEIVER_TIMEOUT.equals(action)) {
            	// Replies stop driving either mode until MatchingMachine, a discovery or
            	// FireDevice sets the flag again.
            	ButtonFlag = 0;
            }

        }
    };
    
    private void IniLeProgram(){
    	// Resets the per-connection state; both initialisers call it before scanning and
    	// MatchingMachine after its first write.
    	frequenciesLevel = 0;
    	mDataGet = false;
    	mBluetoothEnable = false;
    	mConnected = false;
    }
    
    /**
     *  Disconnect Gatt
     */
	public void Disconnect(){
		Log.d("BLETool", "mConnected = " + mConnected);
		// With no device or no GATT link this does nothing and leaves mConnected unchanged.
		if(mBluetoothDevice != null && mBluetoothGatt != null){
			mConnected = false;
			mBluetoothGatt.close();
			mBluetoothGatt.disconnect();
			mBluetoothGatt = null;
		}
	}
	
	public void stopRead(){
		Log.e("BLETool", "StopRead");
		// The result of write is ignored, so with no link the Stop command is dropped without
		// notice.
		write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Stop());
	}
	
	private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        Log.i("BLETool", "broadcastUpdate = " + action);
        // The receiver filter takes only five actions, so ACTION_GATT_RECEIVE_NONE and
        // "ConnectSuccess" are not handled by mGattUpdateReceiver.
        mContext.sendBroadcast(intent);
    }
	
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
            // Writes the data as text followed by its HEX form.
            final byte[] data = characteristic.getValue();
            // EXTRA_DATA is set only for a non-empty value; an empty notification yields an Intent
            // without it.
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
            	intent.putExtra(EXTRA_DATA, new String(data) + "\n" + stringBuilder.toString());
            }
            mContext.sendBroadcast(intent);
    }
	
	private void broadcastUpdateSend(final int receive, final byte[] data) {
	        // Puts the command into the same compact hex form as replies, under key "SendNumber"
	        // plus the step, so step 4 uses "SendNumber4". It writes into the shared response
	        // field; with null or empty data the extra repeats whatever response last held.
	        if (data != null && data.length > 0) {
	            final StringBuilder stringBuilder = new StringBuilder(data.length);
	            for(byte byteChar : data)
	                stringBuilder.append(String.format("%02X ", byteChar));
	            response = new String(data) + "\n" + stringBuilder.toString();
            	response = response.substring(response.lastIndexOf("\n") + 1, response.length() - 1).trim().replaceAll(" ", "");   
	        }
        	final Intent intent = new Intent(ACTION_SEND_DATA);
        	
        	intent.putExtra("SendNumber" + receive, response);
            mContext.sendBroadcast(intent);
    }
	
	private void broadcastUpdateReceive(final int receive, final String data) {
        final Intent intent = new Intent(ACTION_RECEIVE_DATA);
        // The key carries the step: "receiveNumber0" holds the connected reader's address and
        // RSSI, and 1 to 6 hold replies in chain order.
        intent.putExtra("receiveNumber" + receive, data);
        mContext.sendBroadcast(intent);
    }

    /**
     * Enables or disables notification on a given characteristic.
     *
     * @param serviceUuid Service holding the characteristic.
     * @param characteristicUuid Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     */
    public boolean setCharacteristicNotification(UUID serviceUuid, UUID characteristicUuid, boolean enabled) {
    	// Returns false when discovery has produced no services; the descriptor write at the end
    	// is asynchronous, so true only means the request was accepted.
    	if(mBluetoothGatt.getServices().size()==0){
    		return false;
    	}
        BluetoothGattService gattService = mBluetoothGatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUuid);
        if(characteristic == null){
    		return false;
    	}
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // 0x2902 is the standard Client Characteristic Configuration Descriptor; writing it asks
        // the reader to send notifications, which the local setCharacteristicNotification call
        // does not do by itself.
        final BluetoothGattDescriptor channel = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        channel.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[]{0x00, 0x00});
        Log.d("BluetoothGattDescriptor", characteristic+" enable:" + enabled);
        return mBluetoothGatt.writeDescriptor(channel);
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Null when there is no link, which write treats as failure.
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }
    
    public boolean write(UUID uuidService, UUID uuidTarget, byte[] data) {
    	// Logging only; the command is shown in the same compact hex form the receiver uses for
    	// replies.
    	if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for(byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
            String show = new String(data) + "\n" + stringBuilder.toString();
            show = show.substring(show.lastIndexOf("\n") + 1, show.length() - 1).trim().replaceAll(" ", "");
            Log.e("BLEToolEngineering", "Send = " +show); 
                
        }
    	
    	//get the target characteristic from the service
        BluetoothGattCharacteristic gattCharacteristic =null;
        BluetoothGattService gattService = null;
        List<BluetoothGattService> gattServices = getSupportedGattServices();
        if(gattServices == null){
        	return false;
        }
        
        // Linear lookup by UUID. Returns false without writing when there is no link, or when the
        // service or characteristic is absent.
        for(BluetoothGattService gr: gattServices){
        	if(gr.getUuid().compareTo(uuidService)==0){
        		gattService = gr;
        		break;
        	}
        }
        
        if(gattService==null){
        	return false;
        }
        
        gattCharacteristic = gattService.getCharacteristic(uuidTarget);
        
        if(gattCharacteristic==null){
        	return false;
        }
    
        gattCharacteristic.setValue(data);
        // A no-response write gets no acknowledgement from the reader; its answer comes back as a
        // separate notification on FF22.
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return writeCharacteristic(gattCharacteristic);
    }
    
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    	if((mBluetoothAdapter == null) || (mBluetoothGatt == null)){
    		Log.w("BLETool", "BluetoothAdapter not initialized");
    		return false;
    	}
    	
    	// A 10 ms pause before every write; callers on the main thread, such as the receiver's
    	// chain steps, block for it.
    	try{Thread.sleep(10);}catch(Exception e){Log.d("BluetoothLeService", "BLE service Exception:" + e.toString());e.printStackTrace();}
    	return mBluetoothGatt.writeCharacteristic(characteristic);
    }
    
    private void registerGattUpdateReceiver() {
        // The export flag exists from API 33; below it ContextCompat guards the receiver with the
        // app's own signature permission. Either way only this app's broadcasts, where all these
        // actions come from, are delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(mContext, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }
    
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Only these five actions reach mGattUpdateReceiver; the other actions this class
        // broadcasts are not delivered to it.
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(LOAD_RECEIVER_TIMEOUT);
        return intentFilter;
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null refuses binding; the instance works through the Context given to its
        // constructor.
        return null;
    }
    public final static String ACTION_GATT_CONNECTED           = "com.engineering.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED        = "com.engineering.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_RECEIVE_NONE        = "com.engineering.bluetooth.le.ACTION_GATT_RECEIVE_NONE";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.engineering.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE           = "com.engineering.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_READER_LIST              = "com.engineering.bluetooth.le.ACTION_READER_LIST";
    public final static String ACTION_SEND_DATA                = "com.engineering.bluetooth.le.ACTION_SEND_DATA";
    public final static String ACTION_RECEIVE_DATA             = "com.engineering.bluetooth.le.ACTION_RECEIVE_DATA";
    public final static String EXTRA_DATA                      = "com.engineering.bluetooth.le.EXTRA_DATA";
    public final static String LOAD_RECEIVER_TIMEOUT           = "com.engineering.bluetooth.le.load.receiver.timeout";
    public final static String GET_RECEIVER_DATA               = "com.engineering.bluetooth.le.GET_RECEIVER_DATA";

    /**
     * Stops reading, then sends the FireDevice command.
     */
    public void FireDevice() {
        // Its own thread keeps the 400 ms gap between Stop and the FireDevice command off the
        // caller; ButtonFlag is set to 3 first so the reply is read in FireDevice mode.
        readThread = new Thread(new Runnable(){
			public void run() {
				try {
					Log.e("BLETool", "ReadCard");
					ButtonFlag = 3;
					write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Stop());
					threadSleep(ReadSecond);
					write(UUID.fromString(Constants.UUID_FF20), UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_write_FireDevice());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});	
        readThread.start();
    }
    private void threadSleep1s(){
		try {
			// An interrupt is logged and ends the sleep early; the command that follows is still
			// sent.
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    }
    
    private void threadSleep(int Second){
		try {
			// Same as threadSleep1s with a caller-given length in milliseconds.
			Thread.sleep(Second);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    }
    
	public void unregisterReceiver(){
		if (mGattUpdateReceiver != null) {
            // Unregistering a receiver that is not registered throws, so the exception is caught;
            // the flags are cleared afterwards so the next initialiser registers again.
            try {
            	mContext.unregisterReceiver(mGattUpdateReceiver);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
		Disconnect();
		isReceiver = false;
		isRegister = false;
	}
	
    private String [] HexFrequency(int[] IntegeFrequency){
    	String [] Hex = new String[IntegeFrequency.length];
    	for(int i = 0;i<IntegeFrequency.length;i++){
    		// Each value becomes lowercase hex and is passed with width 6 to
    		// StringTool.CheckStringLength; 915250, for example, becomes "df732" before that call.
    		Hex[i] = StringTool.CheckStringLength(Integer.toHexString(IntegeFrequency[i]), 6);
    	}
    	return Hex;
    }
    
    private String[] HexFrequencyAddress(int length){
    	String [] Hex = new String[length];
    	// Addresses start at 0xF900 and step by 3, lowercase and unpadded; a length of 3 gives
    	// "f900", "f903" and "f906".
    	int EEPROM = 0xF900;
    	int add = 3;
    	for(int i = 0;i<Hex.length;i++){
    		Hex[i] = Integer.toHexString(EEPROM + add*i);
    	}
    	
    	return Hex;
    }
}
