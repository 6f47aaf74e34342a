/*
 * Appends brain-wave bytes to per-name files in a raw or an analyzed folder under the app's files
 * directory, choosing the folder from the type of a fragment's first element. A file that is still
 * empty first gets a header built from hex text with version, header length, type code, a native
 * version code and the current time in seconds. Each append adds its byte count to a length field
 * in that header, then writes the bytes at the end of the file.
 */
package cn.allenex.naptime.file

import cn.allenex.naptime.model.BrainDataUnit
import cn.allenex.naptime.model.FileFragment
import cn.allenex.naptime.model.RawBrainDataUnit
import cn.allenex.naptime.model.RecordAnalyzed

import com.allenex.hardware.hardware.HexDump
import com.allenex.hardware.jni.JNI

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Calendar

class BrainWaveFileUtil {

    enum class Type {
        V2,
        V3
    }

    private val VERSION = "0200"
    private val HEADER_LEN = "20"

    /**
     * Stays null when the no-argument constructor is used.
     */
    private var brainFileHelper: DeviceHelper? = null

    constructor()

    constructor(type: Type) : this() {
        brainFileHelper = when (type) {
            Type.V2 -> {
                DeviceHelperV2()
            }
            Type.V3 -> {
                DeviceHelperV3()
            }
        }
    }

    /**
     * The stream opens in append mode, so the data always lands at the end of the file even after
     * the header is rewritten in place.
     */
    private fun writeFile(fileName: String, byteArray: ByteArray, header: ByteArray) {
        val file = File(fileName)
        try {
            val fos = FileOutputStream(file, true)
            // Only an empty file gets the header, so repeated calls with the same name keep adding
            // to one file under the first header.
            if (0L == file.length()) {
                fos.write(header)
            }
            // The header must already be in the file, because the length update reads its current
            // value back from there before the data is added.
            updateDataLength(file, byteArray)
            fos.write(byteArray)
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun writeAnalyzedFile(fileName: String, byteArray: ByteArray) {
        val file = File(getRecordAnalyzedDir())
        if (!file.exists()) {
            file.mkdirs()
        }
        val path = getRecordAnalyzedDir() + "/" + fileName + getRecordAnalyzedExtension()
        val header = HexDump.hexStringToByteArray(getAnalyzedHeader())
        writeFile(path, byteArray, header)
    }

    fun writeRawFile(fileName: String, byteArray: ByteArray) {
        val file = File(getRecordRawDir())
        if (!file.exists()) {
            file.mkdirs()
        }
        val path = getRecordRawDir() + "/" + fileName + getRecordRawExtension()
        val header = HexDump.hexStringToByteArray(getRawHeader())
        writeFile(path, byteArray, header)
    }

    /**
     * Empty fragments, and fragments whose first element is neither raw nor analyzed, write
     * nothing.
     */
    fun <T : BrainDataUnit?> writeFragment(
        fileName: String,
        fragment: FileFragment<T>
    ) {
        if (!fragment.content.content.isEmpty()) {
            val content = fragment.content.content[0] as BrainDataUnit
            if (content is RawBrainDataUnit) {
                writeRawFile(fileName, fragment.writeData)
            } else if (content is RecordAnalyzed) {
                writeAnalyzedFile(fileName, fragment.writeData)
            }
        }
    }

    fun getRecordRawDir(): String {
        return (FileUtil.getFilesDir().toString() + "/raw")
    }

    fun getRecordAnalyzedDir(): String {
        return (FileUtil.getFilesDir().toString() + "/analyzed")
    }


    fun getRecordRawExtension(): String {
        return ".raw"
    }

    fun getRecordAnalyzedExtension(): String {
        return ".analyzed"
    }

    fun getRawHeader(): String {
        return getHeaderByType(
            FileType.RAW
        )
    }

    fun getAnalyzedHeader(): String {
        return getHeaderByType(
            FileType.ANALYZED
        )
    }

    /**
     * The header is rebuilt on every call, but it reaches the disk only when the target file is
     * empty.
     */
    private fun getHeaderByType(type: FileType): String {
        val calendar = Calendar.getInstance()
        val utcTick = calendar.timeInMillis
        val dataVersion = JNI.getInstance().getVersionCode()
        // The time is written in whole seconds as unpadded hex: 255000 ms becomes 255, which
        // becomes "ff".
        return VERSION + HEADER_LEN + type.value + dataVersion + "0000000000000000" + java.lang.Long.toHexString(
                utcTick / 1000
            ) + "000000000000000000000000"
    }

    // The data length is kept in the header as 6 bytes at offset 8.
    fun updateDataLength(
        file: File,
        byteArray: ByteArray
    ) {
        try {
            val rf = RandomAccessFile(file, "rw")
            rf.seek(8)
            val cur = ByteArray(6)
            rf.read(cur, 0, 6)
            var curLen = HexDump.toHexString(cur)
            // The six bytes are read as twelve hex digits. If they hold 0x10 (16) and 32 bytes are
            // appended, the result 48 is written back as "000000000030".
            var contentLen = java.lang.Long.valueOf(curLen, 16)
            contentLen = contentLen + byteArray.size
            rf.seek(8)
            curLen = String.format("%012x", contentLen)
            rf.write(HexDump.hexStringToByteArray(curLen))
            rf.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * These codes fill the type field of the header.
     */
    enum class FileType(val value: String) {
        RAW("01"),
        ANALYZED("02")
    }
}
