/*
 * Persists NetUseConfig values in one SharedPreferences file per network type code and rebuilds
 * them with per-type defaults when nothing is stored. The overloads without a type ask the
 * NetApnManagerImpl singleton for the live code on every call, so their answers follow the current
 * connection. isNotifyNetUseConfig decides, from the confirmed flag and the type, whether the
 * current use settings still need to be raised with the user.
 */
package com.android.obar.http.netconfig;

import android.content.Context;
import android.content.SharedPreferences;

public class NetUseConfigSetting {

    private static final String NET_USE_CONFIG_SETTING_SP = "NetUseConfigSetting";
    private static final String NET_USE_CONFIG_IS_SHOW_IMAGE = "isShowImage";
    private static final String NET_USE_CONFIG_IS_ALLOW_DOWNLOAD = "isAllowDownload";
    private static final String NET_USE_CONFIG_IS_CONFIRMED = "isConfirmed";
    private static final String NET_USE_CONFIG_DOWNLOAD_NOTIFY_UPPER = "downloadNotifyUpperSize";

    public static void setNetUseConfig(Context context,
            NetUseConfig netUseConfig) {
        // The type is appended to the file name: type 3 uses "NetUseConfigSetting3" and type -1
        // uses "NetUseConfigSetting-1", so each type keeps its own values.
        String sPre = NET_USE_CONFIG_SETTING_SP + netUseConfig.getNetType();
        SharedPreferences sPreferences = context
                .getSharedPreferences(sPre, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPreferences.edit();
        editor.putBoolean(NET_USE_CONFIG_IS_SHOW_IMAGE, netUseConfig.isShowImage());
        editor.putBoolean(NET_USE_CONFIG_IS_ALLOW_DOWNLOAD, netUseConfig.isAllowDownload());
        editor.putBoolean(NET_USE_CONFIG_IS_CONFIRMED, netUseConfig.isConfirmed());
        editor.putLong(NET_USE_CONFIG_DOWNLOAD_NOTIFY_UPPER, netUseConfig.getDownloadNotifyUpperSize());
        // commit writes the values synchronously before returning.
        editor.commit();
    }

    public static NetUseConfig getNetUseConfig(Context context, int netType) {
        String sPre = NET_USE_CONFIG_SETTING_SP + netType;
        SharedPreferences sPreferences = context.getSharedPreferences(sPre,
                Context.MODE_PRIVATE);
        NetUseConfig netUseConfig = new NetUseConfig();
        // Set first because the two default getters below depend on netType.
        netUseConfig.setNetType(netType);
        netUseConfig.setShowImage(sPreferences.getBoolean(
                NET_USE_CONFIG_IS_SHOW_IMAGE, netUseConfig
                        .getDefaultIsShowImage()));
        // With nothing stored, downloads default to allowed and the choice defaults to
        // unconfirmed; isCanceled is not loaded.
        netUseConfig.setAllowDownload(sPreferences.getBoolean(
                NET_USE_CONFIG_IS_ALLOW_DOWNLOAD, true));
        netUseConfig.setConfirmed(sPreferences.getBoolean(
                NET_USE_CONFIG_IS_CONFIRMED,
                false));
        netUseConfig
                .setDownloadNotifyUpperSize(sPreferences.getLong(
                        NET_USE_CONFIG_DOWNLOAD_NOTIFY_UPPER,
                        netUseConfig.getDefaultNotifyUpperSize()));
        return netUseConfig;
    }
    
    public static NetUseConfig getNetUseConfig(Context context, NetApnConfig netApnConfig) {
        return getNetUseConfig(context, netApnConfig.getNetType());
    }
    
    public static NetUseConfig getNetUseConfig(Context context) {
        // Each call rereads the live connection; before initNetWorkTypes that read gives -1, so
        // the -1 file is used.
        NetApnConfig netApnConfig = NetApnManagerImpl.getInstance().getNetApnConfig();
        return getNetUseConfig(context, netApnConfig.getNetType());
    }
    

    /**
     * Each of these three shortcuts does a fresh detection plus a preferences read on every call.
     */
    public static boolean isShowImage(Context context) {
        NetApnConfig netApnConfig = NetApnManagerImpl.getInstance().getNetApnConfig();
        return getNetUseConfig(context, netApnConfig.getNetType()).isShowImage();
    }

    public static boolean isAllowDownload(Context context) {
        NetApnConfig netApnConfig = NetApnManagerImpl.getInstance().getNetApnConfig();
        return getNetUseConfig(context, netApnConfig.getNetType()).isAllowDownload();
    }

    public static long getDownloadNotifyUpperSize(Context context) {
        NetApnConfig netApnConfig = NetApnManagerImpl.getInstance().getNetApnConfig();
        return getNetUseConfig(context, netApnConfig.getNetType()).getDownloadNotifyUpperSize();
    }
    
    public static boolean isNotifyNetUseConfig(Context context) {
        NetUseConfig currentNetUseConfig = getNetUseConfig(context);
        return isNotifyNetUseConfig(context, currentNetUseConfig);
    }
    
    public static boolean isNotifyNetUseConfig(Context context, NetUseConfig netUseConfig) {
        // Example: an unconfirmed type 5 config returns true, while an unconfirmed type 1 or -1,
        // or any confirmed config, returns false.
        if (!netUseConfig.isConfirmed()) {
            // -1 无连接, 1 WIFI
            if ((netUseConfig.getNetType() != -1) && 
                    (netUseConfig.getNetType() != 1)) {
                return true;
            }
        }
        return false;
    }
}
