/*
 * Builds and parses a record file format held as hex text, two characters per byte: a 32-byte
 * header, then 8-byte records. The body is either one flat run of records or a series of
 * fragments, each with its own 16-byte header. The header builders produce a header with zeroed
 * length and checksum fields, and updateDataLength later patches the length field in place as data
 * is appended. Three readers each parse the header and then the body into a FileProtocol. The time
 * helpers convert a record index into a clock time from the header's tick.
 */
package cn.allenex.naptime.hardware;

import android.content.Context;

import cn.allenex.naptime.R;
import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.model.FileFragment;
import cn.allenex.naptime.model.FileFragmentContent;
import cn.allenex.naptime.model.FileProtocol;
import cn.allenex.naptime.model.RecordAnalyzed;
import cn.allenex.naptime.utils.StringUtil;

import com.allenex.hardware.hardware.HexDump;
import com.allenex.hardware.jni.JNI;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FileHelper {
    /**
     * Header length in hex: 0x20 = 32 bytes, the total of the field sizes listed in
     * getHeaderByType.
     */
    private static final String HEADER_LEN = "20";
    private static final String TYPE_SOURCE = "01";
    private static final String TYPE_ANALYZED = "02";
    /**
     * Parses as 0x100, the value the reader checks to choose the flat record layout.
     */
    private static final String VERSION = "0100";

    /**
     * Header for type 01 files; differs from getAnalyzedHeader only in the type byte.
     */
    public static String getRawHeader() {
        return getHeaderByType(TYPE_SOURCE);
    }

    public static String getAnalyzedHeader() {
        return getHeaderByType(TYPE_ANALYZED);
    }

    /**
     * Returns the header as hex text. The sixteen zero digits fill data length (6 bytes) and
     * checksum (2 bytes), so the length stays zero until updateDataLength adds to it. The tick is
     * whole seconds since the epoch, written as unpadded hex. The trailing 24 zeros fill the 12
     * reserved bytes.
     */
    private static String getHeaderByType(String type) {
        // Header bytes: version(2) head length(1) file type(1) data version(4) data length(6) checksum(2) UTC seconds(4) reserved(12)
        Calendar calendar = Calendar.getInstance();
        long utcTick = calendar.getTimeInMillis();
        String dataVersion = JNI.getInstance().getVersionCode();

        return VERSION + HEADER_LEN + type + dataVersion + "0000000000000000" + Long.toHexString(utcTick / 1000) + "000000000000000000000000";
    }



    /**
     * Adds the byte count of hexData (two hex characters per byte) to the 6-byte length field at
     * byte offset 8, which sits after version 2, header length 1, type 1 and data version 4.
     * Example: stored 0x000000000010 (16) plus a 16-character hexData gives 16 + 8 = 24, written
     * as 000000000018. IOExceptions are only printed.
     */
    public static void updateDataLength(File file, String hexData) {
        try {
            RandomAccessFile rf = new RandomAccessFile(file, "rw");
            rf.seek(8);
            byte[] cur = new byte[6];
            rf.read(cur, 0, 6);

            Long curLen = Long.valueOf(HexDump.toHexString(cur), 16);
            curLen = curLen + hexData.length() / 2;
            // The read moved the pointer to offset 14, so it must go back before writing.
            rf.seek(8);
            // %012x pads to 12 digits, so exactly 6 bytes overwrite the old field and nothing
            // after it.
            rf.write(HexDump.hexStringToByteArray(String.format("%012x", curLen)));
            rf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the named analyzed file and decodes it. If the file yields null or an empty string,
     * the bundled demo resource is decoded instead. All string offsets below are byte positions
     * times two.
     */
    public static FileProtocol<RecordAnalyzed> getRecordAnalyzed(Context context, String fileName) {
        String path = FileUtil.getRecordAnalyzedDir() + "/" + fileName + FileUtil.getRecordAnalyzedExtension();
        Logger.d(path);
        String string = FileUtil.readFile(path);
        if (string == null || string.equals("")) {
            string = FileUtil.readRaw(context, R.raw.demo);
        }
        // Header character ranges: 0-4 version, 4-6 header length, 6-8 type, 8-16 data version,
        // 16-28 data length, 28-32 checksum, 32-40 tick.
        int protocolVersion = Integer.valueOf(StringUtil.substring(string, 0, 4), 16);
        int headLength = Integer.valueOf(StringUtil.substring(string, 4, 6), 16);
        int fileType = Integer.valueOf(StringUtil.substring(string, 6, 8), 16);
        long dataVersion = Long.valueOf(StringUtil.substring(string, 8, 16), 16);
        long dataLength = Long.valueOf(StringUtil.substring(string, 16, 28), 16);
        int checkSum = Integer.valueOf(StringUtil.substring(string, 28, 32), 16);
        long tick = Long.valueOf(StringUtil.substring(string, 32, 40), 16);
        FileProtocol<RecordAnalyzed> fileProtocol = new FileProtocol<RecordAnalyzed>(protocolVersion, headLength, fileType, dataVersion, dataLength, checkSum, tick);
        Logger.d(protocolVersion);
        // Version 0x100 means records follow the header directly; any other version is read as
        // fragments.
        if (protocolVersion == 0x100) {
            // dataLength is in bytes and each record takes 8, of which only the first 6 are
            // decoded as one-byte fields. Example: headLength 32, i = 1 gives offset (8 + 32) * 2
            // = 80.
            for (int i = 0; i < dataLength / 8; i++) {
                int offset = (i * 8 + headLength) * 2;
                short dataQuality = Short.valueOf(StringUtil.substring(string, offset, offset + 2), 16);
                short volumeState = Short.valueOf(StringUtil.substring(string, offset + 2, offset + 4), 16);
                short wakeUpState = Short.valueOf(StringUtil.substring(string, offset + 4, offset + 6), 16);
                short sleepDegree = Short.valueOf(StringUtil.substring(string, offset + 6, offset + 8), 16);
                short relaxDegree = Short.valueOf(StringUtil.substring(string, offset + 8, offset + 10), 16);
                short wearState = Short.valueOf(StringUtil.substring(string, offset + 10, offset + 12), 16);
                RecordAnalyzed analyzed = new RecordAnalyzed(dataQuality, volumeState, wakeUpState, sleepDegree, relaxDegree, wearState);
                fileProtocol.add(analyzed);
            }
        } else {
            // curByte is a byte position. Each fragment is a 16-byte header whose first 4 bytes
            // give its payload length, followed by that payload. Here dataLength covers fragment
            // headers and payloads together.
            int curByte = headLength;
            int fragmentHeadLen = 16;
            while (curByte < headLength + dataLength) {
                int offset = curByte * 2;
                int fragmentLength = Integer.valueOf(StringUtil.substring(string, offset, offset + 8), 16);
                curByte += fragmentHeadLen;

                for (int j = 0; j < fragmentLength / 8; j++) {
                    int offsetLocal = (j * 8 + curByte) * 2;
                    short dataQuality = Short.valueOf(StringUtil.substring(string, offsetLocal, offsetLocal + 2), 16);
                    short volumeState = Short.valueOf(StringUtil.substring(string, offsetLocal + 2, offsetLocal + 4), 16);
                    short wakeUpState = Short.valueOf(StringUtil.substring(string, offsetLocal + 4, offsetLocal + 6), 16);
                    short sleepDegree = Short.valueOf(StringUtil.substring(string, offsetLocal + 6, offsetLocal + 8), 16);
                    short relaxDegree = Short.valueOf(StringUtil.substring(string, offsetLocal + 8, offsetLocal + 10), 16);
                    short wearState = Short.valueOf(StringUtil.substring(string, offsetLocal + 10, offsetLocal + 12), 16);
                    RecordAnalyzed analyzed = new RecordAnalyzed(dataQuality, volumeState, wakeUpState, sleepDegree, relaxDegree, wearState);
                    fileProtocol.add(analyzed);
                }
                // Skips the payload so curByte lands on the next fragment header. A 24-byte
                // payload moves curByte 16 + 24 = 40 bytes in total.
                curByte += fragmentLength;
            }
        }

        return fileProtocol;
    }

    /**
     * Same file lookup, demo fallback and header parse as getRecordAnalyzed. It always uses the
     * flat layout, whatever the protocol version.
     */
    public static FileProtocol<RecordAnalyzed> getRecordAnalyzedV2(Context context, String fileName) {
        String path = FileUtil.getRecordAnalyzedDir() + "/" + fileName + FileUtil.getRecordAnalyzedExtension();
        Logger.d(path);
        String string = FileUtil.readFile(path);
        if (string == null || string.equals("")) {
            string = FileUtil.readRaw(context, R.raw.demo);
        }
        int protocolVersion = Integer.valueOf(StringUtil.substring(string, 0, 4), 16);
        int headLength = Integer.valueOf(StringUtil.substring(string, 4, 6), 16);
        int fileType = Integer.valueOf(StringUtil.substring(string, 6, 8), 16);
        long dataVersion = Long.valueOf(StringUtil.substring(string, 8, 16), 16);
        long dataLength = Long.valueOf(StringUtil.substring(string, 16, 28), 16);
        int checkSum = Integer.valueOf(StringUtil.substring(string, 28, 32), 16);
        long tick = Long.valueOf(StringUtil.substring(string, 32, 40), 16);
        FileProtocol<RecordAnalyzed> fileProtocol = new FileProtocol<RecordAnalyzed>(protocolVersion, headLength, fileType, dataVersion, dataLength, checkSum, tick);
            for (int i = 0; i < dataLength / 8; i++) {
                int offset = (i * 8 + headLength) * 2;
                short dataQuality = Short.valueOf(StringUtil.substring(string, offset, offset + 2), 16);
                short volumeState = Short.valueOf(StringUtil.substring(string, offset + 2, offset + 4), 16);
                short wakeUpState = Short.valueOf(StringUtil.substring(string, offset + 4, offset + 6), 16);
                short sleepDegree = Short.valueOf(StringUtil.substring(string, offset + 6, offset + 8), 16);
                short relaxDegree = Short.valueOf(StringUtil.substring(string, offset + 8, offset + 10), 16);
                short wearState = Short.valueOf(StringUtil.substring(string, offset + 10, offset + 12), 16);
                RecordAnalyzed analyzed = new RecordAnalyzed(dataQuality, volumeState, wakeUpState, sleepDegree, relaxDegree, wearState);
                fileProtocol.add(analyzed);
            }

        return fileProtocol;
    }

    /**
     * Walks fragments like the non-0x100 branch of getRecordAnalyzed, but keeps each fragment as
     * its own FileFragment with its tick and status instead of merging all records into one list.
     */
    public static FileProtocol<FileFragment<RecordAnalyzed>> getRecordAnalyzedV3(Context context, String fileName) {
        String path = FileUtil.getRecordAnalyzedDir() + "/" + fileName + FileUtil.getRecordAnalyzedExtension();
        Logger.d(path);
        String string = FileUtil.readFile(path);
        if (string == null || string.equals("")) {
            string = FileUtil.readRaw(context, R.raw.demo);
        }
        int protocolVersion = Integer.valueOf(StringUtil.substring(string, 0, 4), 16);
        int headLength = Integer.valueOf(StringUtil.substring(string, 4, 6), 16);
        int fileType = Integer.valueOf(StringUtil.substring(string, 6, 8), 16);
        long dataVersion = Long.valueOf(StringUtil.substring(string, 8, 16), 16);
        long dataLength = Long.valueOf(StringUtil.substring(string, 16, 28), 16);
        int checkSum = Integer.valueOf(StringUtil.substring(string, 28, 32), 16);
        long tick = Long.valueOf(StringUtil.substring(string, 32, 40), 16);
        FileProtocol<FileFragment<RecordAnalyzed>> fileProtocol = new FileProtocol<FileFragment<RecordAnalyzed>>(protocolVersion, headLength, fileType, dataVersion, dataLength, checkSum, tick);
        int curByte = headLength;
        while (curByte < headLength + dataLength) {
            int offset = curByte * 2;
            int fragmentLength = Integer.valueOf(StringUtil.substring(string, offset, offset + 8), 16);
            // Fragment header bytes: 0-3 payload length, 4-7 tick, 8-9 record type, 10 status;
            // bytes 11-15 are not read.
            long fragmentTick = Integer.valueOf(StringUtil.substring(string, offset + 8, offset + 16), 16);
            int  fragmentRecordType = Integer.valueOf(StringUtil.substring(string, offset + 16, offset + 20), 16);
            int  fragmentStatus = Integer.valueOf(StringUtil.substring(string, offset + 20, offset + 22), 16);
            FileFragmentContent<RecordAnalyzed> fileFragmentContent = new FileFragmentContent<RecordAnalyzed>();

            for (int j = 0; j < fragmentLength / 8; j++) {
                // records start after the 16-byte fragment header
                int offsetLocal = (j * 8 + curByte + 16) * 2;
                short dataQuality = Short.valueOf(StringUtil.substring(string, offsetLocal, offsetLocal + 2), 16);
                short volumeState = Short.valueOf(StringUtil.substring(string, offsetLocal + 2, offsetLocal + 4), 16);
                short wakeUpState = Short.valueOf(StringUtil.substring(string, offsetLocal + 4, offsetLocal + 6), 16);
                short sleepDegree = Short.valueOf(StringUtil.substring(string, offsetLocal + 6, offsetLocal + 8), 16);
                short relaxDegree = Short.valueOf(StringUtil.substring(string, offsetLocal + 8, offsetLocal + 10), 16);
                short wearState = Short.valueOf(StringUtil.substring(string, offsetLocal + 10, offsetLocal + 12), 16);
                RecordAnalyzed analyzed = new RecordAnalyzed(dataQuality, volumeState, wakeUpState, sleepDegree, relaxDegree, wearState);
                fileFragmentContent.append(analyzed);
            }
            // The status byte is used as an ordinal of FileFragment.Status. It must be below the
            // number of constants, or this throws ArrayIndexOutOfBoundsException.
            FileFragment<RecordAnalyzed> fileFragment = new FileFragment<>(FileFragment.Status.values()[fragmentStatus],fileFragmentContent);
            fileFragment.setTick(fragmentTick);
            fileProtocol.add(fileFragment);
            // Moves past the 16-byte header and the payload to the next fragment.
            curByte += fragmentLength + 16;
        }

        return fileProtocol;
    }

    /**
     * Delegates unchanged to getTimeByIndex.
     */
    public static String getTimeFormatByIndex(FileProtocol<RecordAnalyzed> fileProtocol, int index) {

        return getTimeByIndex(fileProtocol, index);

    }

    /**
     * Each record stands for 2 seconds after the header tick; the tick is in seconds, hence the
     * multiplication by 1000. The result is hours and minutes in the default time zone. Example:
     * index 45 falls 90 seconds after the tick.
     */
    public static String getTimeByIndex(FileProtocol<RecordAnalyzed> fileProtocol, int index) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(fileProtocol.getTick() * 1000);
        calendar.add(Calendar.SECOND, index * 2);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

        return formatter.format(calendar.getTimeInMillis());
    }

    /**
     * Builds three axis labels: the first, middle and last record. With 101 records the indices
     * are 0, 50 and 100. With an empty list they are 0, 0 (-1 / 2 truncates to 0) and -1, the last
     * being two seconds before the tick.
     */
    public static List<String> getChartTimeTags(FileProtocol<RecordAnalyzed> fileProtocol) {

        List<String> tags = new ArrayList<String>();
        tags.add(getTimeByIndex(fileProtocol, 0));
        tags.add(getTimeByIndex(fileProtocol, (fileProtocol.getList().size() - 1) / 2));
        tags.add(getTimeByIndex(fileProtocol, fileProtocol.getList().size() - 1));

        return tags;
    }
}
