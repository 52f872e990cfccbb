/*
 * Stores and uses per-provider client keys for a secure network feature, with all cryptography
 * done in native methods. Each public operation reports through an ICallBack: the first argument
 * is 1 with a result on success, or 0 with a numeric code on failure. setClientKey verifies a
 * client key natively against the app key read from metadata and then saves it in shared
 * preferences. encrypt and decrypt later look that key up by app id, provider and space id. Every
 * operation first stops with code 10001 when APKConfig reports a base build.
 */
package io.dcloud.uniapp.common.sns;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.transition.AppMetaData;
import io.dcloud.uniapp.interfaces.ICallBack;
import io.dcloud.uniapp.util.APKConfig;
import io.dcloud.uniapp.util.AppUtil;
import io.dcloud.uniapp.util.SPUtil;
import io.dcloud.uniapp.util.emulator.EmulatorCheckUtil;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSJSONObject;
import com.google.gson.Gson;

import java.util.HashMap;

public class SNS {
    /**
     * Prefix of the preference key. The full key is this prefix, the app id, the provider and the
     * space id, joined with no separator.
     */
    private static final String HELP_LOG_HASH = "HELP_LOG_HASH_";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SNS instance = null;

    /**
     * Returns whether the JSON payload passes native verification against the app key.
     */
    private native boolean nativeVerifyClientKeyPayload(String appId, String appKey, String payload);

    private native String nativePreGetClientKey(String appId, String payload, String appKey);

    private native String nativeEncrypt(String appId, String data, String appKey, String clientKey);

    private native String nativeDecrypt(String appId, String data, String appKey, String clientKey);

    /**
     * Reads the saved key from the dcloud_sp preferences; hasClientKey treats a null result as "no
     * key stored".
     */
    private String getClientKey(String provider, String spaceId) {
        return SPUtil.get("HELP_LOG_HASH_" + UTSAndroid.INSTANCE.getAppId() + provider + spaceId, "dcloud_sp");
    }

    public static SNS getInstance() {
        if (instance == null) {
            instance = new SNS();
        }
        return instance;
    }

    public static String getAppId() {
        return UTSAndroid.INSTANCE.getAppId();
    }

    public static String getDeviceId(Context context) {
        return UTSAndroid.INSTANCE.getDeviceID(context);
    }

    public static boolean isSimulator(Context context) {
        return EmulatorCheckUtil.getSingleInstance().emulatorCheck(context);
    }

    public static boolean isRoot() {
        return AppUtil.INSTANCE.hasRootPrivilege();
    }

    /**
     * An empty provider or space id gives code 10002. Otherwise the callback succeeds with true or
     * false, depending on whether a saved key exists.
     */
    public void hasClientKey(Context context, String provider, String spaceId, ICallBack iCallBack) {
        if (APKConfig.INSTANCE.isBase(context)) {
            iCallBack.onCallBack(0, 10001);
        } else if (TextUtils.isEmpty(provider) || TextUtils.isEmpty(spaceId)) {
            iCallBack.onCallBack(0, 10002);
        } else {
            iCallBack.onCallBack(1, getClientKey(provider, spaceId) != null);
        }
    }

    /**
     * The parameter order differs from hasClientKey: spaceId comes before provider. All four
     * strings must be non-empty, or code 10002 is returned.
     */
    public void setClientKey(Context context, String spaceId, String provider, String clientKey, String key, ICallBack iCallBack) {
        if (APKConfig.INSTANCE.isBase(context)) {
            iCallBack.onCallBack(0, 10001);
        } else {
            if (TextUtils.isEmpty(spaceId) || TextUtils.isEmpty(provider) || TextUtils.isEmpty(clientKey) || TextUtils.isEmpty(key)) {
                iCallBack.onCallBack(0, 10002);
                return;
            }
            // The app key is read under DCLOUD_SECURENET_APPKEY; if it is missing or empty, the
            // method returns code 10003.
            String metaDataValue = AppMetaData.Companion.getMetaDataValue("DCLOUD_SECURENET_APPKEY");
            if (TextUtils.isEmpty(metaDataValue)) {
                iCallBack.onCallBack(0, 10003);
                return;
            }
            String appId = getAppId();
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("provider", provider);
            hashMap.put("spaceId", spaceId);
            hashMap.put("clientKey", clientKey);
            hashMap.put("key", key);
            // All four inputs are sent as a single JSON object, with the app id argument passed as
            // null. The key is saved only if verification passes; otherwise the method returns
            // code 10007.
            if (nativeVerifyClientKeyPayload((String) null, metaDataValue, new Gson().toJson(hashMap))) {
                // Stored under the same key that getClientKey builds, so encrypt and decrypt can
                // find it later.
                SPUtil.put("HELP_LOG_HASH_" + appId + provider + spaceId, clientKey, "dcloud_sp");
                iCallBack.onCallBack(1, Boolean.TRUE);
            } else {
                iCallBack.onCallBack(0, 10007);
            }
        }
    }

    /**
     * Serializes the caller's JSON and lets native code build the payload; this step needs no
     * saved client key.
     */
    public void encryptGetClientKeyPayload(Context context, UTSJSONObject jsonObject, ICallBack iCallBack) {
        if (APKConfig.INSTANCE.isBase(context)) {
            iCallBack.onCallBack(0, 10001);
        } else if (jsonObject == null) {
            iCallBack.onCallBack(0, 10002);
        } else {
            String metaDataValue = AppMetaData.Companion.getMetaDataValue("DCLOUD_SECURENET_APPKEY");
            String jsonString = jsonObject.toJSONString();
            if (TextUtils.isEmpty(metaDataValue)) {
                iCallBack.onCallBack(0, 10003);
            } else if (TextUtils.isEmpty(jsonString)) {
                iCallBack.onCallBack(0, 10006);
            } else {
                String nativePreGetClientKey = nativePreGetClientKey(getAppId(), jsonString, metaDataValue);
                if (TextUtils.isEmpty(nativePreGetClientKey)) {
                    iCallBack.onCallBack(0, 10004);
                } else {
                    iCallBack.onCallBack(1, nativePreGetClientKey);
                }
            }
        }
    }

    /**
     * Checks run in order: base build, any empty input (10002), missing app key (10003) and no
     * saved key for the provider and space id (10008). After those, an empty native result gives
     * code 10009.
     */
    public void encrypt(Context context, String data, String provider, String spaceId, ICallBack iCallBack) {
        if (APKConfig.INSTANCE.isBase(context)) {
            iCallBack.onCallBack(0, 10001);
        } else if (TextUtils.isEmpty(data) || TextUtils.isEmpty(provider) || TextUtils.isEmpty(spaceId)) {
            iCallBack.onCallBack(0, 10002);
        } else {
            String metaDataValue = AppMetaData.Companion.getMetaDataValue("DCLOUD_SECURENET_APPKEY");
            if (TextUtils.isEmpty(metaDataValue)) {
                iCallBack.onCallBack(0, 10003);
                return;
            }
            String clientKey = getClientKey(provider, spaceId);
            if (TextUtils.isEmpty(clientKey)) {
                iCallBack.onCallBack(0, 10008);
                return;
            }
            String nativeEncrypt = nativeEncrypt(getAppId(), data, metaDataValue, clientKey);
            if (TextUtils.isEmpty(nativeEncrypt)) {
                iCallBack.onCallBack(0, 10009);
            } else {
                iCallBack.onCallBack(1, nativeEncrypt);
            }
        }
    }

    /**
     * Same check order as encrypt, but extra must also be non-empty; an empty native result gives
     * code 10010.
     */
    public void decrypt(Context context, String data, String extra, String provider, String spaceId, ICallBack iCallBack) {
        if (APKConfig.INSTANCE.isBase(context)) {
            iCallBack.onCallBack(0, 10001);
        } else if (TextUtils.isEmpty(data) || TextUtils.isEmpty(extra) || TextUtils.isEmpty(provider) || TextUtils.isEmpty(spaceId)) {
            iCallBack.onCallBack(0, 10002);
        } else {
            String metaDataValue = AppMetaData.Companion.getMetaDataValue("DCLOUD_SECURENET_APPKEY");
            if (TextUtils.isEmpty(metaDataValue)) {
                iCallBack.onCallBack(0, 10003);
                return;
            }
            String clientKey = getClientKey(provider, spaceId);
            if (TextUtils.isEmpty(clientKey)) {
                iCallBack.onCallBack(0, 10008);
                return;
            }
            String nativeDecrypt = nativeDecrypt(getAppId(), data, metaDataValue, clientKey);
            if (TextUtils.isEmpty(nativeDecrypt)) {
                iCallBack.onCallBack(0, 10010);
            } else {
                iCallBack.onCallBack(1, nativeDecrypt);
            }
        }
    }
}
