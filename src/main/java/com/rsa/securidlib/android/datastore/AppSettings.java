package com.rsa.securidlib.android.datastore;

import android.content.Context;
import android.content.SharedPreferences;

import com.rsa.securidlib.android.crypto.CipherEngine;
import com.rsa.securidlib.android.util.Base64Util;

/**
 * Reads and writes values in the "DataKeySetting" preferences file. Every setter writes
 * synchronously with commit.
 */
public class AppSettings {
	
	private static final String TAG = AppSettings.class.getName();
	
	private static AppSettings instance = null;
	
	private Context context;
	
	/**
	 * Type codes accepted by the cached-setting methods. 0 is not a member; the methods below
	 * treat it as "no setting".
	 */
	public static final class SettingType
	{
	    protected SettingType()
	    {
	    }

	    public final static int IMEI = 1;
	    public final static int ALT_IMEI = 2;
	    public final static int MAC = 3;
	    public final static int HWSN = 4;
	    private static final int[] VALUES;

	    static
	    {
	        VALUES = (new int[] {
	        		IMEI, ALT_IMEI, MAC, HWSN
	        });
	    }
	}
	
	private AppSettings(Context a_tmpContext)
	{
		this.context = a_tmpContext;
	}
	
	/**
	 * Only the first context passed is kept; later arguments are ignored once the instance exists.
	 */
	public static AppSettings getInstance(Context a_tmpContext) {
		
		if(instance == null)
			instance = new AppSettings(a_tmpContext);
		
		return instance;
	}
	
	public final SharedPreferences getPreferences() {
		
		// Mode 0 is Context.MODE_PRIVATE.
		return context.getSharedPreferences("DataKeySetting", 0);

	}
	
	public final String getBiometricKeyAlg() 
	{
		String l_tmpResult = "";
		
		SharedPreferences preferences = getPreferences();
		l_tmpResult = preferences.getString("AppSetting_BIOMETRICKEY_ALG", "");
	
		return l_tmpResult;
	}
	
	public final String getCachedSetting(int a_tmpSettingType) {
		
		String l_tmpResult = "";
		SharedPreferences preferences = getPreferences();
		
		// 0 returns "" without a lookup. Any other code that is not a SettingType also ends up
		// returning "".
		if(a_tmpSettingType == 0)
			return l_tmpResult;

		if(a_tmpSettingType == SettingType.IMEI) {
			l_tmpResult = preferences.getString("AppSetting_CachedIMEI", "");
		} else if(a_tmpSettingType == SettingType.MAC) {
			l_tmpResult = preferences.getString("AppSetting_CachedMAC", "");
		} else if(a_tmpSettingType == SettingType.ALT_IMEI) {
			l_tmpResult = preferences.getString("AppSetting_CachedAltIMEI", "");
		} else if(a_tmpSettingType == SettingType.HWSN) {
			l_tmpResult = preferences.getString("AppSetting_CachedHWSN", "");
		}
		
		return l_tmpResult;
	}
	
	public final void setCachedSetting(int a_tmpSettingType, String a_tmpSetting) {
		
		// null is stored as "", so a cleared value and a never-set value both read back as "".
		if(a_tmpSetting == null)
			a_tmpSetting = "";
		
		// 0 writes nothing. Any other unknown code commits an empty edit, so nothing changes.
		if(a_tmpSettingType == 0)
			return;
	
		SharedPreferences preferences = getPreferences();
	
		SharedPreferences.Editor editor = preferences.edit();
	
		if(a_tmpSettingType == SettingType.IMEI) {
			editor.putString("AppSetting_CachedIMEI", a_tmpSetting);
		} else if(a_tmpSettingType == SettingType.MAC) {
			editor.putString("AppSetting_CachedMAC", a_tmpSetting);
		} else if(a_tmpSettingType == SettingType.ALT_IMEI) {
			editor.putString("AppSetting_CachedAltIMEI", a_tmpSetting);
		} else if(a_tmpSettingType == SettingType.HWSN) {
			editor.putString("AppSetting_CachedHWSN", a_tmpSetting);
		}
	
		editor.commit();
	}
	
	public final void setBlobFlag(int a_tmpSettingType, boolean a_tmpBlob) {
		
		// Same code handling as setCachedSetting. The flags are stored under separate "_Blob"
		// keys, apart from the cached values.
		if(a_tmpSettingType == 0)
			return;
	
		SharedPreferences preferences = getPreferences();
	
		SharedPreferences.Editor editor = preferences.edit();
	
		if(a_tmpSettingType == SettingType.IMEI) {
			editor.putBoolean("AppSetting_IMEI_Blob", a_tmpBlob);
		} else if(a_tmpSettingType == SettingType.MAC) {
			editor.putBoolean("AppSetting_MAC_Blob", a_tmpBlob);
		} else if(a_tmpSettingType == SettingType.ALT_IMEI) {
			editor.putBoolean("AppSetting_AltIMEI_Blob", a_tmpBlob);
		} else if(a_tmpSettingType == SettingType.HWSN) {
			editor.putBoolean("AppSetting_HWSN_Blob", a_tmpBlob);
		}
	
		editor.commit();
	}
	
	public final void setBiometricKeyAlg(String a_tmpAlg) 
	{
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString("AppSetting_BIOMETRICKEY_ALG", a_tmpAlg);
		
		editor.commit();
	}
	
	/**
	 * Salt of this install's password key, 16 random bytes. For newStore it is made when missing;
	 * a store made before salts were kept has none, and null is returned.
	 */
	public final synchronized byte[] getPasswordSalt(boolean newStore) {
		
		SharedPreferences preferences = getPreferences();
		String l_tmpSalt = preferences.getString("AppSetting_PASSWORD_SALT", null);
		
		if (l_tmpSalt == null && newStore) {
			byte[] l_tmpBytes = new byte[16];
			CipherEngine.getInstance().nextBytes(l_tmpBytes);
			l_tmpSalt = Base64Util.encode(l_tmpBytes);
			preferences.edit().putString("AppSetting_PASSWORD_SALT", l_tmpSalt).commit();
		}
		
		return Base64Util.decode(l_tmpSalt);
	}
	
	public final int getDeviceIdVersion() {
		
		int l_tmpResult = 0;
		
		SharedPreferences preferences = getPreferences();
		// 0 is returned when no version has ever been stored.
		l_tmpResult = preferences.getInt("AppSetting_DEVICE_ID_VERSION", 0);
	
		return l_tmpResult;
	}
	
	public final void setDeviceIdVersion(int a_tmpVersion) {
		
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putInt("AppSetting_DEVICE_ID_VERSION", a_tmpVersion);
		
		editor.commit();
	}
	
	public final int getKeystoreVersion()	{
		
		int l_tmpResult = 0;
		
		SharedPreferences preferences = getPreferences();
		// 0 is returned when no version has ever been stored.
		l_tmpResult = preferences.getInt("AppSetting_KEYSTORE_VERSION", 0);
	
		return l_tmpResult;
	}
	
	public final void setKeystoreVersion(int a_tmpVersion) {
		
		SharedPreferences preferences  = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putInt("AppSetting_KEYSTORE_VERSION", a_tmpVersion);
		
		editor.commit();
	}
}
