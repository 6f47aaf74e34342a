package cn.allenex.naptime.http;

import cn.allenex.naptime.setting.SettingManager;

/**
 * The server base URL, e.g. "http://127.0.0.1:8080", built from SettingManager's host ("host" or
 * "host:port") and kept until resetHost.
 */
public class ServerConfig {
    private static final ServerConfig mInstance = new ServerConfig();
    private volatile String mHost;

    public static ServerConfig getInstance() {
        return mInstance;
    }

    public String getHost() {
        String host = mHost;
        if (host == null) {
            host = SettingManager.getInstance().getHost();
            if (host.isEmpty()) {
                host = "localhost";
            }
            host = host.startsWith("http") ? host : "http://" + host;
            mHost = host;
        }
        return host;
    }

    /**
     * Not synchronized with SettingManager on purpose: setHost calls this while holding its lock.
     */
    public void resetHost() {
        mHost = null;
    }
}
