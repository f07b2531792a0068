/*
 * Supplies device identifiers for three slots (phone, Wi-Fi, serial) plus a separately generated
 * random device id, and stores each value through AppSettings so later calls and later processes
 * see the same ones. For each slot, the device id version in AppSettings picks the source. Version
 * 0 reuses the cached value or reads hardware values (telephony id, Wi-Fi MAC, build serial). Any
 * other version reuses the cached value or creates and stores a random UUID, with the phone slot
 * first trying the Android ID. Static fields hold hardware reads and the generated device id for
 * the whole process, while instance fields cache each slot's result per object.
 */
package com.rsa.securidlib.android.deviceid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.rsa.securidlib.DeviceInfoProvider;
import com.rsa.securidlib.android.datastore.AppSettings;
import com.rsa.securidlib.crypto.provider.CryptoRouter;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.HashMap;
import java.util.UUID;

public final class DeviceIdProvider implements DeviceInfoProvider {

    /**
     * Process-wide caches shared by every instance: once a value is non-null, the hardware value
     * or generated id is never read again.
     */
    private static String devIdValue = null;
    private static String deviceId = null;
    private static String macAddress = null;
    private static String serialNumber = null;
    public Context context = null;
    /**
     * Per-instance results of the slot readers; once set they are returned as is, even if the
     * stored setting changes later.
     */
    private String phoneId;
    private String wifiMacId;
    private String serialId;
    private AppSettings store = null;

    public DeviceIdProvider(Context context) {
        this.context = context;
        this.store = AppSettings.getInstance(context);
    }

    private String readSerial() {

        // Build.SERIAL is read once per process. When it is the literal "unknown" or blank and the
        // API level is 26 or higher, Build.getSerial is tried instead, and a SecurityException
        // leaves the earlier value in place.
        if ((serialNumber == null) && (this.context != null)) {
            serialNumber = Build.SERIAL;

            if (serialNumber != null) {
                boolean isUnknown = "unknown".equalsIgnoreCase(serialNumber);
                if (isUnknown || ("".equals(serialNumber.trim()))) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        try {
                            serialNumber = Build.getSerial();
                        } catch (SecurityException e) {
                            // without the phone-state permission the serial stays unknown
                        }
                    }
                }

                // The cache is only filled when empty, so the first serial stored is kept even if
                // a later read differs.
                String prevId = this.store.getCachedSetting(AppSettings.SettingType.HWSN);
                if ((prevId == null) || (prevId.equals(""))) {
                    this.store.setCachedSetting(AppSettings.SettingType.HWSN, serialNumber);
                }
            }
        }

        return serialNumber;
    }

    private String readDeviceId() {

        if ((deviceId == null) && (this.context != null)) {
            TelephonyManager telephonyManager = (TelephonyManager) this.context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                // A RuntimeException here, such as a missing permission, leaves deviceId null, so
                // the next call asks the telephony service again.
                try {
                    deviceId = telephonyManager.getDeviceId();

                    if (deviceId != null) {
                        String prevId = this.store.getCachedSetting(AppSettings.SettingType.IMEI);
                        if ((prevId == null) || (prevId.equals(""))) {
                            this.store.setCachedSetting(AppSettings.SettingType.IMEI, deviceId);
                        }
                    }

                } catch (RuntimeException e) {
                }
            }
        }

        return deviceId;
    }

    private String readPhoneId() {

        if ((this.phoneId == null) && (this.context != null)) {
            AppSettings settings = AppSettings.getInstance(this.context);

            // Version 0: the cached phone id wins. The telephony id is read only when the cache is
            // blank and the API level is at most 28, so on newer levels the result can stay null
            // or blank.
            if (settings.getDeviceIdVersion() == 0) {
                this.phoneId = this.store.getCachedSetting(AppSettings.SettingType.IMEI);
                if (
                        (Build.VERSION.SDK_INT <= 28)
                                && ((this.phoneId == null) || (this.phoneId.trim().equals("")))
                        ) {
                    this.phoneId = readDeviceId();
                }
            } else {
                this.phoneId = this.store.getCachedSetting(AppSettings.SettingType.IMEI);

                if ((this.phoneId == null) || (this.phoneId.trim().equals(""))) {
                    String androidDevId = Settings.Secure
                            .getString(
                                    this.context.getContentResolver(),
                                    Settings.Secure.ANDROID_ID
                            );

                    // The Android ID is replaced by a random UUID when it equals the fixed value
                    // compared here, is null, or is blank. The chosen id is then stored so later
                    // calls reuse it instead of generating another.
                    this.phoneId = "9774d56d682e549c".equals(androidDevId) ? UUID.randomUUID().toString() : (androidDevId == null) ? UUID.randomUUID().toString() : (androidDevId.trim().equals("")) ? UUID.randomUUID().toString() : androidDevId;

                    this.store.setCachedSetting(AppSettings.SettingType.IMEI, this.phoneId);
                }
            }
        }

        return this.phoneId;
    }

    private String readWifiId() {

        if ((this.wifiMacId == null) && (this.context != null)) {
            AppSettings settings = AppSettings.getInstance(this.context);

            // Version 0 falls back to the hardware MAC only when no MAC is cached; other versions
            // create and store a random UUID when the cache is blank.
            if (settings.getDeviceIdVersion() == 0) {
                this.wifiMacId = this.store.getCachedSetting(AppSettings.SettingType.MAC);
                if ((this.wifiMacId == null) || (this.wifiMacId.trim().equals("")))
                    this.wifiMacId = readMacAddress();
            } else {
                this.wifiMacId = this.store.getCachedSetting(AppSettings.SettingType.MAC);

                if ((this.wifiMacId == null) || (this.wifiMacId.trim().equals(""))) {
                    this.wifiMacId = UUID.randomUUID().toString();

                    this.store.setCachedSetting(AppSettings.SettingType.MAC, this.wifiMacId);
                }
            }
        }

        return this.wifiMacId;
    }

    private String readMacAddress() {

        if ((macAddress == null) && (this.context != null)) {
            WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                macAddress = wifiInfo.getMacAddress();

                if (macAddress != null) {
                    String prevId = this.store.getCachedSetting(AppSettings.SettingType.MAC);
                    if ((prevId == null) || (prevId.equals(""))) {
                        this.store.setCachedSetting(AppSettings.SettingType.MAC, macAddress);
                    }
                }
            }
        }

        return macAddress;
    }

    private String readSerialId() {

        if ((serialId == null) && (this.context != null)) {
            AppSettings settings = AppSettings.getInstance(this.context);

            // Same scheme as the Wi-Fi slot, using the HWSN setting and readSerial.
            if (settings.getDeviceIdVersion() == 0) {
                this.serialId = this.store.getCachedSetting(AppSettings.SettingType.HWSN);

                if ((this.serialId == null) || (this.serialId.trim().equals("")))
                    this.serialId = readSerial();
            } else {
                this.serialId = this.store.getCachedSetting(AppSettings.SettingType.HWSN);

                if ((this.serialId == null) || (this.serialId.trim().equals(""))) {
                    this.serialId = UUID.randomUUID().toString();

                    this.store.setCachedSetting(AppSettings.SettingType.HWSN, this.serialId);
                }
            }
        }
        return this.serialId;
    }

    @Override
    public final String getDeviceModel() {
        return "a01c4380-fc01-4df0-b113-7fb98ec74694";
    }

    @Override
    public final String getDeviceName() {
        return "Android";
    }

    @Override
    public final String getOsVersion() {
        return "1.2";
    }

    @Override
    public final HashMap<Integer, String> getDeviceProperties() {

        // Keys are the IdKind constants minus one: PHONE_ID 2 gives key 1, WIFI_ID 3 gives 2 and
        // SERIAL 4 gives 3; no entry uses key 0.
        HashMap devIds = new HashMap();

        String id = readPhoneId();

        devIds.put(Integer.valueOf(IdKind.PHONE_ID - 1), id);

        String wifiId = readWifiId();

        // The cache is read after readWifiId, which may just have written it, so a freshly read or
        // generated id matches and is kept. Example: this instance cached "X" in wifiMacId, then
        // the stored MAC became "Y" through another instance; "X" differs from "Y", so the Wi-Fi
        // entry is null.
        String prevId = this.store.getCachedSetting(AppSettings.SettingType.MAC);

        // The Wi-Fi id is dropped when it differs from the cached one
        if (
                (wifiId == null)
                        || (prevId == null)
                        || (wifiId.equals(""))
                        || (prevId.equals(""))
                        || (wifiId.equals(prevId))
                ) {
            id = wifiId;
        } else {
            id = null;
        }
        devIds.put(Integer.valueOf(IdKind.WIFI_ID - 1), id);

        devIds.put(Integer.valueOf(IdKind.SERIAL - 1), readSerialId());

        return devIds;
    }

    @Override
    public final HashMap<Integer, String> getSystemProperties() {

        HashMap devIds = new HashMap();

        // Returns only stored settings, with no hardware reads or generation, under the same keys
        // as getDeviceProperties; each value is exactly what getCachedSetting returns.
        String id = this.store.getCachedSetting(AppSettings.SettingType.IMEI);

        devIds.put(Integer.valueOf(IdKind.PHONE_ID - 1), id);

        id = this.store.getCachedSetting(AppSettings.SettingType.MAC);

        devIds.put(Integer.valueOf(IdKind.WIFI_ID - 1), id);

        id = this.store.getCachedSetting(AppSettings.SettingType.HWSN);

        devIds.put(Integer.valueOf(IdKind.SERIAL - 1), id);

        return devIds;
    }

    @Override
    public final String getDeviceId() throws DeviceIDInaccessibleException {
        String key;
        // Lookup order: first the static cache, then the stored AppSetting_DevIDValue preference.
        // Only when both are empty is a new id generated, and it is written to both.
        if (devIdValue != null) {
            key = devIdValue;
        } else {

            key = "";

            SharedPreferences settings = this.store.getPreferences();

            key = settings.getString("AppSetting_DevIDValue", "");

            if ((key == null) || (key.equals(""))) {
                // First use: create a random 12-byte id and store it as upper-case hex
                byte[] id = new byte[12];

                try {
                    // A failure in CryptoRouter.prepare surfaces as DeviceIDInaccessibleException
                    // and nothing is stored, so the next call tries again.
                    CryptoRouter.getInstance().prepare(id);

                    StringBuffer output = new StringBuffer(id.length * 2);
                    for (int i = 0; i < id.length; i++) {
                        // Masking with 0xFF turns a negative byte into 0 to 255. For example, -1
                        // becomes 255 and prints as ff rather than ffffffff. Values below 16 get a
                        // leading zero, so 12 bytes always give 24 characters.
                        int byteVal = id[i] & 0xFF;
                        if (byteVal < 16) {
                            output.append('0');
                        }
                        output.append(Integer.toHexString(byteVal));
                    }
                    key = output.toString().toUpperCase();

                    devIdValue = key;

                    SharedPreferences.Editor editor = this.store.getPreferences().edit();
                    editor.putString("AppSetting_DevIDValue", key);
                    // commit writes synchronously, before the id is returned.
                    editor.commit();
                } catch (InvalidParameterException ie) {
                    throw new DeviceIDInaccessibleException();
                } catch (EncryptFailException ie) {
                    throw new DeviceIDInaccessibleException();
                }

            } else {
                devIdValue = key;
            }

            key = devIdValue;
        }

        return key;
    }

    @Override
    public final String getAlternateDeviceId() {
        String altId = this.store.getCachedSetting(AppSettings.SettingType.ALT_IMEI);
        // A blank stored alternate id is reported as null; other values, including null, pass
        // through.
        return "".equals(altId) ? null : altId;
    }

    public static final class IdKind {
        public static final int SERIAL = 4;
        public static final int ANDROID_ID = 1;
        public static final int WIFI_ID = 3;
        public static final int PHONE_ID = 2;
        /**
         * values returns a copy, so callers cannot alter this shared array.
         */
        private static final int[] VALUES = new int[]{1, 2, 3, 4};

        public static int[] values() {
            return VALUES.clone();
        }

        protected IdKind() {
        }
    }

}
