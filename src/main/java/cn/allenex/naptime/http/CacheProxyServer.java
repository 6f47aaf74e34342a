/*
 * Keeps one process-wide HttpProxyCacheServer, built lazily on the application context, so every
 * track stream goes through the same proxy and cache.
 */
package cn.allenex.naptime.http;

import cn.allenex.naptime.Application;

import com.danikula.videocache.HttpProxyCacheServer;

/**
 * The one caching proxy for streamed tracks, created on first use.
 */
public class CacheProxyServer {
    private static CacheProxyServer mInstance;
    private HttpProxyCacheServer mProxy;

    public static synchronized CacheProxyServer getInstance() {
        if (mInstance == null) {
            mInstance = new CacheProxyServer();
        }
        return mInstance;
    }

    /**
     * Synchronized, so threads asking at the same time get the same proxy instead of each building
     * one.
     */
    public synchronized HttpProxyCacheServer getProxy() {
        if (mProxy == null) {
            mProxy = new HttpProxyCacheServer(Application.getInstance());
        }
        return mProxy;
    }
}
