/*
 * Sorts the device's active connection into the numeric codes that NetUseConfig interprets, and
 * watches for data-connection changes. initNetWorkTypes must run first: it stores the context,
 * fetches the connectivity and telephony services and registers the phone-state listener.
 * getNetApnConfig reads the active network and splits mobile links into 3G-like and 2G-like
 * subtypes. It then checks the system proxy and SIM operator to pick a WAP or NET code. While
 * running is set, each connection event starts a thread that waits, rereads the code and, if it
 * differs from the last one stored, updates the cached value and reads the stored use settings for
 * the new type.
 */
package com.android.obar.http.netconfig;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.obar.util.MyLog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetApnManagerImpl implements NetApnManager{
    
    /**
     * Lazily created singleton, guarded by the static lock in getInstance and also used as the
     * monitor by the listener's worker thread.
     */
    private static NetApnManagerImpl instance;
    private static final String tag = "NetworkManagerImpl";
    /**
     * Milliseconds a worker waits after a connection event before rereading, so 10000 gives the
     * link ten seconds to settle.
     */
    private static final int NETWORK_TYPE_CHANGE_DELAY = 10000; // 网络切换延迟
    private static final String CHINA_MOBILE_46000 = "46000";
    private static final String CHINA_MOBILE_46002 = "46002";
    private static final String CHINA_MOBILE_46007 = "46007";
    private static final String CHINA_UNICOM_46001 = "46001";
    private static final String CHINA_TELECOM_46003 = "46003";
    
    /**
     * Subtype values matched in getNetApnConfig's switch alongside the TelephonyManager constants;
     * all four fall into the 3G-like group.
     */
    private static final int NETWORK_TYPE_LTE = 13;
    private static final int NETWORK_TYPE_EVDO_B = 12;
    private static final int NETWORK_TYPE_EHRPD = 14;
    private static final int NETWORK_TYPE_HSPAP = 15;

    /**
     * Last code seen by the listener's worker. It starts null, and getNetApnConfig never returns
     * null, so the first comparison after an event always counts as a change.
     */
    private NetApnConfig mCurrentNetApnConfig;
    private TelephonyManager mTelephonyManager;
    private ConnectivityManager mConnectivityManager;
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
            MyLog.d(tag, "onDataConnectionStateChanged");
            // Events that arrive while not running are ignored and start no thread.
            if (isRunning()) {
                new Thread(){
                    public void run() {
                        try {
                            // Sleeps off the switch so each quick event rereads the state only
                            // after the delay; an interrupt is printed and the reread still
                            // happens.
                            Thread.sleep(NETWORK_TYPE_CHANGE_DELAY);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Holds the singleton's monitor so only one worker at a time does the
                        // compare-and-replace of mCurrentNetApnConfig.
                        synchronized (instance) {
                            NetApnConfig netApnConfig = getNetApnConfig();
                            // NetApnConfig.equals compares by value, so a changed proxy host or
                            // port under the same code also counts as a switch.
                            if (!netApnConfig.equals(mCurrentNetApnConfig)) {
                                mCurrentNetApnConfig = netApnConfig;
                                NetUseConfigSetting.isNotifyNetUseConfig(mContext);
                                NetUseConfig netUseConfig = NetUseConfigSetting.getNetUseConfig(mContext);
                                if (netUseConfig.getNetType() == 1) {
                                    netUseConfig.isAllowDownload();
                                }
                            }
                        }
                    }
                }.start();
            }
        }
    };
    
    private Context mContext;
    private static Lock lock = new ReentrantLock();
    private boolean isRunning;

    public static NetApnManagerImpl getInstance(){
        if(NetApnManagerImpl.instance == null){
            try{
                lock.lock();
                if(NetApnManagerImpl.instance ==null){
                    instance = new NetApnManagerImpl();
                }
            }finally{
                lock.unlock();
            }
        }
        return instance;
    }
    
    public void initNetWorkTypes(Context context){
        // Each service is fetched only once, so repeated calls keep the first context and this
        // method never registers the listener twice.
        if (mContext == null) {
            mContext = context;
        }
        
        if (mConnectivityManager == null) {
            mConnectivityManager = 
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Listening for data connection state is what drives mPhoneStateListener; without this
            // call, events never refresh the cached config.
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }
    }
    
    public synchronized NetApnConfig getNetApnConfig() {
        NetApnConfig netApnConfig = null;
        try {
            // Before initNetWorkTypes this manager is null; the resulting exception lands in the
            // catch and yields code -1, the same as having no connection.
            NetworkInfo netWorkInfo = mConnectivityManager.getActiveNetworkInfo();
            if(netWorkInfo!=null&&netWorkInfo.isConnectedOrConnecting()){
                int type = netWorkInfo.getType();
                if (type == ConnectivityManager.TYPE_WIFI ) {
                    netApnConfig = new NetApnConfig(1);
                } else if (type == ConnectivityManager.TYPE_MOBILE){
                    int netSubType = netWorkInfo.getSubtype();
                    // Proxy values come from the system default; the helpers treat a missing or
                    // empty host, or a port of -1, as no proxy.
                    String netProxyHost = Proxy.getDefaultHost();
                    int netProxyPort = Proxy.getDefaultPort();
                    switch (netSubType) {
                    // An unknown subtype maps to 6, the other category, as do unlisted subtypes
                    // through default and connection types that are neither WiFi nor mobile.
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        netApnConfig = new NetApnConfig(6);
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case NETWORK_TYPE_EVDO_B: // 12
                    case NETWORK_TYPE_LTE://13
                    case NETWORK_TYPE_EHRPD://14
                    case NETWORK_TYPE_HSPAP://15
                        netApnConfig = get3GApnConfig(netProxyHost, netProxyPort);
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EDGE: 
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        netApnConfig = get2GApnConfig(netProxyHost, netProxyPort);
                        break;
                    default:
                        netApnConfig = new NetApnConfig(6);
                        break;
                    }
                } else {
                    netApnConfig = new NetApnConfig(6);
                }
            }else {
                netApnConfig = new NetApnConfig(-1);
            }
        } catch (Exception e) {
            netApnConfig = new NetApnConfig(-1);
        }

        return netApnConfig;
    }

    private NetApnConfig get2GApnConfig(String netProxyHost, int netProxyPort) { 
        NetApnConfig apnConfig;
        // With no usable proxy the result is 5 whatever the operator. Example: an EDGE link with
        // the proxy host set, port 80 and operator CHINA_UNICOM_46001 gives NetApnConfig(4, host,
        // 80); the same link on any other operator, or with an empty operator string, gives
        // NetApnConfig(5).
        if ((netProxyHost == null) || netProxyHost.equals("")|| (netProxyPort == -1)) {
            apnConfig = new NetApnConfig(5);
        } else {
            String simOperator = mTelephonyManager.getSimOperator();
            if (simOperator != null && !simOperator.equals("")) {
                if (simOperator.equals(CHINA_MOBILE_46000) || 
                        (simOperator.equals(CHINA_MOBILE_46002)) || 
                        (simOperator.equals(CHINA_MOBILE_46007))) {
                    // 中国移动
                    apnConfig = new NetApnConfig(5);
                } else if (simOperator.equals(CHINA_UNICOM_46001)) {
                    // 中国联通 2G WAP，使用代理
                    apnConfig = new NetApnConfig(4, netProxyHost,  
                            netProxyPort);
                } else if (simOperator.equals(CHINA_TELECOM_46003)) {
                    // 中国电信
                    apnConfig = new NetApnConfig(5);
                } else {
                    apnConfig = new NetApnConfig(5);
                }
            } else {
                apnConfig = new NetApnConfig(5);
            }
        }
        return apnConfig;
    }
    
    private NetApnConfig get3GApnConfig(String netProxyHost, int netProxyPort) { 
        NetApnConfig apnConfig;
        // Same decision as get2GApnConfig with the 3G codes: only CHINA_UNICOM_46001 with a usable
        // proxy yields 2 carrying host and port, and every other case yields 3 without a proxy.
        if ((netProxyHost == null) || netProxyHost.equals("")|| (netProxyPort == -1)) {
            apnConfig = new NetApnConfig(3);
        } else {
            String simOperator = mTelephonyManager.getSimOperator();
            if (simOperator != null && !simOperator.equals("")) {
                if (simOperator.equals(CHINA_MOBILE_46000) || 
                        (simOperator.equals(CHINA_MOBILE_46002)) || 
                        (simOperator.equals(CHINA_MOBILE_46007))) {
                    // 中国移动
                    apnConfig = new NetApnConfig(3);
                } else if (simOperator.equals(CHINA_UNICOM_46001)) {
                    // 中国联通 3G WAP，使用代理
                    apnConfig = new NetApnConfig(2, netProxyHost,  
                            netProxyPort);
                } else if (simOperator.equals(CHINA_TELECOM_46003)) { 
                    // 中国电信
                    apnConfig = new NetApnConfig(3);
                } else {
                    apnConfig = new NetApnConfig(3);
                }
            } else {
                apnConfig = new NetApnConfig(3);
            }
        }
        return apnConfig;
    }


    /**
     * Both accessors lock on this object, so a flag set by one thread is seen by the listener's
     * callback thread.
     */
    public synchronized boolean isRunning() {
        return isRunning;
    }

    public synchronized void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }
}
