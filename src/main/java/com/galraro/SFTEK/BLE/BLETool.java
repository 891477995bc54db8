/*
 * Drives one BLE RFID reader: it scans for a device by advertised name, connects over GATT, and
 * turns every GATT event into a local broadcast handled by one receiver that acts as a state
 * machine. After service discovery it enables notifications on the FF22 characteristic and writes
 * a start-up command chain to FF21. Each notification's hex payload is routed by its transaction
 * id (hex characters 4–8) and the ButtonFlag mode to choose the next write. Worker threads run
 * card reads, power writes and a battery poll that counts unanswered polls to detect a lost link.
 * They share the flags and counters below with the receiver.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.galraro.SFTEK.CommandManager;
import com.galraro.SFTEK.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Extends Service but is built through the public constructor with a caller's Context; every
 * broadcast and receiver registration goes through that mContext, and onBind returns null.
 */
public class BLETool extends Service {
	private Context mContext			 = null;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mBluetoothDevice;
	private BluetoothGatt mBluetoothGatt;
	private Handler mHandler;
	/**
	 * Set true the first time the start-up chain reaches the 000F response; while it is false, the
	 * scan timeout in scanLeDevice tears the connection down.
	 */
	public boolean mDataGet				 = false;
	/**
	 * Snapshot of the adapter state taken in the constructor; IniLeDevice checks the adapter
	 * directly instead of this field.
	 */
	public boolean mBluetoothEnable		 = false;
	private boolean mConnected 			 = false;
	/**
	 * In read mode, true while inventory responses are still being counted; cleared once a tag is
	 * picked or when ReadCard times out.
	 */
	private boolean isFindResponse		 = true;
	private boolean isGetData			 = false;
	/**
	 * Polled by ReadCard's wait loop from another thread, hence volatile; set by the receiver when
	 * the final data frame arrives.
	 */
	private volatile boolean isGetAllData	 = false;
	private boolean isReceiver			 = false;
	/**
	 * Keeps the CheckConnect loop alive; while this or isCheckConnect2 is true, every notification
	 * is treated as a heartbeat and its payload is not parsed.
	 */
	private volatile boolean isCheckConnect	 = false;
	private volatile boolean isCheckConnect2	 = false;
	private boolean isPowerGet		 	 = false;
	/**
	 * Set to 1 by ReadPower so the 000F branch reports CHANGE_READER_POWER_OK and restarts the
	 * heartbeat.
	 */
	private int FRAGMENT2				 = 0;
	private String tid;
	private String epc;
	private String response;
	/**
	 * Keyed by the 4-character transaction id, so a later response with the same id replaces the
	 * earlier one; parseResponse reads every entry.
	 */
	private Map<String,String> responseMap		= new HashMap<String,String>();
	/**
	 * Static, so the parsed reader values are shared by all instances and readable without a
	 * reference to this object.
	 */
	public static Map<String,String> responseValueMap = new HashMap<String,String>();

	private int ResponseAmount			 = 0;
	/**
	 * Mode selector for notifications: 1 start-up chain, 2 power change, 3 card read, 0 or any
	 * other value leaves them unhandled.
	 */
	private int ButtonFlag;

	/**
	 * 1 after CheckConnect sends a battery read, 2 once any notification arrives during a check, 0
	 * after Disconnect; ReadPower and ReadCard wait while it is 1 so their commands do not overlap
	 * a poll.
	 */
	private volatile int isBatteryGet 		=0;
	/**
	 * Counts heartbeat cycles without a reply; the receiver resets it to 0 on each notification
	 * during checks, and callers set -1 before CheckConnect so the first increment yields 0.
	 */
	private volatile int CheckCount;
	private Thread readThread;
	private Thread thread;
	private Thread thread2;
	private static final long SCAN_PERIOD = 14 * 1000;
	/**
	 * Actions listed in makeGattUpdateIntentFilter are received by this class itself;
	 * GET_RECEIVER_DATA and CHANGE_READER_POWER_OK are not in the filter, so only other receivers
	 * get them.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_GATT_RECEIVE_DATA = "com.example.bluetooth.le.ACTION_GATT_RECEIVE_DATA";
	public final static String ACTION_GATT_RECEIVE_NONE = "com.example.bluetooth.le.ACTION_GATT_RECEIVE_NONE";
	public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String ACTION_READ_DATA = "com.example.bluetooth.le.ACTION_READ_DATA";
	public static final String READ_RECEIVER_DATA = "com.example.bluetooth.le.READ_RECEIVER_DATA";
	public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	public static final String GET_RECEIVER_DATA = "com.example.bluetooth.le.GET_RECEIVER_DATA";
	public static final String STATUE_ERROR_RECEIVER = "com.example.bluetooth.le.statue.error";
	public static final String LOAD_RECEIVER_TIMEOUT = "com.example.bluetooth.le.load.receiver.timeout";
	public static final String LOAD_RECEIVER_TIMEOUT_POWER = "com.example.bluetooth.le.load.receiver.timeout.power";
	public static final String CHANGE_READER_POWER = "com.example.bluetooth.le.CHANGE_READER_POWER";
	public final static String CHANGE_READER_POWER_OK = "com.example.bluetooth.le.CHANGE_READER_POWER_OK";

	/**
	 * Compared with hex characters 8–12 of a response in read mode; only matching inventory
	 * responses are counted.
	 */
	private static final String  SUCCESS_RESPONSE				= "000E";
	private CommandManager mCommandMgr;

	/**
	 * Client Characteristic Configuration descriptor; writing it is what makes the peripheral
	 * start sending notifications.
	 */
	protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


	/**
	 * Both values go straight to Thread.sleep, so they are milliseconds: 200 ms between start-up
	 * commands and 400 ms before read and power commands.
	 */
	private int StartSecond = 200;		//發Start命令停幾秒
	private int ReadSecond = 400;		//read/Power 發完之指令停幾秒
	/**
	 * Replaced with a new map at the start of each ReadCard and null before the first one.
	 */
	private Map<String, Integer>	countResponseMap;
	private SharedPreferences save;

	/**
	 * Every scan result overwrites mBluetoothDevice, matching or not; only a named device whose
	 * name equals the expected one triggers a connection.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			
				mBluetoothDevice = device;
			
				Log.d("DEVICE", "DEVICE = " + mBluetoothDevice.getName() + " Address = " + mBluetoothDevice.getAddress());
			// getName returns null for devices that advertise no name, so the check avoids a
			// NullPointerException on equals.
			if (mBluetoothDevice.getName() != null){
			
				if(mBluetoothDevice.getName().equals("BLERFID")){
					// Stops the scan and opens GATT with autoConnect false, so the connection
					// attempt is direct rather than waiting for the device in the background.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 停止搜索BLE設備
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
							// 以GATT協議嘗試連接該BLE設備
							mBluetoothGatt = device.connectGatt(
									BLETool.this, false, mGattCallback);
						}
					}).start();
				}
						
			}
		}
	};

	/**
	 * Converts GATT callbacks into local broadcasts, so the actual handling runs in
	 * mGattUpdateReceiver on the main thread rather than on the Bluetooth callback thread.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
			String intentAction;
			// The status argument is not checked; only the new state decides which action is
			// broadcast.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = ACTION_GATT_CONNECTED;
				broadcastUpdate(intentAction);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = ACTION_GATT_DISCONNECTED;
				broadcastUpdate(intentAction);
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				Log.w("BLETool", "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
				final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i("BLETool", "onCharacteristicRead");
			}
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {
			Log.i("BLETool", "onCharacteristicChanged");

			// Each notification becomes one ACTION_DATA_AVAILABLE broadcast carrying the value as
			// text plus its hex bytes.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
				final int status) {
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
				final int status) {
			Log.e("BLETool", "BluetoothGattCallback.onDescriptorWrite" + descriptor.getValue() + descriptor.getUuid());
			Log.d("BLETool", "onDescriptorWrite STATUS:" + status);
			// Failures other than insufficient encryption or authentication are broadcast as
			// STATUE_ERROR_RECEIVER with the status as a string; this class's receiver only logs
			// that action.
			if (BluetoothGatt.GATT_SUCCESS != status && BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION != status && BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION != status) {
				Intent intent = new Intent(STATUE_ERROR_RECEIVER);
				intent.putExtra("STATUS", "" + status);
				mContext.sendBroadcast(intent);
			}
			super.onDescriptorWrite(gatt, descriptor, status);
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			if (ACTION_GATT_CONNECTED.equals(action)) {
				Log.e("BLETool", "ACTION_GATT_CONNECTED");
				mConnected = true;
				CheckCount = 0;
				// Service discovery must finish before getServices returns anything, and write and
				// setCharacteristicNotification depend on that list.
				mBluetoothGatt.discoverServices();
			} else if (ACTION_GATT_DISCONNECTED.equals(action)) {
				Log.i("BLETool", "ACTION_GATT_DISCONNECTED");
				// Disconnect also clears isCheckConnect, ending the heartbeat loop within about a
				// millisecond.
				Disconnect();
				mConnected = false;
				isCheckConnect = false;
			} else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				Log.i("BLETool", "ACTION_GATT_SERVICES_DISCOVERED");
				ButtonFlag = 1;
				// Runs the start-up writes off the main thread because of the sleeps. The 1 s
				// pause after enabling notifications gives the descriptor write time to complete,
				// since Android rejects a GATT operation issued while another is pending. The
				// battery read sent last produces the response that starts the chain below.
				new Thread(new Runnable() {
					@Override
					public void run() {

						threadSleep(StartSecond);
						//接收通知,之後常駐等待RFID RESPONSE
						setCharacteristicNotification(UUID.fromString(Constants.UUID_FF20),
								UUID.fromString(Constants.UUID_FF22), true);
						threadSleep1s();
						// 發送停止指令
						write(UUID.fromString(Constants.UUID_FF20),
								UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Stop());
						threadSleep(StartSecond);
						// 發送啟動指令
						write(UUID.fromString(Constants.UUID_FF20),
								UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Start());
						threadSleep(StartSecond);
						//發送 讀取電池容量指令
						write(UUID.fromString(Constants.UUID_FF20),
								UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_read_Battery());

					}
				}).start();
			} else if (ACTION_DATA_AVAILABLE.equals(action)) {
				Log.i("BLETool", "ACTION_DATA_AVAILABLE");

				// A reply during a check only proves the link is alive: the miss count is cleared
				// and isBatteryGet set to 2, which also releases ReadPower and ReadCard if they
				// are waiting.
				if(isCheckConnect || isCheckConnect2){
					CheckCount = 0;    //計算回應次數歸零
					isBatteryGet = 2;
				}else{

					String extraData = intent.getStringExtra(EXTRA_DATA);
					if (extraData == null || extraData.length() == 0) {
						return;
					}

					// The extra is "text\nhex " as built by broadcastUpdate; taking what follows
					// the last newline, dropping the trailing space and removing spaces gives
					// contiguous hex, e.g. bytes 0x01 0xAB become "01AB". The hex part never
					// contains a newline, so a 0x0A in the raw bytes does not break this.
					response = extraData.substring(extraData.lastIndexOf("\n")+1,extraData.length()-1).trim().replaceAll(" ", "");
					Log.d("BLETool", "Receiver Data:" + response);
					// Later steps read substrings up to index 12 (transaction id 4–8, status
					// 8–12), so shorter payloads (under 6 bytes) are dropped.
					if (response.length() < 12) {
						return;
					}

					// Start-up chain: each transaction id triggers the next write, battery →
					// version → power write → sensitivity write → interval write → area write, so
					// one missing reply stops the chain there.
					if(ButtonFlag == 1){
						responseMap.put(response.substring(4, 8), response);	//將RESPONSE 存入Map
						ResponseAmount++;
						Log.d("BLETool", "ResponseAmount :"+Integer.toString(ResponseAmount));

						parseResponse();

						if(response.substring(4, 8).equals(Constants.READ_BATTERY_TRANS_ID)){   //模組Power
							write(UUID.fromString(Constants.UUID_FF20),
									UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_read_Version());



						}else if(response.substring(4, 8).equals(Constants.READ_VERSION_TRANS_ID)){    //模組Version
							// Falls back to "14" when no power has been saved; sensitivity and
							// area below fall back to 9 and 5.
							String save_Power = save.getString("POWER","14");

							Log.d("save_Power" , "Power = " +save_Power);

							write(UUID.fromString(Constants.UUID_FF20),
									UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_write_Power(save_Power));


						}else if(response.substring(4, 8).equals(Constants.READ_POWER_TRANS_ID)){  //模組 Sensitivity
							int save_SENTY = save.getInt("SENTY_VALUE",9);

							Log.d("save_SENTY" , "SENTY = " +save_SENTY);

							write(UUID.fromString(Constants.UUID_FF20),
									UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_write_Sensitivity(save_SENTY));


						}else if(response.substring(4, 8).equals(Constants.READ_SENSITIVITY_TRANS_ID)){    //模組 Area stop
							write(UUID.fromString(Constants.UUID_FF20),
									UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_write_interval());


						}else if(response.substring(4, 8).equals("000F")){    //模組 FEED back interval
							int save_AREA = save.getInt("AREA_VALUE",5);

							Log.d("save_AREA" , "AREA = " +save_AREA);

							write(UUID.fromString(Constants.UUID_FF20),
									UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_write_Area(save_AREA));

							// On the first completed chain it starts the heartbeat, announces
							// ACTION_GATT_RECEIVE_DATA, and sets mDataGet so the pending scan
							// timeout no longer disconnects.
							if(!mDataGet){
								isCheckConnect = true;
								CheckCount = -1;
								CheckConnect();
								broadcastUpdate(ACTION_GATT_RECEIVE_DATA);
                                mDataGet = true;
							}

							if(FRAGMENT2 == 1){

								FRAGMENT2 = 0;
								isPowerGet =true;
								isCheckConnect = true;
								CheckCount = -1;
								mContext.sendBroadcast(new Intent(CHANGE_READER_POWER_OK));
								CheckConnect();
							}


						}


					}else if(ButtonFlag == 2){	//Change Reader Power

						// Power-change mode: ReadPower already wrote the power, so the chain
						// resumes at the power reply; battery replies from polling are ignored.
						if(response.substring(4, 8).equals(Constants.READ_BATTERY_TRANS_ID)){    //模組Power
							return;

						}else if(response.substring(4, 8).equals(Constants.READ_POWER_TRANS_ID)){  //模組 Sensitivity
							int save_SENTY = save.getInt("SENTY_VALUE",9);

							Log.d("save_SENTY" , "SENTY = " +save_SENTY);

							write(UUID.fromString(Constants.UUID_FF20),
																UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_write_Sensitivity(save_SENTY));


						}else if(response.substring(4, 8).equals(Constants.READ_SENSITIVITY_TRANS_ID)){    //模組 Area stop
						    write(UUID.fromString(Constants.UUID_FF20),
					    									UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_write_interval());
							

						}else if(response.substring(4, 8).equals("000F")){    //模組 FEED back interval
							int save_AREA = save.getInt("AREA_VALUE",5);

							Log.d("save_AREA" , "AREA = " +save_AREA);
							
							write(UUID.fromString(Constants.UUID_FF20),
					    									UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_write_Area(save_AREA));
							
							if(!mDataGet){
		    					// Returning ButtonFlag to 0 makes later notifications fall through
		    					// every mode branch until a new read or power change.
		    					ButtonFlag = 0;
								isCheckConnect = true;
								CheckCount = -1;
								CheckConnect();
                                broadcastUpdate(ACTION_GATT_RECEIVE_DATA);
                                mDataGet = true;
		    				}
							
							if(FRAGMENT2 == 1){
	    						
								FRAGMENT2 = 0;
								isPowerGet =true;
								ButtonFlag = 0;
	    						isCheckConnect = true;
	    						CheckCount = -1;
	    						mContext.sendBroadcast(new Intent(CHANGE_READER_POWER_OK));
		    					CheckConnect();
	    					}


						}


					}else if(ButtonFlag == 3){	//Read Card
						// Card-read mode; battery replies from polling are ignored here too.
						if(response.substring(4, 8).equals(Constants.READ_BATTERY_TRANS_ID)){    //模組Power
							return;

						}
						//If get all response ,store in map
						if (isFindResponse) {
							// A new response enters with count 0 and each repeat adds 1, so a
							// value of 1 means that exact response has been seen twice: first
							// arrival → 0, second → 1, and the tag is selected.
							if (SUCCESS_RESPONSE.equals(response.substring(8, 12))) {
								if (countResponseMap.containsKey(response)) {
									countResponseMap.put(response, countResponseMap.get(response) + 1);
								} else {
									countResponseMap.put(response, 0);
								}
								if (countResponseMap.size() > 0) {
									for (Map.Entry<String, Integer> mapEntry : countResponseMap.entrySet()) {
										Log.e("BLETool", "Process1");
										if (1 == mapEntry.getValue()) {
											// While the current response carries id 000C or 000D,
											// entries are skipped and no tag is selected from this
											// notification.
											if (response.substring(4, 8).equals("000C")
													|| response.substring(4, 8).equals("000D"))
												continue;

											Log.e("BLETool", "Process2");
											// Issue data transfer instruction
											epc = mapEntry.getKey().substring(12, 36);
											tid = mapEntry.getKey().substring(12, 36);

											// Clearing isFindResponse makes the following
											// notifications go to the data-transfer branch instead
											// of the counter.
											isFindResponse = false;
											// Stops the inventory, waits ReadSecond, then requests
											// the first data frame with the first 18 hex
											// characters of the selected id.
											new Thread(new Runnable() {
												@Override
												public void run() {

													write(UUID.fromString(Constants.UUID_FF20),
															UUID.fromString(Constants.UUID_FF21),mCommandMgr.getCmd_Stop());
													threadSleep(ReadSecond);

													write(UUID.fromString(Constants.UUID_FF20),
															UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_write_getDataFromTag_Frame_one(tid.substring(0,18)));

													isGetData = true;

												}
											}).start();
											break;
										}
									}
								}
							}
						} else {
							if (isGetData) {
								// Continue receiving responses according to the rules
								Log.d("BLETool", "isGetData = " +isGetData);

								// An 000C reply asks for the second frame using characters 18–24
								// of tid, the remaining 6 hex characters.
								if (response.substring(4, 8).equals("000C")) {
										// Issue instruct
										write(UUID.fromString(Constants.UUID_FF20),
												UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_write_getDataFromTag_Frame_two(tid.substring(18,24)));



								}

								// Transaction id plus status, hex characters 4–12.
								String data = response.substring(4, 12);
								// This id/status pair resends the first frame request.
								if ("000D0003".equals(data)) {
										write(UUID.fromString(Constants.UUID_FF20),
												UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_write_getDataFromTag_Frame_one(tid.substring(0,18)));

								}
								if ("000D000E".equals(data)) {
									// tid is replaced with characters 12–36 of the final reply,
									// while epc keeps the inventory value.
									tid = response.substring(12, 36);
									Log.d("BLETool", "TID = "+tid);

									Intent intent_data  = new Intent(GET_RECEIVER_DATA);
									intent_data.putExtra("GET_DATA_EPC", epc);
									intent_data.putExtra("GET_DATA_TID", tid);

									mContext.sendBroadcast(intent_data);

									// Releases ReadCard's wait loop, so no timeout fires, then
									// returns to idle and restarts the heartbeat from -1.
									isGetAllData = true;

									isCheckConnect = true;
									ButtonFlag = 0;
									CheckCount = -1;
									CheckConnect();

								}
							}
						}

					}
				}
			} else if (STATUE_ERROR_RECEIVER.equals(action)) {
				Log.i("BLETool", "STATUE_ERROR_RECEIVER");

			} else if (READ_RECEIVER_DATA.equals(action)) {
				Log.i("BLETool", "READ_RECEIVER_DATA");
				// Starts a card read on a worker thread.
				ReadCard();

			} else if (ACTION_READ_DATA.equals(action)) {
				Log.i("BLETool", "ACTION_READ_DATA");
			} else if (CHANGE_READER_POWER.equals(action)) {   //讀取模組Power
				Log.i("BLETool", "CHANGE_READER_POWER");
				// Starts a power write on a worker thread; its replies are handled in mode 2.
				ReadPower();
				
			} else if (LOAD_RECEIVER_TIMEOUT.equals(action)) {   //逾時沒有response回應執行
				
				// Timeouts return to idle and restart the heartbeat; the last assignment wins, so
				// counting starts from -1.
				ButtonFlag = 0;
				isCheckConnect = true;
				CheckCount = 0;
				CheckCount = -1;
				CheckConnect();
				
			}else if(LOAD_RECEIVER_TIMEOUT_POWER.equals(action)){
				ButtonFlag = 0;
				isCheckConnect = true;
				CheckCount = 0;
				CheckCount = -1;
				CheckConnect();
			}else if(ACTION_GATT_RECEIVE_NONE.equals(action)) {

				//Disconnect
				Disconnect();


			}
		}
	};

	/**
	 * Contains every action this class handles itself; registration in IniLeDevice uses it.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_GATT_CONNECTED);
		intentFilter.addAction(ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(ACTION_DATA_AVAILABLE);
		intentFilter.addAction(ACTION_READ_DATA);
		intentFilter.addAction(READ_RECEIVER_DATA);
		intentFilter.addAction(STATUE_ERROR_RECEIVER);
		intentFilter.addAction(LOAD_RECEIVER_TIMEOUT);
		intentFilter.addAction(LOAD_RECEIVER_TIMEOUT_POWER);
		intentFilter.addAction(CHANGE_READER_POWER);
		intentFilter.addAction(ACTION_GATT_RECEIVE_NONE);

		return intentFilter;
	}
	/**
	 * Reads the adapter immediately and calls isEnabled on it, so the Context must provide a
	 * device with a Bluetooth adapter.
	 */
	public BLETool(Context c) {
		super();
		mContext = c;
		mHandler = new Handler();
		mCommandMgr = new CommandManager();
		save = c.getSharedPreferences(Constants.SAVE_POWER_SENSITIVITY_AREA, Context.MODE_PRIVATE);
		// 獲取藍牙適配器
		BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		mBluetoothEnable = mBluetoothAdapter.isEnabled();
	}
	public void IniLeDevice() {
		// isReceiver guards against registering the same receiver twice when IniLeDevice is called
		// again.
		if (!isReceiver) {
			Log.i("BLETool", "RegisterReceiver");
			// From API 33 a context-registered receiver must state whether it is exported;
			// NOT_EXPORTED limits it to this app's broadcasts, which is all it needs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
			} else {
				ContextCompat.registerReceiver(mContext, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
			}
			isReceiver = true;
		}

		// 檢查藍牙是否開啟
		if (mBluetoothAdapter.isEnabled()) {
			try {
				Log.d("BLETool", "mConnected = " + mConnected);
				// Any earlier GATT is closed before rescanning, so a new connection starts from a
				// fresh object.
				if (mBluetoothDevice != null && mBluetoothGatt != null) {
					if(mBluetoothGatt != null){
						mBluetoothGatt.close();
						mBluetoothGatt.disconnect();
						mBluetoothGatt = null;
					}
				}
				// Resetting these flags stops a running heartbeat and makes the start-up chain run
				// as a first connection again.
				isCheckConnect = false;
				mConnected = false;
				scanLeDevice(true);
				ResponseAmount = 0;
				responseMap.clear();
				mDataGet = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void scanLeDevice(final boolean enable) {
		if (enable) {
			// Posted on mHandler, created in the constructor on that thread's Looper. After 14 s,
			// if no chain has completed, scanning stops and ACTION_GATT_RECEIVE_NONE makes the
			// receiver call Disconnect. Passing false does nothing.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!mDataGet) {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						broadcastUpdate(ACTION_GATT_RECEIVE_NONE);
					}
				}
			}, SCAN_PERIOD);

			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	public boolean isBluetoothEnable() {
		return mBluetoothEnable;
	}

	public void Disconnect() {
		Log.d("BLETool", "mConnected = " + mConnected);
		isCheckConnect = false;
		isBatteryGet = 0;
		// GATT is closed only when both a device and a GATT object exist; the flags above are
		// reset either way.
		if (mBluetoothDevice != null && mBluetoothGatt != null) {
			mConnected = false;
			mBluetoothGatt.close();
			mBluetoothGatt.disconnect();
			mBluetoothGatt = null;
		}

	}
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		Log.i("BLETool", "broadcastUpdate = " + action);
		mContext.sendBroadcast(intent);
	}
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		final byte[] data = characteristic.getValue();
		// No extra is attached for an empty value, so the receiver returns at its null check.
		if (data != null && data.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(data.length);
			for (byte byteChar : data)
				stringBuilder.append(String.format("%02X ", byteChar));
			intent.putExtra(EXTRA_DATA, new String(data) + "\n" + stringBuilder.toString());
		}
		mContext.sendBroadcast(intent);
	}
	public boolean setCharacteristicNotification(final UUID serviceUuid, final UUID characteristicUuid, final boolean enabled) {
		try {
			// Returns false until services are discovered; a missing service or descriptor throws
			// inside the try and also ends in false.
			if (mBluetoothGatt.getServices().size() != 0) {
				final BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(serviceUuid)
						.getCharacteristic(characteristicUuid);
				if (characteristic == null) {
					return false;
				}
				// Local registration only routes notifications to the callback; the descriptor
				// write below is what tells the peripheral to send them.
				mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
				if (enabled) {
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				} else {
					descriptor.setValue(new byte[] { 0x00, 0x00 });
				}
				Log.d("BluetoothGattDescriptor", characteristic + " enable:" + enabled);
				return mBluetoothGatt.writeDescriptor(descriptor);
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("bletool", "ERROR:" + e);
		}
		return false;
	}
	public List<BluetoothGattService> getSupportedGattServices() {
		// Null before any connection or after Disconnect, which write checks first.
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}
	/**
	 * Returns true only when Android accepted the write; with WRITE_TYPE_NO_RESPONSE there is no
	 * acknowledgement that the reader received it.
	 */
	public boolean write(UUID uuidService, UUID uuidTarget, byte[] writebyte) {
		if (writebyte != null && writebyte.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(writebyte.length);
			for (byte byteChar : writebyte)
				stringBuilder.append(String.format("%02X ", byteChar));
			String data = new String(writebyte) + "\n" + stringBuilder.toString();
			// Same extraction as the receiver, so the log shows the command as contiguous hex.
			Log.e("BLETool",data.substring(data.lastIndexOf("\n")+1,data.length()-1).trim().replaceAll(" ", ""));
		}



		BluetoothGattService Service = null;
		if (getSupportedGattServices() == null) {
			return false;
		}
		// Services are matched by UUID in discovery order, and the first match is used.
		for (BluetoothGattService service : getSupportedGattServices()) {
			if (service.getUuid().compareTo(uuidService) == 0) {
				Service = service;
				break;
			}
		}

		// 判斷服務是否找到
		if (Service == null) {
			return false;
		}
		BluetoothGattCharacteristic Characteristic = Service.getCharacteristic(uuidTarget);
		// 判斷服務的屬性是否找到
		if (Characteristic == null) {
			return false;
		}
		Characteristic.setValue(writebyte);
		Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		if (writeCharacteristic(Characteristic)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w("BLETool", "BluetoothAdapter not initialized");
			return false;
		}
		try {
			// Pauses 10 ms before every write on the caller's thread, including the main thread
			// when the receiver writes.
			Thread.sleep(10);
		} catch (Exception e) {
			Log.d("BluetoothLeService", "BLE service Exception:" + e.toString());
			e.printStackTrace();
		}
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}



	/**
	 * Waits out any battery poll, stops the heartbeat, switches to mode 2 and writes the saved
	 * power. The finally block then waits 5 s and, unless the 000F branch set isPowerGet,
	 * broadcasts LOAD_RECEIVER_TIMEOUT_POWER.
	 */
	private void ReadPower(){   //讀取Power再設定值
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Polls every millisecond until the receiver or Disconnect moves isBatteryGet
					// off 1.
					while(isBatteryGet == 1){  //等待目前為2 時在執行
						threadSleep(1);
					}
					
					isCheckConnect = false;
					ButtonFlag = 2;

					threadSleep(ReadSecond);

					FRAGMENT2 = 1;
					isPowerGet = false;
					String save_Power = save.getString("POWER","14");
					Log.d("save_Power" , "Power = " +save_Power);

					write(UUID.fromString(Constants.UUID_FF20),
							UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_write_Power(save_Power));

				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					threadSleep(5000);
					
					if (!isPowerGet) {
						broadcastUpdate(LOAD_RECEIVER_TIMEOUT_POWER);
					}
				}

			}
		}).start();
	}

	/**
	 * Resets read state, then starts an automatic EPC inventory. The finally block waits about 7 s
	 * (7000 × 1 ms sleeps) for isGetAllData; on timeout it stops the reader, broadcasts
	 * LOAD_RECEIVER_TIMEOUT and returns to idle.
	 */
	private void ReadCard(){			//設定值再開始讀取
		readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.e("BLETool", "ReadCard");
					while(isBatteryGet == 1){ //等待目前為2 時在執行
						threadSleep(1);
					}
					
					
					isCheckConnect = false;
					ButtonFlag = 3;

					// A fresh map means counts from an earlier read cannot select a tag in this
					// one.
					countResponseMap = new HashMap<String, Integer>();
					ResponseAmount = 0;
					responseMap.clear();
					isFindResponse = true;
					isGetData = false;
					isGetAllData = false;
					threadSleep(ReadSecond);

					// 發送start(Read)指令
					write(UUID.fromString(Constants.UUID_FF20),
							UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_write_InventoryTagAutomaticallyEPC());

				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					for (int i = 0; i < 7000; i++) {
						if (!isGetAllData) {
							threadSleep(1);
						} else {
							break;
						}
					}
					// Clearing both phase flags makes any late replies in mode 3 fall through
					// without writing.
					if (!isGetAllData) {
						isFindResponse = false;
						isGetData = false;
						write(UUID.fromString(Constants.UUID_FF20),
								UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Stop());

						broadcastUpdate(LOAD_RECEIVER_TIMEOUT);
						ButtonFlag = 0;
					}
				}
			}
		});
		readThread.start();
	}
	
	/**
	 * Each cycle waits 2 s, counts a miss, sends a battery read and waits 3 s, about 5 s per
	 * cycle. Both waits check isCheckConnect every millisecond, so clearing it ends the thread
	 * quickly.
	 */
	private void CheckConnect(){   //定期檢查連線
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (isCheckConnect) {  //經確認connect 可進行

						int a = 0;
						while (a < 2000) {  //每兩秒檢查一次
							if (!isCheckConnect)
								return;
	
							threadSleep(1);
							a++;
						}
	
						Log.d("BLETool", "CheckConnect");
	
						CheckCount++;
						Log.e("BLETool", "CheckCount = "+CheckCount);
						// With no replies, a start from -1 counts 0, 1, 2, 3, so the fourth cycle
						// (about 17 s) hands off to the quick check.
						if (CheckCount >= 3) {
	
							isCheckConnect2 = true;
							isCheckConnect = false;
							CheckConnectQuick();
							thread.interrupt();
							break;
						}
	
					//獲取目前電池電量
					isBatteryGet = 1;
					// isBatteryGet is set to 1 first so ReadPower and ReadCard wait until this
					// poll is answered.
					write(UUID.fromString(Constants.UUID_FF20),
										UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_read_Battery());
					

					int b = 0;
					while (b < 3000){   //每三秒檢查
						if (!isCheckConnect)
							return;

							threadSleep(1);
							b++;
					}

				}

			}
		});
		thread.start();
	}

	/**
	 * Sends a stop and a battery read about once a second, continuing the miss count from
	 * CheckConnect.
	 */
	private void CheckConnectQuick(){  //快速查詢連線情況

		thread2 = new Thread(new Runnable() {
			@Override
			public void run() {


					while (isCheckConnect2) {

						Log.d("BLETool", "CheckConnect2");

						CheckCount++;
						Log.e("BLETool", "CheckCount = "+CheckCount);


				//停0.5秒
						threadSleep(500);
				//發送停止指令
				write(UUID.fromString(Constants.UUID_FF20),
													UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_Stop());

				//停0.5秒
						threadSleep(500);
				//發送電池電量指令
				write(UUID.fromString(Constants.UUID_FF20),
													UUID.fromString(Constants.UUID_FF21), mCommandMgr.getCmd_read_Battery());


						// Entering at 3 with no replies, the count goes 4 (repeat) then 5, and
						// ACTION_GATT_DISCONNECTED makes the receiver call Disconnect.
						if (CheckCount >= 5) {  //執行5次

							isCheckConnect2 = false;
							broadcastUpdate(ACTION_GATT_DISCONNECTED);

						} else {
							// A reply resets the count to 0, so the next pass counts 1, fails this
							// test, and the code returns to the slow CheckConnect loop.
							if (CheckCount > 1) {
								continue;
							}

							isCheckConnect2 = false;
							isCheckConnect = true;
							thread2.interrupt();
								threadSleep(2000);
							CheckConnect();
							break;
						}
					}
				}
			});
		thread2.start();

	}

	private void threadSleep1s() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The argument is milliseconds, passed directly to Thread.sleep; an interruption is only
	 * printed, and the sleep ends early.
	 */
	private void threadSleep(int Second) {
		try {
			Thread.sleep(Second);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}



	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Disconnect();
		// Unregisters only if IniLeDevice registered the receiver, since unregistering an unknown
		// receiver throws.
		if (isReceiver) mContext.unregisterReceiver(mGattUpdateReceiver);
		isReceiver = false;
	}

	/**
	 * Walks every stored response on each call and refreshes responseValueMap from the payload hex
	 * after character 12.
	 */
	private void parseResponse() {
		if(responseMap.size() > 0){
			for(Map.Entry<String, String> mapEntry: responseMap.entrySet()){
				if (Constants.READ_AREA_TRANS_ID.equals(mapEntry.getKey())) {
					Log.d("BLETool","F Area ID:"+mapEntry.getValue().substring(12, 14));
					responseValueMap.put(Constants.READ_AREA_TRANS_ID,mapEntry.getValue().substring(12, 14));
				}else if(Constants.READ_POWER_TRANS_ID.equals(mapEntry.getKey())){
					responseValueMap.put(Constants.READ_POWER_TRANS_ID,"15");
				}else if(Constants.READ_SENSITIVITY_TRANS_ID.equals(mapEntry.getKey())){
					responseValueMap.put(Constants.READ_SENSITIVITY_TRANS_ID,mapEntry.getValue().substring(12, 14));
				}else if (Constants.READ_VERSION_TRANS_ID.equals(mapEntry.getKey())) {
					// Example payload hex "0A2131" at characters 12–18 gives module type "0AH",
					// firmware "2.1" and hardware "3.1", one hex digit per version part.
					responseValueMap.put(Constants.MODULE_TYPE, mapEntry.getValue().substring(12, 14)+"H");
					responseValueMap.put(Constants.FIRMWARE_VERSION, mapEntry.getValue().substring(14, 15)+"."+mapEntry.getValue().substring(15, 16));
					responseValueMap.put(Constants.HARDWARE_VERSION, mapEntry.getValue().substring(16, 17)+"."+mapEntry.getValue().substring(17, 18));

	            }else if (Constants.READ_BATTERY_TRANS_ID.equals(mapEntry.getKey())) {
	            	// Battery takes three hex characters, 13–16, skipping character 12.
	            	responseValueMap.put(Constants.READ_BATTERY_TRANS_ID,mapEntry.getValue().substring(13, 16));

	            }
	            
			}
			Log.d("BLETool","Statue is Build MapSize:"+responseMap.size());
		}
	} 

}
