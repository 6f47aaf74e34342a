// Stand-in for the AndroidVideoCache library: caches fetched tracks in <cache dir>/video-cache.
// getProxyUrl gives a file:// URL of the cached copy, or starts caching and gives back the original URL.
package com.danikula.videocache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

public class HttpProxyCacheServer {
    private final File mDir;
    private final Set<String> mLoading = new HashSet<>();

    public HttpProxyCacheServer(Context context) {
        mDir = new File(context.getCacheDir(), "video-cache");
        mDir.mkdirs();
    }

    public boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    public String getProxyUrl(String url) {
        File file = cacheFile(url);
        if (file.exists()) {
            return "file://" + file.getAbsolutePath();
        }
        synchronized (mLoading) {
            if (mLoading.add(url)) {
                new Thread(() -> fetch(url, file), "video-cache").start();
            }
        }
        return url;
    }

    private void fetch(String url, File file) {
        File tmp = new File(file.getPath() + ".download");
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (Exception e) {
            tmp.delete();
        }
        if (tmp.exists()) tmp.renameTo(file);
        synchronized (mLoading) {
            mLoading.remove(url);
        }
    }

    private File cacheFile(String url) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            name.append(Integer.toHexString(url.hashCode()));
        }
        int dot = url.lastIndexOf('.');
        if (dot > url.lastIndexOf('/') && url.length() - dot <= 5) name.append(url.substring(dot));
        return new File(mDir, name.toString());
    }
}
