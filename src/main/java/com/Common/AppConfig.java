/*
 * Holds static settings for the app update check and the downloaded APK's file name.
 */
package com.Common;

public class AppConfig {
	//检测是否更新地址
	public static String CheckVersionAddr = "http://www.jokes-app.example/app/version.js";     
	//更新下载APK文件名称
	public static String UPDATE_SERVERAPK = "neihan8.apk";	
}
