/*
 * Static helpers for the app's private storage. They build folder paths under the internal files
 * directory, read files and raw resources into hex strings through HexDump, and append hex data to
 * recording files, writing a header when a file is empty. They also save HTTP response bodies with
 * optional progress and copy music out of the proxy cache. The Context comes from
 * Application.getInstance(), so the application object must exist before any path is built. Music
 * files are named by UrlHelper.getFileName of the track path, and downloadMusic, deleteMusic and
 * isDownloaded all use that same name under the music folder.
 */
package cn.allenex.naptime.file;

import android.content.Context;
import android.os.Environment;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.hardware.FileHelper;
import cn.allenex.naptime.http.CacheProxyServer;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.player.UrlHelper;

import com.danikula.videocache.HttpProxyCacheServer;
import com.allenex.hardware.hardware.HexDump;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Response;

public class FileUtil {
    public static String getMusicDir() {
        return getFilesDir() + "/music";
    }

    public static String getRecordRawDir() {
        return getFilesDir() + "/raw";
    }

    public static String getRecordAnalyzedDir() {
        return getFilesDir() + "/analyzed";
    }

    public static String getFirmwareDir() {
        return getFilesDir() + "/firmware";
    }

    public static String getRecordRawExtension() {
        return ".raw";
    }

    public static String getRecordAnalyzedExtension() {
        return ".analyzed";
    }

    /**
     * Internal storage, and the base of the music, raw, analyzed and firmware folders.
     */
    public static File getFilesDir() {
        return getContext().getFilesDir();
    }

    private static File getExternalFilesDir() {
        return getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    }

    public static File getScreenShotDir() {
        // A subfolder of the external pictures folder; getExternalFilesDir may return null when
        // external storage is unavailable.
        return getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/Naptime/" + "screenshot/");
    }

    private static File getExternalCacheDir() {
        return getContext().getExternalCacheDir();
    }

    private static Context getContext() {
        return Application.getInstance();
    }


    /**
     * Sizes the buffer from available(), fills it with one read and returns the bytes as a hex
     * string, or null if an IOException occurs.
     */
    public static String readRaw(Context context,int resId) {
        String res = null;
        try {
            InputStream is = context.getResources().openRawResource(resId);
            int len = is.available();
            Logger.d("len = " + len);
            byte[] buffer = new byte[len];
            is.read(buffer);
            res = HexDump.toHexString(buffer);
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns null when the file does not exist; otherwise reads it the same way as readRaw into a
     * hex string.
     */
    public static String readFile(String in) {
        String res = null;
        try {
            File file = new File(in);
            if (!file.exists()) {
                return null;
            }
            FileInputStream fis = new FileInputStream(file);
            int len = fis.available();
            byte[] buffer = new byte[len];
            fis.read(buffer);
            res = HexDump.toHexString(buffer);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The stream opens in append mode, which creates a missing file, so a length of 0 marks a new
     * file and the header is written only then. FileHelper.updateDataLength runs before the new
     * data is appended. The data is hex text turned into bytes, so a 4-character string adds 2
     * bytes.
     */
    public static void writeFile(String out, String data, byte[] header) {
        File file = new File(out);
        try {
            FileOutputStream fos = new FileOutputStream(file, true);

            if (0 == file.length()) {
                fos.write(header);
            }
            FileHelper.updateDataLength(file, data);

            byte[] buffer = HexDump.hexStringToByteArray(data);
            fos.write(buffer);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Makes the raw folder if it is missing, then appends to name plus ".raw", starting a new file
     * with the raw header.
     */
    public static void writeRawFile(String name, String data) {
        File file = new File(getRecordRawDir());
        if (!file.exists()) {
            file.mkdirs();
        }
        writeFile(getRecordRawDir() + "/" + name + getRecordRawExtension(), data, HexDump.hexStringToByteArray(FileHelper.getRawHeader()));
    }


    /**
     * Same as writeRawFile, but uses the analyzed folder, extension and header.
     */
    public static void writeAnalyzedFile(String name, String data) {
        File file = new File(getRecordAnalyzedDir());
        if (!file.exists()) {
            file.mkdirs();
        }
        writeFile(getRecordAnalyzedDir() + "/" + name + getRecordAnalyzedExtension(), data, HexDump.hexStringToByteArray(FileHelper.getAnalyzedHeader()));
    }

    /**
     * Copies only when src exists and out does not yet exist; an existing out is left alone and
     * logged. Always creates the music folder, whatever folder out is in. On any exception a
     * partial out file is deleted.
     */
    public static void copyFile(String src, String out) {
        InputStream inStream;
        FileOutputStream outStream;
        File oldfile = new File(src);
        File newfile = new File(out);
        int byteSum = 0;
        int byteRead = 0;
        try {
            if (oldfile.exists()) {
                File file = new File(FileUtil.getMusicDir());
                if (!file.exists()) {
                    file.mkdirs();
                }
                if (!newfile.exists()) {
                    inStream = new FileInputStream(src);
                    outStream = new FileOutputStream(out);
                    byte[] buffer = new byte[1444];
                    while ((byteRead = inStream.read(buffer)) != -1) {
                        byteSum += byteRead;
                        outStream.write(buffer, 0, byteRead);

                    }
                    outStream.close();
                    inStream.close();

                } else {
                    Logger.d("music has already saved");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (newfile.exists()) {
                newfile.delete();
            }
        }

    }

    /**
     * Streams the response body to path/fileName and creates the folder if needed. An existing
     * file is deleted when isReset is true; otherwise the method returns without reading the body.
     * Both streams are closed in finally, and IOExceptions reach the caller.
     */
    public static void saveFile(Response response, String path, String fileName, OnProgressListener listener, boolean isReset) throws IOException {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        // 储存下载文件的目录
        try {
            is = response.body().byteStream();
            // OkHttp gives -1 when the length is unknown, and the loop checks for that before any
            // progress is reported.
            long total = response.body().contentLength();
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            if (file.exists()) {
                if (isReset) {
                    Logger.d("delete exists" + fileName);
                    file.delete();
                } else {
                    Logger.d("exists " + fileName);
                    return;
                }
            }
            fos = new FileOutputStream(file);
            long sum = 0;
            while ((len = is.read(buf)) != -1) {
                sum += len;
                fos.write(buf, 0, len);
                if (listener != null && total > 0) {
                    // Percent of contentLength written so far. For example, 512 of 2048 bytes
                    // gives 25. Without a known length no progress is told.
                    listener.onProgress((int) (sum * 100 / total));
                }
            }
            fos.flush();
        } finally {
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    public static void saveAnalyzedFile(Response response, String fileName) throws IOException {
        // Never overwrites: an analyzed file that already exists is kept.
        saveFile(response, getRecordAnalyzedDir(), fileName + getRecordAnalyzedExtension(), null, false);
    }

    public interface OnProgressListener {
        void onProgress(int progress);
    }


    public static void saveFirmware(Response response, String fileName) throws IOException {
        // Always overwrites, so a new download replaces any earlier firmware file with the same
        // name.
        saveFile(response, getFirmwareDir(), fileName, null, true);
    }

    public static void saveMusic(Response response, String fileName, OnProgressListener listener) throws IOException {
        // An existing music file is kept, and progress goes to the listener when the length is
        // known.
        saveFile(response, getMusicDir(), fileName, listener, false);
    }

    /**
     * Returns true when the file is already present. Otherwise it copies from the proxy cache and
     * returns false when the URL is not cached or the proxy URL cannot be parsed. For a fully
     * cached URL the proxy gives a file URL, and its path is the cached file that copyFile reads.
     */
    public static boolean downloadMusic(Music music) {
        boolean success = true;
        String urlSrc = music.getPath();
        String musicName = UrlHelper.getFileName(urlSrc);
        if (!isDownloaded(music)) {
            File out = new File(FileUtil.getMusicDir() + "/" + musicName);
            HttpProxyCacheServer proxyServer = CacheProxyServer.getInstance().getProxy();
            if (proxyServer.isCached(urlSrc)) {
                try {
                    URL srcUrl = new URL(proxyServer.getProxyUrl(urlSrc));
                    copyFile(srcUrl.getPath(), out.getAbsolutePath());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    success = false;
                }
            } else {
                success = false;
            }
        }
        return success;
    }

    public static void deleteMusic(Music music) {
        String urlSrc = music.getPath();
        String musicName = UrlHelper.getFileName(urlSrc);
        File file = new File(FileUtil.getMusicDir() + "/" + musicName);
        // The result of delete is ignored, so a missing file makes no difference.
        file.delete();
    }

    public static boolean isDownloaded(Music music) {
        String urlSrc = music.getPath();
        String musicName = UrlHelper.getFileName(urlSrc);
        File out = new File(FileUtil.getMusicDir() + "/" + musicName);
        // Only checks that a file with the derived name exists, not that its copy is complete.
        return out.exists();
    }
}
