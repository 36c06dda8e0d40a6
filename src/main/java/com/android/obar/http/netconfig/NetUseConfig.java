/*
 * Bundles the per-network-type user preferences for showing images and downloading, plus defaults
 * and display text that all depend on the int netType code listed on the field.
 * NetUseConfigSetting fills these from storage, passing getDefaultIsShowImage and
 * getDefaultNotifyUpperSize as fallbacks, so netType must be set before those defaults are read.
 * The text methods only map the code to string resources.
 */
package com.android.obar.http.netconfig;

import android.content.Context;

import com.android.obar.R;

public class NetUseConfig {
    /**
     * 5 * 1024 * 1024 = 5242880, the base notify threshold that getDefaultNotifyUpperSize scales
     * per type.
     */
    public static final long NOTIFY_SIZE_LENGTH_UNITS = 1024 * 1024 * 5;
    
    // -1 无连接, 1 WIFI, 2 3G WAP, 3 3G NET, 4 2G WAP, 5 2G NET, 6 其他
    private int netType;
    private boolean isShowImage;
    private boolean isAllowDownload;
    /**
     * Stored by NetUseConfigSetting. While it is false, NetUseConfigSetting.isNotifyNetUseConfig
     * reports that a mobile or other connection still needs notifying.
     */
    private boolean isConfirmed;
    /**
     * NetUseConfigSetting neither writes nor reads this, so it lives only in this object and is
     * false after loading.
     */
    private boolean isCanceled;
    private long downloadNotifyUpperSize;
    
    public NetUseConfig(int netType, boolean isShowImage, boolean isAllowDownload, 
            boolean isConfirmed, boolean isCanceled,
            long downloadNotifyUpperSize) {
        super();
        this.netType = netType;
        this.isShowImage = isShowImage;
        this.isAllowDownload = isAllowDownload;
        this.isConfirmed = isConfirmed;
        this.isCanceled = isCanceled;
        this.downloadNotifyUpperSize = downloadNotifyUpperSize;
    }

    /**
     * Leaves netType at 0, which no switch here names, so the defaults take their default branches
     * until setNetType is called.
     */
    public NetUseConfig() {
        super();
    }

    public int getNetType() {
        return netType;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public boolean isShowImage() {
        return isShowImage;
    }

    public void setShowImage(boolean isShowImage) {
        this.isShowImage = isShowImage;
    }

    public boolean isAllowDownload() {
        return isAllowDownload;
    }

    public void setAllowDownload(boolean isAllowDownload) {
        this.isAllowDownload = isAllowDownload;
    }

    public boolean isConfirmed() {
        return isConfirmed;
    }

    public void setConfirmed(boolean isConfirmed) {
        this.isConfirmed = isConfirmed;
    }

    public long getDownloadNotifyUpperSize() {
        return downloadNotifyUpperSize;
    }

    public void setDownloadNotifyUpperSize(long downloadNotifyUpperSize) {
        this.downloadNotifyUpperSize = downloadNotifyUpperSize;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(boolean isCanceled) {
        this.isCanceled = isCanceled;
    }
    
    /**
     * Images default on for WiFi, 3G WAP, 3G NET and other (1, 2, 3, 6). They default off for no
     * connection, both 2G codes (-1, 4, 5) and any unlisted code.
     */
    public boolean getDefaultIsShowImage () {
        boolean isShowImage = false;
        switch (netType) {
        case 1: // WIFI
            isShowImage = true;
            break;
        case 2: // 3G WAP
            isShowImage = true;
            break;
        case 3: // 3G NET
            isShowImage = true;
            break;
        case 6: // 其他
            isShowImage = true;
            break;
        default:
            break;
        }
        return isShowImage;
    }
    
    public long getDefaultNotifyUpperSize() {
        // Worked values: codes 2 and 3 give 10485760, code 1 gives -1, and -1, 4, 5, 6 or any
        // other code keep 5242880.
        long downloadUpperSize = NOTIFY_SIZE_LENGTH_UNITS;
        switch (netType) {
        case 2: // 3G WAP
            downloadUpperSize *= 2;
            break;
        case 3: // 3G NET
            downloadUpperSize *= 2;
            break;
        case 1: // WIFI
            downloadUpperSize = -1;
            break;
        default:
            break;
        }
        return downloadUpperSize;
    }
    
    public String getPopupNetApnText(Context context) {
        // Appends the save-text resource to the type name, for example to the 2G NET text when
        // netType is 5.
        return getNetApnText(context) + context.getString(R.string.net_type_savetext);
    }
    
    public String getNetApnText(Context context) {
        String netText ;
        switch (netType) {
        // Code 6 and any unknown code share net_type_default, while -1 has its own no-connection
        // text.
        case 6:
            netText = context.getString(R.string.net_type_default);
            break;
        case 2:
            netText = context.getString(R.string.net_type_3G_WAP);
            break;
        case 3:
            netText = context.getString(R.string.net_type_3G_NET);
            break;
        case 4:
            netText = context.getString(R.string.net_type_2G_WAP);
            break;
        case 5:
            netText = context.getString(R.string.net_type_2G_NET);
            break;
        case 1:
            netText = context.getString(R.string.net_type_wifi);
            break;
        case -1:
            netText = context.getString(R.string.net_type_no_connection);
            break;
        default:
            netText = context.getString(R.string.net_type_default);
            break;
        }
        return netText;
    }
    
    public String getNetApnTextSummary(Context context) {
        String netTextSummary ;
        switch (netType) {
        // Mirrors getNetApnText with the summary resources, with the same default fallback for
        // unlisted codes.
        case 6:
            netTextSummary = context.getString(R.string.net_notify_choice_text_defualt);
            break;
        case 2:
            netTextSummary = context.getString(R.string.net_notify_choice_text_3g_wap);
            break;
        case 3:
            netTextSummary = context.getString(R.string.net_notify_choice_text_3g_net);
            break;
        case 4:
            netTextSummary = context.getString(R.string.net_notify_choice_text_2g_wap);
            break;
        case 5:
            netTextSummary = context.getString(R.string.net_notify_choice_text_2g_net);
            break;
        case 1:
            netTextSummary = context.getString(R.string.net_notify_choice_text_wifi);
            break;
        case -1:
            netTextSummary = context.getString(R.string.net_notify_choice_text_no_connection);
            break;
        default:
            netTextSummary = context.getString(R.string.net_notify_choice_text_defualt);
            break;
        }
        return netTextSummary;
    }
  
    @Override
    public String toString() {
        // isCanceled is not part of this text.
        return "NetUseConfig [netType=" + netType + ", isShowImage="
                + isShowImage + ", isAllowDownload=" + isAllowDownload
                + ", isConfirmed=" + isConfirmed + ", downloadNotifyUpperSize="
                + downloadNotifyUpperSize + "]";
    }
    
    
}
