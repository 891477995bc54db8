package com.galraro.SFTEK.Tool;

/**
 * 用於輸出常數 所有常數皆為string型別
 * */
public class TextContent {

    //preferences本地設定檔存放資料
    public static final  String Preferences_TEXT_easyMode = "Preferences_easyMode";

}
