/*
 * Holds shared constants: a firmware URL, three UUID strings, a preference key, labels, region
 * names, four-digit transaction IDs and spinner labels, plus static builders of spinner data. Each
 * builder returns a new list of HashMaps, each holding a label under a spinner-specific key and an
 * int id equal to its list index. Each builder also leaves the last map it made in a public static
 * field, which every call overwrites.
 */
package com.galraro.SFTEK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constants {

	public final static String URL_BIN = "http://ftp.firmware.example/fw/fw_update.bin";
	
	/**
	 * The three UUIDs differ only in the ff20, ff21 and ff22 part.
	 */
	public final static String UUID_FF20 = "f000ff20-0451-4000-b000-000000000000";
	public final static String UUID_FF21 = "f000ff21-0451-4000-b000-000000000000";
	public final static String UUID_FF22 = "f000ff22-0451-4000-b000-000000000000";
	
	public final static String SAVE_POWER_SENSITIVITY_AREA = "save_power_sensitivity_area";
	
	public static final String MODULE = "module";
	public static final String NAME = "NAME";
	public static final String MODULE_TYPE = "Module type";
	public static final String HARDWARE_VERSION = "Hardware version";
	public static final String FIRMWARE_VERSION = "Firmware version";
	
	public static final String AREA_CHINA = "CHINA";
	public static final String AREA_JAPAN = "JAPAN";
	public static final String AREA_KOREA = "KOREA";
	public static final String AREA_EUROPE = "EUROPE";
	public static final String AREA_USA = "USA";
	public static final String AREA_USER_DEFINE = "TAIWAN";
	
	/**
	 * Each value equals the four digits CommandManager writes after FAF8 in the matching read
	 * command, for example 0006 in getCmd_read_Version and 000A in getCmd_read_Area.
	 */
	public final static String READ_VERSION_TRANS_ID = "0006";
	public final static String READ_AREA_TRANS_ID = "000A";
	public final static String READ_BATTERY_TRANS_ID = "0007";
	public final static String READ_POWER_TRANS_ID = "0008";
	public final static String READ_SENSITIVITY_TRANS_ID = "0002";
	
	public static final String Spinner_EPC = "EPC";
	public static final String Spinner_TID = "TID";
	
	public static final String Spinner_W26 = "W26";
	public static final String Spinner_W26_SR = "W26 SR";
	public static final String Spinner_W34 = "W34";
	public static final String Spinner_W66 = "W66";
	public static final String Spinner_ALL = "ALL";
	
	public static final String Spinner_ABA = "ABA Code";
	public static final String Spinner_Wiegand = "Wiegand 5:5";
	
	public static Map<String, Object> map;
	/**
	 * Each is reassigned by its builder on every call and ends up holding one map, the last one
	 * added, not the whole list.
	 */
	public static Map<String, Object> map_EPC;
	public static Map<String, Object> map_Wiegand;
	public static Map<String, Object> map_Byte;
	public static Map<String, Object> map_Bit;
	public static Map<String, Object> map_ABA;
	
	/**
	 * EPC gets id 0 and TID id 1, matching their list indexes.
	 */
	public static List<Map<String, Object>> getEPCData() 
	{
       List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
       
       map_EPC = new HashMap<String, Object>();
       map_EPC.put("EPC_spinner", Spinner_EPC);
       map_EPC.put("id", 0);
       list.add(map_EPC);
       
       map_EPC = new HashMap<String, Object>();
       map_EPC.put("EPC_spinner", Spinner_TID);
       map_EPC.put("id", 1);
       list.add(map_EPC);
       
       return list;
   }
	
	/**
	 * Five entries, W26 through ALL, with ids 0 to 4 matching list order.
	 */
	public static List<Map<String, Object>> getWiegandData() 
	{
       List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
       
       map_Wiegand = new HashMap<String, Object>();
       map_Wiegand.put("Wiegand_spinner", Spinner_W26);
       map_Wiegand.put("id", 0);
       list.add(map_Wiegand);
       
       map_Wiegand = new HashMap<String, Object>();
       map_Wiegand.put("Wiegand_spinner", Spinner_W26_SR);
       map_Wiegand.put("id", 1);
       list.add(map_Wiegand);
       
       map_Wiegand = new HashMap<String, Object>();
       map_Wiegand.put("Wiegand_spinner", Spinner_W34);
       map_Wiegand.put("id", 2);
       list.add(map_Wiegand);
       
       map_Wiegand = new HashMap<String, Object>();
       map_Wiegand.put("Wiegand_spinner", Spinner_W66);
       map_Wiegand.put("id", 3);
       list.add(map_Wiegand);
       
       map_Wiegand = new HashMap<String, Object>();
       map_Wiegand.put("Wiegand_spinner", Spinner_ALL);
       map_Wiegand.put("id", 4);
       list.add(map_Wiegand);
  
       return list;
   }
	
	/**
	 * The bound is inclusive: Byte = 3 gives four entries labelled 0 to 3, and a negative Byte
	 * gives an empty list.
	 */
	public static List<Map<String, Object>> getByteData(int Byte) 
	{
       List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

       // Replaced on the first pass; this empty map stays in map_Byte only when the loop does not
       // run.
       map_Byte = new HashMap<String, Object>();
       for (int i = 0; i <= Byte; i++) {
    	   map_Byte = new HashMap<String, Object>();
           map_Byte.put("Byte_spinner", "" + i);
           map_Byte.put("id", i);
           list.add(map_Byte);
       } 
       return list;
   }

   /**
    * Inclusive like getByteData: Bit = 7 gives eight entries labelled 0 to 7.
    */
   public static List<Map<String, Object>> getBitData(int Bit) 
   {
       List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
       map_Bit = new HashMap<String, Object>();
       for (int i = 0; i <= Bit; i++) {
    	   map_Bit = new HashMap<String, Object>();
           map_Bit.put("Bit_spinner", "" + i);
           map_Bit.put("id", i);
           list.add(map_Bit);
       } 
       return list;
   }
   
   /**
    * Wiegand 5:5 comes first with id 0 and ABA Code second with id 1.
    */
   public static List<Map<String, Object>> getABAData() 
   {
       List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

       map_ABA = new HashMap<String, Object>();
       map_ABA.put("ABA_spinner", Spinner_Wiegand);
       map_ABA.put("id", 0);
       list.add(map_ABA);
       
       map_ABA = new HashMap<String, Object>();
       map_ABA.put("ABA_spinner", Spinner_ABA);
       map_ABA.put("id", 1);
       list.add(map_ABA);
     
       return list;
   }
   
}
