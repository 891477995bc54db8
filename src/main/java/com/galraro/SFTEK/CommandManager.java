/*
 * Builds byte frames for a device protocol: each getCmd_ method concatenates hex text, most
 * beginning with FAF8, and converts it with hexStringToBytes. Where a checksum is used,
 * getCRC_0XFFFF or getCRC_0XFFFF_Short runs the same text through hex2Bytes and createCRC and pads
 * the result to four hex digits. Many frames then append zeros that bring them to 40 hex digits
 * (twenty bytes) when their parameters are one byte. Those zeros come after the checksum and are
 * not covered by it. The only shared state is the read-only Senty_Level table.
 */
package com.galraro.SFTEK;

import android.util.Log;

import com.galraro.SFTEK.BLE.StringTool;

public class CommandManager
{	
	/**
	 * Ten one-byte hex values chosen by getCmd_write_Sensitivity: level 0 gives C6 and level 9
	 * gives AF, and any other index throws ArrayIndexOutOfBoundsException.
	 */
	private static String[] Senty_Level = { "C6", "C4", "C3", "C0", "BD",
			"BA", "B8", "B5", "B2", "AF" };

	public CommandManager() {

	}



	/**
	 * 開始連續掃瞄指令
	 */
	public byte[] getCmd_Start()
	{
		// Twenty bytes, F8 followed by nineteen zero bytes, with no FAF8 header and no checksum.
		return hexStringToBytes("F800000000000000000000000000000000000000");
	}

	public byte[] getCmd_Stop()
	{
		// Same twenty-byte shape as getCmd_Start but led by FA.
		return hexStringToBytes("FA00000000000000000000000000000000000000");
	}
	public byte[] getCmd_write_Power2(String Power)
	{
		// Power must be two hex digits for the frame to reach 40 digits: 16 fixed digits, 2 for
		// Power, 4 for the checksum and 18 zeros.
		return hexStringToBytes("FAF8000000" + "0501" + "01" + Power
				+ getCRC_0XFFFF_Short("FAF8000000" + "0501" + "01" + Power) + "000000000000000000");
	}
	public byte[] getCmd_write_Sensitivity2(String Risk_Level)
	{
		return hexStringToBytes("FAF800010005" + "02" + "01" + Risk_Level
				+ getCRC_0XFFFF_Short("FAF800010005" + "02" + "01" + Risk_Level) + "000000000000000000");
	}
	
	public byte[] getCmd_write_getDataFromTag_Frame_one(String TID)
	{
		// No padding is added, so the frame length follows TID; the whole text must have an even
		// digit count, or hex2Bytes throws while computing the checksum.
		return hexStringToBytes("FAF800" + "0C00" + "0E17" + "01"
				+ "01" + TID + getCRC_0XFFFF_Short("FAF800" + "0C00" + "0E17" + "01"
						+ "01" + TID));
	}
	public byte[] getCmd_write_getDataFromTag_Frame_two(String TID)
	{
		return hexStringToBytes("FAF800" + "0D00" + "0B17" + "01"
				+ "7F" + TID + "02" + "0006" + getCRC_0XFFFF_Short("FAF800" + "0D00" + "0B17" + "01"
						+ "7F" + TID + "02" + "0006")+ "000000");
	}
	public byte[] getCmd_EnableInventoryTagAutomatically(String TRANSID, String OnOff)
	{
		// TRANSID goes right after FAF8 and is covered by the checksum; with a four-digit TRANSID
		// and a two-digit OnOff the frame is eleven bytes.
		return hexStringToBytes("FAF8" + TRANSID + "0005" + "04" + "01" + OnOff
				+ getCRC_0XFFFF("FAF8" + TRANSID + "0005" + "04" + "01" + OnOff));
	}

	public byte[] getCmd_InventoryIntervalTimeConfiguration(String TRANSID, String Time)
	{
		return hexStringToBytes("FAF8" + TRANSID + "0006" + "03" + "01" + Time
				+ getCRC_0XFFFF("FAF8" + TRANSID + "0006" + "03" + "01" + Time));
	}
	
	public byte[] getCmd_write_SetUHF_RFIDArea(String RFID_Area)
	{
		return hexStringToBytes("FAF800090005" + "07" + "01" + RFID_Area
				+ getCRC_0XFFFF_Short("FAF800090005" + "07" + "01" + RFID_Area) + "000000000000000000");
	}

	public byte[] getCmd_write_InventoryTagAutomaticallyEPC()
	{
		// The digits after the on/off byte are fixed text, not a getCRC_0XFFFF result, so editing
		// an earlier field leaves them unchanged.
		return hexStringToBytes("FAF8" + "0005" + "0005" + "04" + "01"
				+ "01" + "B040000000000000000000");
	}

	public byte[] getCmd_write_FireDevice()
	{
		// The checksum is taken over FAF8 0004 0004 28 01, the same digits as the literal prefix
		// written in two pieces.
		return hexStringToBytes("FAF800040004" + "2801" + getCRC_0XFFFF("FAF8" + "0004" + "0004" + "28" + "01")
				+ "00000000000000000000");
	}

	public byte[] getCmd_read_Area() {

		// The four digits after FAF8 are 000A, equal to Constants.READ_AREA_TRANS_ID; the frame is
		// ten bytes with no padding.
		return hexStringToBytes("FAF800" + "0A00" + "0407" + "00"
				+ getCRC_0XFFFF("FAF800" + "0A00" + "0407" + "00"));
	}

	public byte[] getCmd_write_Area(int index)
	{
		// Only index 0 to 9 yields a two-digit field: 5 gives 05, but 10 gives 010, an odd digit
		// count that makes hex2Bytes throw.
		String area = "0" + Integer.toString(index);
		return hexStringToBytes("FAF800" + "0A00" + "0507" + "01" + area
				+ getCRC_0XFFFF("FAF800" + "0A00" + "0507" + "01" + area) + "000000000000000000");
	}

	public byte[] getCmd_GetFirmwareAndHardwareVersion(String TransID)
	{
		return hexStringToBytes("FAF8" + TransID + "0004" + "05" + "00"
				+ getCRC_0XFFFF("FAF8" + TransID + "0004" + "05" + "00") + "00000000000000000000");
	}

	public byte[] getCmd_read_Power()
	{
		return hexStringToBytes("FAF800" + "0800" + "0401" + "00"
				+ getCRC_0XFFFF("FAF800" + "0800" + "0401" + "00"));
	}

	public byte[] getCmd_write_Power(String Power)
	{
		return hexStringToBytes("FAF800" + "0800" + "0501" + "01"
				+ Power + getCRC_0XFFFF("FAF800" + "0800" + "0501" + "01" + Power) + "000000000000000000");
	}

	public byte[] getCmd_read_Version()
	{
		// The checksum covers FAF8, 0006 (equal to Constants.READ_VERSION_TRANS_ID), 0004, 05 and
		// 00, and is logged at debug level before use.
		String strCRC = getCRC_0XFFFF("FAF8" + "0006" + "0004" + "05" + "00");
		Log.d("strCRC","strCRC=" + strCRC);
		return hexStringToBytes("FAF8" + "0006" + "0004" + "05" + "00"
				+ strCRC + "00000000000000000000");
	}

	public byte[] getCmd_read_Battery()
	{
		return hexStringToBytes("FAF800" + "0700" + "0413" + "00"
				+ getCRC_0XFFFF("FAF800" + "0700" + "0413" + "00") + "00000000000000000000");
	}

	public byte[] getCmd_Inventory_Tag()
	{
		return hexStringToBytes("FAF800" + "0500" + "0504" + "01" + "01"
				+ getCRC_0XFFFF("FAF800" + "0500" + "0504" + "01" + "01"));
	}

	public byte[] getCmd_read_Sensitivity() {
		return hexStringToBytes("FAF800" + "0200" + "0402" + "00"
				+ getCRC_0XFFFF("FAF800" + "0200" + "0402" + "00"));
	}
	public byte[] getCmd_write_interval()
	{
		return hexStringToBytes("FAF800" + "0F00" + "0603" + "01" + "0000"
				+ getCRC_0XFFFF("FAF800" + "0F00" + "0603" + "01" + "0000") + "0000000000000000");
	}
	public byte[] getCmd_write_Sensitivity(int level)
	{
		// The table byte, not level itself, goes into both the frame and the checksum.
		String Sentylevel = Senty_Level[level];
		return hexStringToBytes("FAF800020005" + "02" + "01" + Sentylevel
				+ getCRC_0XFFFF("FAF800020005" + "02" + "01" + Sentylevel) + "000000000000000000");
	}

	public byte[] getCmd_start_Load_Firmware(String FW_length,	String FW_checksum)
	{
		// With four-digit FW_length and FW_checksum the frame is 14 + 2 + 8 + 4 + 12 = 40 digits;
		// both enter the checksum in that order.
		return hexStringToBytes("FAF80000000816" + "01"	+ FW_length
				+ FW_checksum + getCRC_0XFFFF("FAF80000000816" + "01" + FW_length + FW_checksum)
				+ "000000000000");
	}

	public byte[] getCmd_send_Data(String Data, String Length, String TransID)
	{
		// Length and Data are inserted as given and nothing is padded, so the frame size follows
		// the data.
		return hexStringToBytes("FAF8003B" + Length + Data
				+ getCRC_0XFFFF("FAF8003B" + Length + Data));
	}

	public byte[] getCmd_send_Last_Data(String Data, String Length, String TransID)
	{
		String Temp = "";
		// Adds zeros after the checksum until Data plus padding spans 24 digits: 16 digits of Data
		// give 8 zeros, and Data of 24 or more digits gets none.
		for (int i = 0; i < 24 - Data.length(); i++)
		{
			Temp = Temp + "0";
		}
		return hexStringToBytes("FAF8003B" + Length + Data
				+ getCRC_0XFFFF("FAF8003B" + Length + Data) + Temp);
	}
	
	public byte[] getCmd_read_InventoryIntervalTimeConfiguration()
	{
		
		return hexStringToBytes("FAF800" + "0400" + "0403" + "00"
				+ getCRC_0XFFFF("FAF800" + "0400" + "0403" + "00"));
	}
	
	public byte[] getCmd_read_BatteryStatus()
	{
		// Same first ten bytes as getCmd_read_Battery, but without its ten zero bytes of padding.
		return hexStringToBytes("FAF800" + "0700" + "0413" + "00"
				+ getCRC_0XFFFF("FAF800" + "0700" + "0413" + "00"));
	}
	
	public byte[] getCmd_GetBatteryVoltage(String TRANSID, String Battery_Status)
	{
		return hexStringToBytes("FAF8" + TRANSID + "0004" + "13" + Battery_Status
				+ getCRC_0XFFFF("FAF8" + TRANSID + "0004" + "13" + Battery_Status));
	}
	
	public byte[] hexStringToBytes(String hexString)
	{
		// Null or empty input gives null rather than an empty array.
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		// Integer division drops a trailing odd digit: five digits give two bytes.
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			// Each pair becomes high nibble then low nibble: FA gives 15 << 4 | 10 = 0xFA, stored
			// as byte -6.
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	private byte charToByte(char c)
	{
		// Returns the digit's position, 0 to 15, in the table; the caller upper-cases first so a
		// to f are found.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	public String getCRC_0XFFFF(String CRC16)
	{
		// Pads the upper-case hex of the checksum to four digits: 0x3A gives 3A, length 2, so 00
		// is prefixed to make 003A; the checksum is recomputed for each test and return.
		if (Integer.toHexString(createCRC(hex2Bytes(CRC16))).toUpperCase()
				.length() == 1) {
			return "000"
					+ Integer.toHexString(createCRC(hex2Bytes(CRC16))).toUpperCase();
		} else if (Integer.toHexString(createCRC(hex2Bytes(CRC16))).toUpperCase()
				.length() == 2) {
			return "00"
					+ Integer.toHexString(createCRC(hex2Bytes(CRC16))).toUpperCase();
		} else if (Integer.toHexString(createCRC(hex2Bytes(CRC16))).toUpperCase()
				.length() == 3) {
			return "0"
					+ Integer.toHexString(createCRC(hex2Bytes(CRC16))).toUpperCase();
		} else {
			return Integer.toHexString(createCRC(hex2Bytes(CRC16))).toUpperCase();
		}
	}

	public String getCRC_0XFFFF_Short(String CRC16)
	{
		// Same body as getCRC_0XFFFF, so both return the same string for the same input.
		if (Integer.toHexString(createCRC(hex2Bytes(CRC16))).toUpperCase()
				.length() == 1) {
			return "000"
					+ Integer.toHexString(createCRC(hex2Bytes(CRC16))).toUpperCase();
		} else if (Integer.toHexString(createCRC(hex2Bytes(CRC16))).toUpperCase()
				.length() == 2) {
			return "00"
					+ Integer.toHexString(createCRC(hex2Bytes(CRC16))).toUpperCase();
		} else if (Integer.toHexString(createCRC(hex2Bytes(CRC16))).toUpperCase()
				.length() == 3) {
			return "0"
					+ Integer.toHexString(createCRC(hex2Bytes(CRC16))).toUpperCase();
		} else {
			return Integer.toHexString(createCRC(hex2Bytes(CRC16))).toUpperCase();
		}
	}

	/**
	 * Needs an even digit count: with an odd count the last pair reads past the array and throws
	 * ArrayIndexOutOfBoundsException. Unlike hexStringToBytes it reads lower-case digits directly.
	 */
	public byte[] hex2Bytes(String src)
	{
		byte[] ret = new byte[src.length() / 2];// 建立比原字串長度一半的byte
		char[] tmp = src.toCharArray(); // 將原字串切成單一字元
		int[] tmp1 = new int[2]; // 建立2個單位的int陣列
		for (int i = 0, j = 0; j < tmp.length; i++, j += 2)// 因為兩個字元為一個byte
		{
			for (int k = 0; k < 2; k++) {
				if (tmp[j + k] >= '0' && tmp[j + k] <= '9') {// 判斷是否為數字
					tmp1[k] = tmp[j + k] - '0'; // 用ascii計算相差
				} else if (tmp[j + k] >= 'A' && tmp[j + k] <= 'F') {// 判斷是否為大寫字母
					tmp1[k] = tmp[j + k] - 'A' + 10;
				} else if (tmp[j + k] >= 'a' && tmp[j + k] <= 'f') {// 判斷是否為小寫字母
					tmp1[k] = tmp[j + k] - 'a' + 10;
				}
			}
			tmp1[0] = (tmp1[0] & 0x0f) << 4; // 高位元組右半向左位移

			tmp1[1] = tmp1[1] & 0x0f;// 低位元組右半補齊
			ret[i] = (byte) (tmp1[0] | tmp1[1]);// 兩個byte結合
		}
		return ret;
	}

	public int createCRC(byte[] bytes)
	{
		// Processes each byte most significant bit first: v is the data bit and r is bit 15 before
		// the shift, and 0x1021 is XORed in when they differ. Bits pushed above bit 15 never move
		// back down, so one mask at the end suffices; an empty array returns 0xFFFF.
		int mask = 0x1021, v, r, l;
		int crc = 0xffff;// CRC-16, polynomial 0x1021, initial value 0xFFFF, MSB first
		for (byte datum : bytes) {
			for (int i = 0; i < 8; i++) {
				// Sign extension of a negative byte does not matter, since & 1 keeps only the
				// selected bit.
				v = ((datum >> (7 - i)) & 1) == 1 ? 1 : 0;
				r = ((crc >> 15) & 1) == 1 ? 1 : 0;
				crc = crc << 1;
				l = v ^ r;
				if (l != 0)
					crc = crc ^ mask;
			}
		}
		return crc & 0xffff;
	}

	public byte[] getCmd_Engineering_Power(String Power) 
	{
		return hexStringToBytes("FAF800" + "0000" + "0501" + "01"
				+ Power + getCRC_0XFFFF_Short("FAF800" + "0000" + "0501" + "01"+Power)+ "000000000000000000");
	}

	public byte[] getCmd_Engineering_Sensitivity()
	{
		// The sensitivity byte is fixed to AB here instead of coming from Senty_Level.
		String RiskLevel = "AB";
		return hexStringToBytes("FAF8" + "0001" + "0005"
			+ "02" + "01" + RiskLevel + getCRC_0XFFFF_Short("FAF8" + "0001" + "0005" 
				+ "02" + "01" + RiskLevel) + "000000000000000000");
	}

	public byte[] getCmd_Engineering_interval() 
	{
		// CA30 is fixed text in the checksum position, so editing the preceding digits does not
		// change it.
		return hexStringToBytes("FAF8" + "0003" + "0006" + "03"
				+ "01" + "0000" + "CA30" + "0000000000000000");
	}
	public byte[] getCmd_Engineering_frequencies(String EB, String Channel) 
	{
		return hexStringToBytes("FAF800" + "1300" + "091F" + "01"
				+ EB + Channel + getCRC_0XFFFF_Short("FAF800" + "1300" + "091F" + "01"
						+ EB + Channel) + "0000000000");
	}
	public byte[] getCmd_Engineering_Area(String start, String end) 
	{
		// start and end each go through StringTool.CheckStringLength with 2 before entering both
		// the frame and the checksum.
		String real_start = StringTool.CheckStringLength(start, 2);
		String real_end = StringTool.CheckStringLength(end, 2);
		return hexStringToBytes("FAF800" + "0900" + "0607" + "01"
				+ real_start  + real_end + getCRC_0XFFFF_Short("FAF800" + "0900" + "0607" + "01" 
				+real_start  + real_end) + "0000000000000000");
	}
	public byte[] getCmd_Engineering_MATCHING()
	{
		return hexStringToBytes("FAF800" + "0B00" + "0508" + "01"
				+ "01" + getCRC_0XFFFF_Short("FAF800" + "0B00" + "0508" + "01"
						+ "01") + "000000000000000000");
	}
}
