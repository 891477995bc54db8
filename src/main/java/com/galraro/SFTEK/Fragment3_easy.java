/*
 * Shows the result of one tag read from a Bluetooth LE reader: a button asks for a read, and a
 * broadcast receiver fills in three text fields and a card number derived from them. onCreate
 * inflates the layout once, registers the receiver and creates the BLETool. onCreateView hands
 * back that same view, and onDestroy unregisters the receiver. A click first checks that Bluetooth
 * is on and that Fragment1.isConnect is set, then broadcasts READ_RECEIVER_DATA and shows a
 * progress dialog that the receiver later dismisses. On GET_RECEIVER_DATA, CoverString reloads the
 * saved format settings and turns the EPC or TID hex string into the displayed card ID.
 */
package com.galraro.SFTEK;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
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

/**
 * 主要功能：实现Frament3中控件(Button和TextView)的配置和事件处理
 * 	   其中也需要从SharedPreferences对象中获取配置信息（输出什么资料）
 */
public class Fragment3_easy extends Fragment implements View.OnClickListener {
	/**
	 * Inflated once in onCreate and returned unchanged by every onCreateView call.
	 */
	private View view;
	private TextView tvEPC;
	private TextView tvTID;
	private TextView tvCardID;
	protected Button btn_read;
	private BLETool mBleTool;
	/**
	 * Progress dialog opened by a read request in onClick; the timeout and data branches of the
	 * receiver dismiss it, so they depend on a read having been started first.
	 */
	private ProgressDialog dialog;
	boolean isBluetooth;
	/*为了使用到SharedPreferences对象，声明相关成员变量*/
	private static final String data = "DATA";
	/**
	 * SharedPreferences keys read by readData; each stored int selects one branch or offset in
	 * CoverString.
	 */
	private static final String Preferences_EPC = "Preferences_EPC";
	private static final String Preferences_Wiegand = "Preferences_Wiegand";
	private static final String Preferences_Byte = "Preferences_Byte";
	private static final String Preferences_Bit = "Preferences_Bit";
	private static final String Preferences_ABA = "Preferences_ABA";
	protected SharedPreferences settings;
	/**
	 * Copies of the stored settings, refreshed by readData at the start of every CoverString call.
	 */
	private int EPC_value;
	private int Wiegand_value;
	private int Bit_value;
	private int Byte_value;
	private int ABA_value;
	/*结束声明相关成员变量*/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view is inflated and the receiver registered here rather than in onCreateView, so
		// the registration pairs with the unregister in onDestroy once per fragment instance.
		super.onCreate(savedInstanceState);
		//利用LayoutInflater类，相当于findViewByID
		view = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_item3_easy, null);
		// 指定该Activity使用的广播接收对象以及广播过滤器
		ContextCompat.registerReceiver(getActivity(), mGattUpdateReceiver,
				makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
		mBleTool = new BLETool(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Looks up the widgets on the view inflated in onCreate; each onCreateView call repeats
		// the lookup on that same view.
		initView(view);

		return view;
	}

	/*将Fragment中的设定值初始化*/
	private void initView(View view) {
		tvEPC = (TextView) view.findViewById(R.id.EPCValueTextView);
		tvTID = (TextView) view.findViewById(R.id.TIDValueTextView);
		tvCardID = (TextView) view.findViewById(R.id.CardIdValueTextView);
		btn_read = (Button) view.findViewById(R.id.btn_read);
		
		Fragment1.ScreenSize MyScreen = new Fragment1.ScreenSize();
        DisplayMetrics dm = getResources().getDisplayMetrics();  
        // Physical width and height in inches: pixel count divided by dots per inch, e.g. 1080 px
        // at 432 dpi gives 2.5.
        float x = dm.widthPixels/dm.xdpi;///x 轴尺寸  
        float y = dm.heightPixels/dm.ydpi;///y 轴尺寸  
      
        MyScreen.setWidth(x);  
        MyScreen.setHeight(y);  
      
        
        // Small screens get a 200-pixel square read button and others a 350-pixel one; both values
        // are in pixels.
        if(MyScreen.getInch()<4)
        {
        	btn_read.setWidth(200);
        	btn_read.setHeight(200);
        	
        }
        else
        {
        	btn_read.setWidth(350);
        	btn_read.setHeight(350);
        	
        }
        
        

		btn_read.setOnClickListener(this);
	}
	
	/*从SharedPreferences中读取信息*/
	public void readData()
	{
		//访问SharedPreferences文件，文取名字为data
		settings =  getActivity().getSharedPreferences(data,
				Context.MODE_PRIVATE);
		//取出文件中的数据
		EPC_value = settings.getInt(Preferences_EPC, 1);
		// Defaults when nothing is stored: TID as input, format 2, no byte offset, one-bit right
		// shift, colon-split output.
		Wiegand_value = settings.getInt(Preferences_Wiegand, 2);
		Byte_value = settings.getInt(Preferences_Byte, 0);
		Bit_value = settings.getInt(Preferences_Bit, 1);
		ABA_value = settings.getInt(Preferences_ABA, 0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

	}
	
	@Override
	public void onResume() {

		super.onResume();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate; without it the receiver would stay registered
		// on the activity after this fragment is gone.
		getActivity().unregisterReceiver(mGattUpdateReceiver);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_read:
				//判定蓝牙是否开启，未开启则给出提示
				isBluetooth = mBleTool.isBluetoothEnable();
				if (!isBluetooth) {
					/*使用AlertDialog.Builder创建对话框
					 * 声明setMessage对话框内容信息
					 * 声明setPositiveButton对话框确定事件以及相应按键的文字
					 */
					AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
					builder.setMessage(getResources().getString(R.string.bluetooth_match));
					// The OK button broadcasts ACTION_GATT_DISCONNECTED; this receiver ignores
					// that action, so any handling happens in other receivers.
					builder.setPositiveButton(getResources().getString(R.string.ALERT_OK),
							 new DialogInterface.OnClickListener() {
			                                     @Override
			                                    public void onClick(DialogInterface dialogInterface, int i) {
			                            	 					//按下确定按键，发送断开连接的广播
			                                	 				getActivity().sendBroadcast(new Intent(BLETool.ACTION_GATT_DISCONNECTED));
			                                     }          
			                         });
					builder.setCancelable(false);
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
				else if(!Fragment1.isConnect)
				{
					//连接是否断开，如果断开就显示以下对话框
					LayoutInflater inflater1 = LayoutInflater.from(getActivity());
					// Not connected: a custom dialog whose confirm button only closes it; no read
					// request is sent.
					View alertView1 = inflater1.inflate(R.layout.alertdialog3, null);
				    final Dialog alertDialog1 = new Dialog(getActivity(),R.style.theme_dialog);
				    TextView txtMsg = (TextView) alertView1.findViewById(R.id.text_title);
					Button btn_OK = (Button) alertView1.findViewById(R.id.btn_confirm);
					txtMsg.setText(getResources().getString(R.string.device_disconnect));
				    alertDialog1.setContentView(alertView1);
				    alertDialog1.show();		    
				    alertDialog1.setCancelable(false); 
				    btn_OK.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog1.cancel();
							}
						});
				}
				else
				{
					
					
					/*点击读取按键，发送READ_RECEIVER_DATA广播
					 */
				  	Intent intent = new Intent(BLETool.READ_RECEIVER_DATA);
				  	// Both checks passed: the read request goes out as a broadcast, and its answer
				  	// comes back through mGattUpdateReceiver.
				  	getActivity().sendBroadcast(intent);
	
			  		// Indeterminate and cancelable; it stays up until the receiver gets a timeout
			  		// or data broadcast.
			  		dialog = ProgressDialog.show(getActivity(),
								"", getActivity().getString(R.string.reading_tag),
								true);
				 	}
				
				break;
	
			default:
				break;
		}
	}
	
	/*广播接收器：处理读取逾时、取得资料以及GATT连接中断的广播
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the three actions from makeGattUpdateIntentFilter reach here.
			String action = intent.getAction();

			//如果收到“读取逾时”指令
			if (BLETool.LOAD_RECEIVER_TIMEOUT.equals(action)) {
				// 读取资料逾时，登出等待中讯息
				Log.i("BLETool","LOAD_RECEIVER_TIMEOUT");
				// On timeout, the previous result is cleared so that stale values are not shown
				// next to the failure dialog.
				tvEPC.setText("");
		    	tvTID.setText("");
		    	tvCardID.setText("");
		    	dialog.dismiss();
		    	//尝试读取卡 错误信息
		    	LayoutInflater inflater = LayoutInflater.from(getActivity());
				View alertView = inflater.inflate(R.layout.alertdialog3, null);
			    final Dialog alertDialog = new Dialog(getActivity(),R.style.theme_dialog);
			    
				TextView txtMsg = (TextView) alertView.findViewById(R.id.text_title);
				Button btn_OK = (Button) alertView.findViewById(R.id.btn_confirm);
				
				txtMsg.setText(getResources().getString(R.string.DIALOG_NOREAD));
			    alertDialog.setContentView(alertView);
			    alertDialog.show();		    
			    alertDialog.setCancelable(false); //点击屏幕外其他区域不会触发弹窗，默认是true
			    btn_OK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.cancel();
						}
					});
			}
			//如果收到“取得data”指令
			else if (BLETool.GET_RECEIVER_DATA.equals(action)) {
				Log.i("BLETool","GET_RECEIVER_DATA");
				String data_EPC = intent.getStringExtra("GET_DATA_EPC");
				String data_TID = intent.getStringExtra("GET_DATA_TID");
				// The converted card ID depends on the current saved settings, because CoverString
				// reloads them on every call.
				String data_CoverEPC_forCardId = CoverString(data_EPC, data_TID);
				
				tvEPC.setText(data_EPC);
				tvTID.setText(data_TID);
				tvCardID.setText(data_CoverEPC_forCardId);
				
				//状态更新
				dialog.dismiss();
				//确认卡 正确信息
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				View alertView = inflater.inflate(R.layout.alertdialog3, null);
			    final Dialog alertDialog = new Dialog(getActivity(),R.style.theme_dialog);
			    
				TextView txtMsg = (TextView) alertView.findViewById(R.id.text_title);
				Button btn_OK = (Button) alertView.findViewById(R.id.btn_confirm);
				
				txtMsg.setText(getResources().getString(R.string.DIALOG_READOK));
			    alertDialog.setContentView(alertView);
			    alertDialog.show();		    
			    alertDialog.setCancelable(false); //点击屏幕外其他区域不会触发弹窗，默认是true
			    btn_OK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.cancel();
						}
					});
			} 
			//如果GATT连接中断，不做处理
			else if (BLETool.ACTION_GATT_DISCONNECTED.equals(action)) {
			}
	
		}
	};
	
	/**
	 * Static because it depends on no fragment state; it is used once in onCreate when registering
	 * the receiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BLETool.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BLETool.LOAD_RECEIVER_TIMEOUT);
		intentFilter.addAction(BLETool.GET_RECEIVER_DATA);
		return intentFilter;
	}
	
	/**
	 * 根据传入的EPC和TID，将其转换后传出
	 * @param EPC
	 * @param TID
	 * @return 
	 */
	private String CoverString(String EPC, String TID)
	{	
		//取得入站卡的EPC or EPC+TID ，八位位元組
		//目前轉換方式為全部有顯示在螢幕上的單位都是用10進位顯示
		//Byte導致的bit偏移，只做右移
		//移位 EPC or TID 視檔案紀錄的狀況而變化  
		
		//取得現在設定值
		readData();
		
		// Every branch leaves its result in ChexString; a Wiegand_value outside 0 to 4 or an
		// ABA_value other than 0 or 1 leaves it or Cabc empty, so "" is returned.
		String COrderString = "";
		String Cabc = "";
		String ChexString = "";
		String readEPC="";
		String str;
		long tempLong;
		Long tempLong_0;
		
		Log.d("w66", "VALUE: EPC="+EPC_value+",Wiegand="+Wiegand_value+",Byte="+Byte_value+",Bit="+Bit_value+",ABA="+ABA_value);
		
		//EPC or EPC+TID
		if(EPC_value==0)
			readEPC = EPC;		//EPC
		else						//EPC+TID
			readEPC = TID;

		// Each case slices a window of hex characters from readEPC, shifted Byte_value*2
		// characters toward the start, then shifts it right by Bit_value bits before formatting.
		switch(Wiegand_value)	
		{
			//Weigan26
			case 0:
				//8為長度，顯示6位和2位欄位,右移
	        	if(Byte_value*2>16)
	        	{
	        		// Byte_value of 9 or more: the window runs from the start, because
	        		// 16-Byte_value*2 would be negative.
	        		ChexString = readEPC.substring(0,24-Byte_value*2);
	        		 //右移
	        		 tempLong  = Long.parseLong(ChexString,16);
	            	 tempLong_0 = tempLong >> Bit_value;
	            	 ChexString = Long.toHexString(tempLong_0);  
	            	 ChexString = CheckStringLength(ChexString,8);
	        	}
	        	else
	        	{
	        		// An 8-hex-character window ending at position 24-Byte_value*2, e.g.
	        		// characters 16 to 24 when Byte_value is 0.
	        		ChexString = readEPC.substring(16-Byte_value*2,24-Byte_value*2);
	        		 //右移
	        		 tempLong  = Long.parseLong(ChexString,16);
	            	 tempLong_0 = tempLong >> Bit_value;
	            	 ChexString = Long.toHexString(tempLong_0);  
	            	 ChexString = CheckStringLength(ChexString,8);
	        	}
	        	 // The 8-character result is split into characters 2 to 4 and 4 to 8, each shown
	        	 // as decimal padded to 5 digits, e.g. "00123456" gives "00018:13398".
	        	 if(ABA_value==0)
	        	 {
            	 str = Integer.toString(Integer.parseInt(ChexString.substring(2, 4),16));
            	 Cabc = CheckStringLength(str, 5) +":";
            	 str = Integer.toString(Integer.parseInt(ChexString.substring(4, 6)+ChexString.substring(6, 8),16));
            	 Cabc = Cabc + CheckStringLength(str, 5);
	        	 }
	        	 else if(ABA_value==1)
	        	 {
	        		try {
	        			 // ABA_value 1 reads characters 2 to 8 as one number, e.g. 0x123456
	        			 // becomes "01193046".
	        			 str = ""+Long.parseLong(ChexString.substring(2, 8),16);
	        			 Cabc = CheckStringLength(str, 8);
					} catch (NumberFormatException e) {
						Cabc = "FALSE";
					}
	        		 
	        	 }
	        	 ChexString = Cabc;
	        	 break;
			//Weigan34
			case 1:
				// Format 1 takes everything before position 24-Byte_value*2 and left-pads it to 24
				// hex characters, i.e. 96 bits.
				str = readEPC.substring(0,24-Byte_value*2);
				ChexString = CheckStringLength(str,24);
				// The two 48-bit halves are handled apart so that only the low half is shifted.
				String date_front = ChexString.substring(0,12);
				String date_end = ChexString.substring(12,24);
				tempLong  = Long.parseLong(date_front,16);
	        	date_front = Long.toBinaryString(tempLong);
	        	
				tempLong  = Long.parseLong(date_end,16);
	        	// Shifting right and then appending Bit_value zeros clears the low Bit_value bits
	        	// of the low half while keeping its position.
	        	tempLong_0 = tempLong >> Bit_value;
	        	date_end = Long.toBinaryString(tempLong_0);
				
	        	//此時右移1，會導致往左添加一個00
	        	for(int a=0;a<Bit_value;a++)
	        		date_end +="0";
	        	
				str=date_front+CheckStringLength(date_end, 48);
				// toBinaryString drops the leading zeros of the high half; left-padding the joined
				// string to 96 bits puts it back in its 48-bit field.
				ChexString = CheckStringLength(str,96);
		        str = ChexString.substring(0,48);
		        tempLong  = Long.parseLong(str,2);
                str = Long.toHexString(tempLong);
                
		        str += CheckStringLength(Long.toHexString(Long.parseLong(ChexString.substring(48, 96),2)),12);
		        //保留转换后的16进位资料，供后面计算校验码
		        String wiegandHex = str;
		        // The hex form before zero-stripping is kept in wiegandHex, because the byte sum
		        // below needs all 12 bytes in place.
		        str = str.replaceFirst("^0*","");
		        
		        //CRC
		        CommandManager CRCmanager = new CommandManager();
	            // The CRC is taken over the hex text without leading zeros, then padded to 4 hex
	            // digits.
	            str = CRCmanager.getCRC_0XFFFF_Short(str);				
	            //补零
	            str = CheckStringLength(str, 4);
				
				//低高位转换
				String crcSwapped = str.substring(2,4)+str.substring(0,2);
				// The two CRC bytes are swapped before conversion, e.g. "1234" becomes 0x3412,
				// shown as "13330".
				tempLong = Long.parseLong(crcSwapped,16);
	            str = CheckStringLength(Long.toString(tempLong),5);						
				
				Cabc = str;
				//各字节求和计算校验码
	    		tempLong=0;
	    		// The check code is 256 minus the low byte of the sum of the 12 bytes: a sum of
	    		// 0x1F3 gives 256-243 = 13, shown as "00013".
	    		ChexString = CheckStringLength(wiegandHex,24);
	    		
				for(int a=0;a<24;a+=2)
				{
					tempLong += Long.parseLong(ChexString.substring(a,a+2),16);
				}
				str = CheckStringLength(Long.toHexString(tempLong),3);
				// Padding the sum to at least 3 hex digits makes the last-two-characters slice
				// valid for small sums; a low byte of 0 gives 256.
				tempLong = 256-Long.parseLong(str.substring(str.length()-2, str.length()),16);
				str = CheckStringLength(Long.toString(tempLong),5);		//Check Code
				
				ChexString = Long.toHexString(tempLong);
				if(ABA_value==0)
				{
					//CC(校验码):Cabc(CRC)
					ChexString = str + ":" + Cabc;
				}	
    			else if(ABA_value==1)
    			{
    				try {
	    				//CC(校验码) + CRC
    					ChexString += CheckStringLength(crcSwapped,4);
	    				// ABA_value 1 joins the check code's hex with the swapped CRC and shows it
	    				// as decimal: 0xD plus "3412" is 0xD3412, or 865298, padded to "00865298".
	    				tempLong = Long.parseLong(ChexString, 16);
	            		ChexString = Long.toString(tempLong);
	    				ChexString = CheckStringLength(ChexString, 8);
					} catch (NumberFormatException e) {
						ChexString = "FALSE";
					}
    				
    			}
    			else 
    			{
    				ChexString = "";
    			}
    				
				break;
			// Format 2 works like format 0 with a 10-character window, so the split fields are 4
			// hex characters each.
			case 2:
				//8為長度，顯示10位,右移
	        	if(Byte_value*2>14)
	        	{
	        		ChexString = readEPC.substring(0,24-Byte_value*2);
	        		 //右移
	        		 tempLong  = Long.parseLong(ChexString,16);
	            	 tempLong_0 = tempLong >> Bit_value;
	            	 ChexString = Long.toHexString(tempLong_0);  
	            	 ChexString = CheckStringLength(ChexString,10);
	        	}
	        	else
	        	{
	        		// The window runs from 14-Byte_value*2 to 24-Byte_value*2, e.g. characters 14
	        		// to 24 when Byte_value is 0.
	        		ChexString = readEPC.substring(14-Byte_value*2,24-Byte_value*2);
	        		 //右移
	        		 tempLong  = Long.parseLong(ChexString,16);
	            	 tempLong_0 = tempLong >> Bit_value;
	            	 ChexString = Long.toHexString(tempLong_0);  
	            	 ChexString = CheckStringLength(ChexString,10);
	        	}
	        	if(ABA_value==0)
	        	{
	        		// Characters 2 to 6 and 6 to 10 become two 5-digit decimal fields joined by a
	        		// colon.
	        		COrderString = Integer.toString(Integer.parseInt(ChexString.substring(2, 4)+ChexString.substring(4, 6),16));
	         		Cabc = Integer.toString(Integer.parseInt(ChexString.substring(6, 8)+ChexString.substring(8, 10),16));

	    			Cabc = CheckStringLength(COrderString, 5)+":"+CheckStringLength(Cabc, 5);
	        	}
	        	else if(ABA_value==1)
	        	{
	            	 try {
	            		 // ABA_value 1 reads characters 2 to 10 as one 32-bit value, padded to 10
	            		 // decimal digits.
	            		 ChexString = ""+Long.parseLong(ChexString.substring(2, 10),16);
	            		 Cabc = CheckStringLength(ChexString, 10);
					} catch (NumberFormatException e) {
						Cabc = "FALSE";
					}
	       		 
	        	}
	        	ChexString = Cabc;

	        	break;
			// Byte_value of 4 or more returns the first 16 hex characters unshifted; smaller
			// offsets build a 64-bit value from two windows.
			case 3:
				//自訂義位元數
				
				if(Byte_value*2>7)
	        		ChexString = readEPC.substring(0,16);					
	        	else
	        	{	
	        		// A 16-bit prefix from 4 hex characters ending at 10-Byte_value*2, as binary
	        		// without leading zeros.
	        		ChexString = Long.toBinaryString(Long.parseLong(readEPC.substring(6-Byte_value*2,10-Byte_value*2),16));
	        		
	        		// 14 hex characters, i.e. 56 bits, follow the prefix; after the shift they are
	        		// padded to 56-Bit_value bits.
	        		str = readEPC.substring(10-Byte_value*2, 24-Byte_value*2);
	        		tempLong = Long.parseLong(str,16);
	        		
	        		str = Long.toBinaryString(tempLong >> Bit_value);
	        		str = ChexString + CheckStringLength(str,56-Bit_value);
	        		
	        		ChexString = CheckStringLength(str,64);
	        		// The joined bit string can exceed 64 bits when Bit_value is below 8, so only
	        		// its lowest 64 bits are kept.
	        		ChexString = ChexString.substring(ChexString.length()-64,ChexString.length());
	        		
	        		// The 64 bits go back to hex in two 32-bit halves, with the low half padded to
	        		// 8 digits so the total is 16 hex characters.
	        		String CardID = ChexString.substring(0,32);
	        		tempLong = Long.parseLong(CardID,2);
	                CardID = Long.toHexString(tempLong);
	                CardID += CheckStringLength(Long.toHexString(Long.parseLong(ChexString.substring(32, 64),2)),8);
	                CardID = CheckStringLength(CardID,16);
	        		
        			ChexString = CardID;
        		}


				break;
			//Public Punch In Card
			case 4:
				//直接输出读取到的资料
				ChexString = readEPC;
				break;
		}
		// Upper-casing turns the lowercase hex from Long.toHexString into uppercase; decimal
		// results are unchanged.
		return ChexString.toUpperCase();	
	}
	
	
	/*----
	 * <br>功能解釋:讓String塞0到長度Num
	 * <br>第一個參數 : string 輸入的String
	 * <br>第二個參數 : Num    長度
	 * <br>return     : string 補0過的String
	 */	
	private String CheckStringLength(String str, int Num)
	{
		// Left-pads with '0' up to Num characters, e.g. ("1A", 5) gives "0001A"; strings already
		// Num long or longer come back unchanged.
		String fillStr = "";
		int strLen = str.length();
		//設定長度
		while(strLen<Num)
		{
			fillStr += "0";
			strLen++;
		}
		fillStr += str;
		
		return fillStr;
	}	

	
}
