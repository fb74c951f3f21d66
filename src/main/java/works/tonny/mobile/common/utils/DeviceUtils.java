/*
 * Collects several hardware and platform identifiers and turns them into one stable hashed device
 * identity, alongside small helpers for storage state and model name. intentityId calls the
 * private lookups and prefers text already stored in an id.ser file in the external cache.
 * Otherwise it picks the first usable source and stores it, so later calls hash the same text.
 * Every lookup reads through Application.getContext(), which must be ready first.
 */
package works.tonny.mobile.common.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.UUID;

import works.tonny.mobile.common.Application;

public class DeviceUtils {

    /**
     * Only a fully writable mount counts; a read-only mount reports a different state and gives
     * false.
     */
    public static boolean checkSDCardAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
    }
	/**
	 * 获取手机设备名称
	 */
	public static String deviceName() {
		return Build.MODEL;
	}

	public static String deviceId() {
		// Returns null without READ_PHONE_STATE, and from Android 10 on, where only privileged apps
		// may read the serial, so callers must handle a missing serial.
		if (Application.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			try {
				return Build.getSerial();
			} catch (SecurityException e) {
				return null;
			}
		} else {
			return Build.SERIAL;
		}
	}

	/**
	 * A non-empty id.ser wins. Otherwise the chosen raw text is written there and only its MD5 is
	 * returned, so the next call rereads the same text and returns the same hash.
	 */
	public static String intentityId(){
		String str = deviceId();
		String teleId = getTelephonyId();
		String macAddr = getMacAddress();
		String androidId = getAndroidId();
		File file = FileUtils.getExternalCacheDir("/id.ser");
		String cached = null;
		if(file.exists()){
			try {
				cached = FileUtils.read(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(StringUtils.isNotEmpty(cached))
				return MD5.encode(cached);
		}

		// Priority is the MAC text, then the telephony id, then the serial already in str; the
		// Android ID is used only when the serial is empty too.
		if(StringUtils.isNotEmpty(macAddr)){
			str = macAddr;
		}else if(StringUtils.isNotEmpty(teleId)){
			str = teleId;
		}else if(!StringUtils.isNotEmpty(str)){
			if(StringUtils.isNotEmpty(androidId)){
				str = androidId;
			}else{
				str = cached;
			}
		}
		// With no usable source and no cache file, str is null here. A random UUID then becomes
		// the identity, and writing it to the file keeps it for later calls.
		if(str == null){
			str = UUID.randomUUID().toString();
		}
		try {
			FileUtils.write(str, file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return  MD5.encode(str);
	}

	/**
	 * Joins the IMEI and SIM serial into one string, and gives an empty string when the permission
	 * is missing or the platform refuses access.
	 */
	@SuppressLint("MissingPermission")
	private static String getTelephonyId(){
		TelephonyManager telephonyManager =(TelephonyManager) Application.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = "", tmSerial = "";
		String s = "";
		if (Application.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			try {
				tmDevice = telephonyManager.getImei();
				tmSerial = telephonyManager.getSimSerialNumber();
			} catch (SecurityException e) {
				// From Android 10 on only privileged apps may read them.
				return s;
			}
			return tmDevice+tmSerial;
		}
		return s;
	}

	/**
	 * Tries eth1 first, then wlan0. A missing interface, no hardware address or a socket error all
	 * give an empty string.
	 */
	private static String getMacAddress(){
		try {
			NetworkInterface netInterface = NetworkInterface.getByName("eth1");
			if(netInterface == null){
				netInterface = NetworkInterface.getByName("wlan0");
			}
			if(netInterface == null){
				return "";
			}
			StringBuffer sBuffer = new StringBuffer();
			byte[] addr = netInterface.getHardwareAddress();
			// Newer Android versions give ordinary apps no hardware address.
			if (addr == null) {
				return "";
			}
			// Each byte becomes two upper-case hex digits and a colon, and then every colon is
			// removed, so bytes 0A 1B give 0A1B.
			for (byte b : addr) {
				sBuffer.append(String.format("%02X:", b));
			}
			if (sBuffer.length() > 0) {
				sBuffer.deleteCharAt(sBuffer.length() - 1);
			}
			String mac = sBuffer.toString();
			return mac.replaceAll(":","");
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "";
	}

	private static String getAndroidId(){
		return Settings.Secure.getString(Application.getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
}
