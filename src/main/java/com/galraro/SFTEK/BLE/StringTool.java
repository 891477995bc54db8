/*
 * Left-pads a string with zeros up to targetLength, so "7A" with 4 gives "007A"; strings of equal
 * or greater length come back unchanged.
 */
package com.galraro.SFTEK.BLE;

public class StringTool {
	
	public static String CheckStringLength(String string, int targetLength){
		String result = "";
		
		if(string.length() < targetLength){
			int add = targetLength - string.length();
			
			for(int i=0;i<add;i++)
				result += "0";
			result += string;
        }else
			result = string;
		
		return result;
	}	
	
}
