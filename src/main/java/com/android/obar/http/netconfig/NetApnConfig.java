/*
 * Holds one detected connection category as an int code, plus the proxy host and port seen with
 * it, and compares by value so a change in any of the three counts as a different connection.
 * NetApnManagerImpl builds these objects and keeps the last one to notice switches.
 */
package com.android.obar.http.netconfig;

public class NetApnConfig {
    
    private int netType;
    private String netProxyHost;
    private int netProxyPort;
    
    public NetApnConfig(int netType, String netProxyHost, int netProxyPort) {
        super();
        this.netType = netType;
        this.netProxyHost = netProxyHost;
        this.netProxyPort = netProxyPort;
    }
    
    /**
     * Host stays null and port 0 here, so NetApnConfig(3) equals another NetApnConfig(3) but not
     * NetApnConfig(3, "h", 0).
     */
    public NetApnConfig(int netType) {
        super();
        this.netType = netType;
    }
    
    public int getNetType() {
        return netType;
    }
    public void setNetType(int netType) {
        this.netType = netType;
    }
    public String getNetProxyHost() {
        return netProxyHost;
    }
    public void setNetProxyHost(String netProxyHost) {
        this.netProxyHost = netProxyHost;
    }
    public int getNetProxyPort() {
        return netProxyPort;
    }
    public void setNetProxyPort(int netProxyPort) {
        this.netProxyPort = netProxyPort;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same three fields that equals compares, with a null host contributing 0, so
        // equal objects get equal hashes.
        result = prime * result
                + ((netProxyHost == null) ? 0 : netProxyHost.hashCode());
        result = prime * result + netProxyPort;
        result = prime * result + netType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NetApnConfig other = (NetApnConfig) obj;
        if (netProxyHost == null) {
            if (other.netProxyHost != null)
                return false;
        } else if (!netProxyHost.equals(other.netProxyHost))
            return false;
        if (netProxyPort != other.netProxyPort)
            return false;
        if (netType != other.netType)
            return false;
        return true;
    }
    
    
}
