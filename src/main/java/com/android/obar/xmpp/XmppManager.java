/*
 * Keeps one XMPP chat connection logged in with the account stored in shared preferences. The
 * constructor builds the connection, registers extension providers and starts a timer. Every five
 * seconds the timer connects and logs in when Utils.isConnect() is true, the session is not
 * authenticated and a password is stored; login() does the same once on a new thread.
 * connectServer and authenticatServer lock on this object, so these threads never connect or log
 * in at the same time. onError clears the password to stop further logins, and onDestroy cancels
 * the timer before going offline.
 */
package com.android.obar.xmpp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.obar.dao.ServerDao;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.sqlite.ChatDao;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.util.MyLog;
import com.android.obar.util.Utils;
import com.android.obar.xmpp.listener.ErrorPacketListener;
import com.android.obar.xmpp.listener.MessagePacketListener;
import com.android.obar.xmpp.listener.PersistentConnectionListener;

import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.provider.MessageEventProvider;

/**
 * 一个xmpp连接者
 */
public class XmppManager {
    private ServerDao serverDao;
    private ChatDao chatDao;
    private static final String TAG = "XmppManager";
    private Context context;
    private MessagePacketListener messagePacketListener;
    private ErrorPacketListener errorPacketListener;
    private PersistentConnectionListener persistentConnectionListener;
    private SharedPreferences sharedPrefs;
    private XMPPConnection connection;// 聊天连接
    private TimerTask timerTask;
    private Timer timer;

    /**
     * 管理类构造函数
     */
    public XmppManager(Context context) {
        this.context = context;
        this.sharedPrefs = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        messagePacketListener = new MessagePacketListener(context);
        errorPacketListener = new ErrorPacketListener(context);
        persistentConnectionListener = new PersistentConnectionListener(this);
        serverDao = new ServerDaoImpl(sharedPrefs);
        chatDao = new ChatDaoImpl(context);


        try {// 构造连接
            MyLog.d(TAG, "with the chat.messaging.example create the for this connection.");
            // The connection is a plain one on port 5222 with TLS, SASL and compression turned
            // off; automatic reconnection is allowed.
            ConnectionConfiguration connConfig = new ConnectionConfiguration("chat.messaging.example", 5222);
            connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            connConfig.setSASLAuthenticationEnabled(false);
            connConfig.setCompressionEnabled(false);
            connConfig.setReconnectionAllowed(true);
            connConfig.setSendPresence(true);

            connection = new XMPPConnection(connConfig);

            // ProviderManager is a process-wide singleton, so these parsers for message events,
            // chat states and offline info apply to every connection. Registering them again for a
            // new manager replaces the same entries.
            ProviderManager pm = ProviderManager.getInstance();
            pm.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());
            // Chat State
            pm.addExtensionProvider("active", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
            pm.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
            pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
            pm.addExtensionProvider("inactive", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
            pm.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
            pm.addExtensionProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageInfo.Provider());
        } catch (Exception e) {
            MyLog.d(TAG, "Create the configuration and connection failure");
            MyLog.e(TAG, e.getMessage(), e);
        }

        this.timerTask = new TimerTask() {

            @Override
            public void run() {
                // These checks run on every tick, so an existing session or a missing password
                // costs nothing. For example, after onError empties the password, the ticks stop
                // trying.
                if (Utils.isConnect() && !isAuthenticated() && getAccountPassword().length() > 0) {
                    try {
                        connectServer();
                        authenticatServer();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        timer = new Timer();
        // The first run is 5000 ms after construction, then every 5000 ms, on the timer's own
        // thread.
        timer.schedule(timerTask, 1000 * 5, 1000 * 5);
    }

    /**
     * 连接服务器是否已经连接上
     */
    private boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * 连接服务器
     * 
     * @throws UnknownHostException
     */
    private void connectServer() throws UnknownHostException {
        // 只有当没有连接时才连接
        synchronized (this) {
            // The check is repeated inside the lock so that a timer tick and a login thread do not
            // both call connect.
            if (!isConnected()) {
                try {
                    MyLog.d(TAG, "connectServer()...");
                    connection.connect();
                    MyLog.i(TAG, "connect server successfully");
                } catch (Exception e) {
                    MyLog.i(TAG, "connect server failure");
                    MyLog.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 登录线程
     */
    public void login() {
        // Runs on a new thread because connecting and logging in wait on the network. The called
        // methods repeat the same checks under the lock.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!isConnected()) {// 链接是否已经建立
                        connectServer();
                    }
                    if (!isAuthenticated()) {// 是否已经验证
                        authenticatServer();
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 是否验证成功
     */
    private boolean isAuthenticated() {
        // Being authenticated implies being connected, so a dropped connection reads as not
        // authenticated and the timer logs in again.
        return isConnected() && connection.isAuthenticated();
    }

    /**
     * 验证服务器
     * 
     */
    private void authenticatServer() {
        // 只有当没有登陆且存在密码时才登陆
        synchronized (this) {
            if (!isAuthenticated() && getAccountPassword().length() > 0) {
                try {
                    MyLog.i(TAG, "authenticatServer()...");
                    // 身份验证
                    connection.login(getAccountName(), getAccountPassword());

                    // 添加断开连接时的监听器
                    connection.addConnectionListener(persistentConnectionListener);

                    // 设置为在线
                    Presence presence = new Presence(Presence.Type.available);
                    // Presence goes out before the message and error listeners are added. The
                    // ordered netConnected broadcast is sent only after all of them are in place.
                    // The error listener's filter is Packet.class, so it receives every packet,
                    // messages included.
                    connection.sendPacket(presence);

                    // 消息监听器，监听收到的消息
                    connection.addPacketListener(messagePacketListener, new PacketTypeFilter(Message.class));
                    // 异常信息监听器
                    connection.addPacketListener(errorPacketListener, new PacketTypeFilter(Packet.class));
                    context.sendOrderedBroadcast(new Intent("com.android.obar.netConnected"), null);
                    MyLog.i(TAG, "authenticat server successfully");
                    MyLog.i(TAG, "online...");
                } catch (Exception e) {
                    MyLog.i(TAG, "authenticat server failure");
                    MyLog.d(TAG, "==========XMppException start===========");
                    MyLog.e(TAG, e.getMessage(), e);
                    MyLog.d(TAG, "==========XMppException end  ===========");
                }
            } else {
                // netConnected is also broadcast here, when the session is already authenticated
                // or no password is stored, so receivers get it whether or not a new login
                // happened.
                context.sendOrderedBroadcast(new Intent("com.android.obar.netConnected"), null);
                MyLog.d(TAG, "===========server authenticated failure===========");
                if (!isConnected()) {
                    MyLog.d(TAG, "Server connection refused");
                }
                if (!connection.isAuthenticated()) {
                    MyLog.d(TAG, "Authenticated failure");
                }
                if (getAccountPassword().length() <= 0) {
                    MyLog.d(TAG, "password not exist");
                }
                MyLog.d(TAG, "===========server authenticated failure end===========");
            }
        }
    }

    /**
     * 断开连接
     * 
     */
    public void disconnectServer() {
        // 只有已经登陆时才断开连接
        synchronized (this) {
            // Unavailable presence is sent before disconnecting, and the connection listener is
            // removed afterwards.
            if (isAuthenticated()) {
                MyLog.d(TAG, "disconnectServer()...");

                // 设置为离线
                Presence presence = new Presence(Presence.Type.unavailable);
                connection.sendPacket(presence);
                MyLog.i(TAG, "offline...");

                connection.disconnect();
                // 移除断开连接时的监听器
                connection.removeConnectionListener(persistentConnectionListener);
            }
            // This broadcast is sent on every call, even when there was nothing to disconnect.
            context.sendBroadcast(new Intent("com.android.obar.netBreaked"));
        }
    }

    /**
     * 当聊天服务器返回错误时的处理方法
     */
    public void onError() {
        MyLog.d(TAG, "onError()...");
        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.stopService();

        // An empty password makes the timer and authenticatServer skip login until a password is
        // stored again.
        sharedPrefs.edit().putString("password", "").commit();

        context.sendBroadcast(new Intent("com.android.obar.ServerError"));// 聊天服务器错误
    }

    /**
     * 当聊天服务被摧毁时的处理
     * 
     */
    public void onDestroy() {
        MyLog.d(TAG, "onDestroy()...");
        // The timer is cancelled first so that no tick can reconnect after the disconnect below.
        timer.cancel();
        disconnectServer();
    }

    /**
     * Returns the same connection object for the manager's whole life, which is null if
     * construction failed.
     */
    public XMPPConnection getConnection() {
        return connection;
    }

    public Context getContext() {
        return context;
    }

    /**
     * 从sharedpreferences中提取名字
     */
    public String getAccountName() {
        // Returns an empty string when no id is stored.
        String accountName = sharedPrefs.getString("id", "");// 取出存储的数据
        MyLog.d(TAG, "AccountName = " + accountName);
        return accountName;
    }

    /**
     * 从sharedpreferences中提取密码
     */
    public String getAccountPassword() {
        // An empty result means no password is stored, and every login check compares its length
        // with zero.
        String accountPassword = sharedPrefs.getString("password", "");// 取出存储的数据
        // 不在日志中输出密码本身
        MyLog.d(TAG, "AccountPassword = " + (accountPassword.length() > 0 ? "******" : ""));
        return accountPassword;
    }

    public ServerDao getServerDao() {
        return serverDao;
    }

    /**
     * 随机取出一个host
     */
    private String getChatHost() {
        int index = (int) (System.currentTimeMillis() % 3);
        String host = null;
        switch (index) {
        case 0:
            host = "chat.messaging.example";
            break;
        case 1:
            host = "203.0.113.184";
            break;
        case 2:
            host = "203.0.113.187";
            break;
        default:
            host = "chat.messaging.example";
            break;
        }
        MyLog.d(TAG, " chat host url = " + host);
        return host;
    }
}
