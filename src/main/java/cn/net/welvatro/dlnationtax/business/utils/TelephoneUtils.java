/*
 * Chooses an identifier for the device from the telephony service. getSimSerialNumber picks the
 * SIM serial or the device id depending on SIM state. getUniqueId falls back to an MD5 of the
 * device id when that gives nothing, and then to a fixed literal.
 */
package cn.net.welvatro.dlnationtax.business.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephoneUtils {
	
	public static String getSimSerialNumber(Context context) {
		//struct：0\1\2\3\4\5
		//states: ABSENT(1)\PIN_REQUIRED(2)\PUK_REQUIRED(3)\NETWORK_LOCKED(4)\READY(5)\Unknown(0)
	    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    String simSerialNumber;
	    // Each non-ready state listed here reads the SIM serial, while READY returns the device
	    // id. Any other state value gives an empty string.
	    switch (tm.getSimState()) {	    	
			case TelephonyManager.SIM_STATE_UNKNOWN:
				simSerialNumber = tm.getSimSerialNumber();
			    break;
			case TelephonyManager.SIM_STATE_ABSENT:
				simSerialNumber = tm.getSimSerialNumber();
				break;
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				simSerialNumber = tm.getSimSerialNumber();
				break;
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				simSerialNumber = tm.getSimSerialNumber();
				break;
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				simSerialNumber = tm.getSimSerialNumber();
				break;
			case TelephonyManager.SIM_STATE_READY:
				simSerialNumber = tm.getDeviceId();
			    break;
			default:
				simSerialNumber = "";
			    break;
	    }
	    return simSerialNumber;
	}
	
	/**
	 * 获取机器唯一识别码：获取SIM卡识别码失败则使用设备号的MD5值
	 * **/
	public static String getUniqueId(Context context){
		String simSerial = TelephoneUtils.getSimSerialNumber(context);
		
		// A null or empty result from getSimSerialNumber triggers the device-id fallback.
		if(simSerial == null || "".equals(simSerial)){
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
			// Concatenating with "" turns a null device id into the text "null", so MD5 always
			// gets a string.
			String tmDevice = "" + tm.getDeviceId();  
			String uniqueId = SimpleCryptoUtils.MD5(tmDevice);
			// The literal is used only if hashing itself gives null or empty.
			if(uniqueId == null || "".equals(uniqueId)){
				simSerial = "1234567890";
			}else{
				simSerial = uniqueId;
			}
		}
		
		return simSerial;
	}
}
