package com.android.obar.http.netconfig;

import android.content.Context;

/**
 * 负责检测网络类型切换的管理类
 */
public interface NetApnManager {
    /** 获取当前联网类型配置 */
    public NetApnConfig getNetApnConfig();
    /** 第一次初始化 */
    public void initNetWorkTypes(Context context);

    /** 设置是否响应网络连接状态变化 */
    public void setRunning(boolean isRunning);
}
