/*
 * Keeps device-identifier caches, per-identifier blob flags, the biometric key algorithm name, a
 * password salt and two version numbers in one private SharedPreferences file named
 * "DataKeySetting". One shared instance holds the Context that opens that file, and each accessor
 * reopens the preferences through getPreferences. The identifier methods take a SettingType code
 * and map it to a key through an if-else chain. A code of 0 or outside 1-4 reads as an empty
 * string and writes nothing. Setters use commit, so a value is on disk when the call returns.
 */
package com.rsa.securidlib.android.datastore;

import android.content.Context;
import android.content.SharedPreferences;

import com.rsa.securidlib.android.crypto.CipherEngine;
import com.rsa.securidlib.android.util.Base64Util;

public class AppSettings {
	
	private static final String TAG = AppSettings.class.getName();
	
	private static AppSettings instance = null;
	
	private Context context;
	
	public static final class SettingType
	{
	    protected SettingType()
	    {
	    }

	    /**
	     * These are the codes passed as settingType; the accessors treat 0 as no setting.
	     */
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
	
	private AppSettings(Context context)
	{
		this.context = context;
	}
	
	public static AppSettings getInstance(Context context) {
		
		// Only the Context from the first call is kept, and later calls return the same instance
		// whatever Context they pass.
		if(instance == null)
			instance = new AppSettings(context);
		
		return instance;
	}
	
	public final SharedPreferences getPreferences() {
		
		return context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);

	}
	
	public final String getBiometricKeyAlg() 
	{
		SharedPreferences preferences = getPreferences();
		return preferences.getString("AppSetting_BIOMETRICKEY_ALG", "");
	}
	
	/**
	 * Returns the cached value for the code, or an empty string when the code is 0 or unknown or
	 * nothing was cached yet; for example, SettingType.MAC reads key AppSetting_CachedMAC.
	 */
	public final String getCachedSetting(int settingType) {
		
		String result = "";
		SharedPreferences preferences = getPreferences();
		
		if(settingType == 0)
			return result;

		if(settingType == SettingType.IMEI) {
			result = preferences.getString("AppSetting_CachedIMEI", "");
		} else if(settingType == SettingType.MAC) {
			result = preferences.getString("AppSetting_CachedMAC", "");
		} else if(settingType == SettingType.ALT_IMEI) {
			result = preferences.getString("AppSetting_CachedAltIMEI", "");
		} else if(settingType == SettingType.HWSN) {
			result = preferences.getString("AppSetting_CachedHWSN", "");
		}
		
		return result;
	}
	
	public final void setCachedSetting(int settingType, String setting) {
		
		// A null value is saved as an empty string, so a later read cannot tell a cleared value
		// from one never set.
		if(setting == null)
			setting = "";
		
		if(settingType == 0)
			return;
	
		SharedPreferences preferences = getPreferences();
	
		SharedPreferences.Editor editor = preferences.edit();
	
		if(settingType == SettingType.IMEI) {
			editor.putString("AppSetting_CachedIMEI", setting);
		} else if(settingType == SettingType.MAC) {
			editor.putString("AppSetting_CachedMAC", setting);
		} else if(settingType == SettingType.ALT_IMEI) {
			editor.putString("AppSetting_CachedAltIMEI", setting);
		} else if(settingType == SettingType.HWSN) {
			editor.putString("AppSetting_CachedHWSN", setting);
		}
	
		// commit also runs when no branch matched, and then it saves an empty edit.
		editor.commit();
	}
	
	/**
	 * Each identifier's flag is kept under its own key, apart from the cached value itself.
	 */
	public final void setBlobFlag(int settingType, boolean isBlob) {
		
		if(settingType == 0)
			return;
	
		SharedPreferences preferences = getPreferences();
	
		SharedPreferences.Editor editor = preferences.edit();
	
		if(settingType == SettingType.IMEI) {
			editor.putBoolean("AppSetting_IMEI_Blob", isBlob);
		} else if(settingType == SettingType.MAC) {
			editor.putBoolean("AppSetting_MAC_Blob", isBlob);
		} else if(settingType == SettingType.ALT_IMEI) {
			editor.putBoolean("AppSetting_AltIMEI_Blob", isBlob);
		} else if(settingType == SettingType.HWSN) {
			editor.putBoolean("AppSetting_HWSN_Blob", isBlob);
		}
	
		editor.commit();
	}
	
	public final void setBiometricKeyAlg(String alg) 
	{
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString("AppSetting_BIOMETRICKEY_ALG", alg);
		
		editor.commit();
	}
	
	/**
	 * Salt of this install's password key, 16 random bytes. For newStore it is made when missing;
	 * a store made before salts were kept has none, and null is returned.
	 */
	public final synchronized byte[] getPasswordSalt(boolean newStore) {
		
		SharedPreferences preferences = getPreferences();
		String salt = preferences.getString("AppSetting_PASSWORD_SALT", null);
		
		// Only a new store makes a salt; once it is saved, later calls with either flag get the
		// same bytes back.
		if (salt == null && newStore) {
			byte[] saltBytes = new byte[16];
			CipherEngine.getInstance().nextBytes(saltBytes);
			salt = Base64Util.encode(saltBytes);
			// The method is synchronized, so two first calls on this instance cannot each make and
			// save a different salt.
			preferences.edit().putString("AppSetting_PASSWORD_SALT", salt).commit();
		}
		
		return Base64Util.decode(salt);
	}
	
	public final int getDeviceIdVersion() {
		
		SharedPreferences preferences = getPreferences();
		// This is 0 when no version has been saved yet.
		return preferences.getInt("AppSetting_DEVICE_ID_VERSION", 0);
	}
	
	public final void setDeviceIdVersion(int version) {
		
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putInt("AppSetting_DEVICE_ID_VERSION", version);
		
		editor.commit();
	}
	
	public final int getKeystoreVersion()	{
		
		SharedPreferences preferences = getPreferences();
		// This is 0 when no keystore version has been saved yet.
		return preferences.getInt("AppSetting_KEYSTORE_VERSION", 0);
	}
	
	public final void setKeystoreVersion(int version) {
		
		SharedPreferences preferences  = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putInt("AppSetting_KEYSTORE_VERSION", version);
		
		editor.commit();
	}
}
