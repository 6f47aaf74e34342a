package cn.allenex.naptime.player;

import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.http.CacheProxyServer;
import cn.allenex.naptime.model.Music;

/** Maps a remote track to what the player opens: the downloaded copy, or the caching proxy. */
public class UrlHelper {
    /** The last path segment of the URL, without query or fragment. */
    public static String getFileName(String url) {
        String path = url.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getUrl(Music music) {
        if (FileUtil.isDownloaded(music)) {
            return FileUtil.getMusicDir() + "/" + getFileName(music.getPath());
        }
        return CacheProxyServer.getInstance().getProxy().getProxyUrl(music.getPath());
    }
}
