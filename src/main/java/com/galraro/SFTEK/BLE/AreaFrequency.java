/*
 * Holds nine numbered areas, each with an A and a B table of integers, and maps an area number
 * plus a band number to one of those tables. GetAreaArray is the only lookup. Band 0 selects the A
 * table and band 1 the B table, while any other area or band gives an empty array. The tables are
 * public, static and not final, so every caller shares them and any caller can reassign or edit
 * them in place.
 */
package com.galraro.SFTEK.BLE;

public class AreaFrequency {
    /**
     * Within each area the A and B tables have the same length, for example 52 entries each for
     * area 2 and 7 for area 3; the two area 0 tables also hold identical values.
     */
    public static int[] F0A = {866900,865700,866300,867500};
    public static int[] F0B = {866900,865700,866300,867500};
    public static int[] F1A = {952400,953600,954800,956000};
    public static int[] F1B = {953000,954200,955400,955700};
    public static int[] F2A = {906250,923250,907750,924750,903750,920750,909250,904750,925250,904250,
                                             907250,905250,925750,903250,918750,906750,926750,908250,908750,912750,
                                             909750,910250,922250,910750,916250,911250,914250,911750,924250,912250,
                                             918250,913250,913750,914750,905750,915750,915250,916750,917250,920250,
                                             917750,919250,921250,919750,921750,922750,926250,923750,902750,902250,
                                             927750,927250};
    public static int[] F2B = {906500,923500,908000,925000,904000,921000,909500,905000,925500,904500,
                                             907500,905500,926000,903500,919000,907000,927000,908500,909000,913000,
                                             910000,910500,922500,911000,916500,911500,914500,912000,924500,912500,
                                             918500,913500,914000,915000,906000,916000,915500,917000,917500,920500,
                                             918000,919500,921500,920000,922000,923000,926500,924000,903000,902500,
                                             927600,927500};
    public static int[] F3A = {921000,921500,922000,922500,923000,923500,924000};
    public static int[] F3B = {921250,921750,922250,922750,923250,923750,924250};
    public static int[] F4A = {919700,917900,917300,919100,920300,918500};
    public static int[] F4B = {920000,918200,917600,919400,920500,918800};
    public static int[] F5A = {926000,924800,923200,926800,924000,926400,922800,925200,924400,925600,923600,927200};
    public static int[] F5B = {926200,925000,923400,927000,924200,926600,923000,925400,924600,925800,923800,927400};
    public static int[] F6A = {924250,923250,924750,923750};
    public static int[] F6B = {924450,923500,924550,924000};
    public static int[] F7A = {921250,919250,920250,921750,919750,922250,920750,922750};
    public static int[] F7B = {921500,919500,920500,922000,920000,922450,921000,922550};
    public static int[] F8A = {924750,920250,921250,922250,923750,922750,920750,923250,924250,921750};
    public static int[] F8B = {924550,920500,921500,922500,924000,923000,921000,923500,924450,922000};
    
    public static int[] GetAreaArray(int area, int band){
    	// Starts as a zero-length array, so unmatched input returns an empty table rather than
    	// null and callers can test for length 0.
    	int[] FreArray = new int[0];
    	
    	// Example: GetAreaArray(3, 1) takes case 3 with band 1 and returns F3B, whose first entry
    	// is 921250; GetAreaArray(3, 2) matches neither band and leaves FreArray empty.
    	switch(area){
			case 0:
				if(band == 0)
					FreArray = F0A;
				else if(band == 1)
					FreArray = F0B;
				break;
			case 1:
				if(band == 0)
					FreArray = F1A;
				else if(band == 1)
					FreArray = F1B;
				break;		
			case 2:
				if(band == 0)
					FreArray = F2A;
				else if(band == 1)
					FreArray = F2B;
				break;
			case 3:
				if(band == 0)
					FreArray = F3A;
				else if(band == 1)
					FreArray = F3B;
				break;
			case 4:
				if(band == 0)
					FreArray = F4A;
				else if(band == 1)
					FreArray = F4B;
				break;
			case 5:
				if(band == 0)
					FreArray = F5A;
				else if(band == 1)
					FreArray = F5B;
				break;
			case 6:
				if(band == 0)
					FreArray = F6A;
				else if(band == 1)
					FreArray = F6B;
				break;
			case 7:
				if(band == 0)
					FreArray = F7A;
				else if(band == 1)
					FreArray = F7B;
				break;
			case 8:
				if(band == 0)
					FreArray = F8A;
				else if(band == 1)
					FreArray = F8B;
				break;
			default:
				break;
    	}
    	// The static table itself is returned, not a copy, so writing into the result changes what
    	// every later call sees.
    	return FreArray;
    }
}
