/*
 * Gathers brain-wave samples and analyzed packs into a raw and an analyzed fragment and writes
 * both to the file named by fileName. appendData fills the fragments, while a timer thread calls
 * writeToFile every minute; a pause in incoming data or setting the disconnect flag also triggers
 * a write. All methods that touch the fragments lock the instance, so timer and caller never
 * interleave. Each write clears the fragments, and the next append creates fresh ones tagged with
 * why the previous ones closed.
 */
package cn.allenex.naptime.utils

import android.os.Handler
import android.os.HandlerThread

import cn.allenex.naptime.file.BrainWaveFileUtil
import cn.allenex.naptime.model.FileFragment
import cn.allenex.naptime.model.FileFragmentContent
import cn.allenex.naptime.model.RawBrainDataUnit
import cn.allenex.naptime.model.RecordAnalyzed

import com.allenex.hardware.jni.AnalyzedDataPack

import java.util.Date
import java.util.Timer
import java.util.TimerTask

class FragmentBuffer {
    /**
     * Timer delay and interval in milliseconds, so the first timed write comes one minute after
     * construction.
     */
    private val PERIOD: Long = 60000
    private val brainWaveFileUtil = BrainWaveFileUtil()
    var fileName: String? = null
    private val handlerThread: HandlerThread = HandlerThread("file_fragment_buffer")
    private val handler: Handler
    var lastTime: Date? = null
    var isDisConnected = false
        set(value) {
            // Setting true writes pending fragments before the flag changes; setting false, as
            // appendData does, writes nothing.
            if (value) {
                writeToFile()
            }
            field = value
        }
    var rawFileFragment: FileFragment<RawBrainDataUnit>? = null
    var analyzedFileFragment: FileFragment<RecordAnalyzed>? = null

    init {
        handlerThread.start()
        handler = Handler(handlerThread.looper)
    }

    private val task = object : TimerTask() {
        override fun run() {
            writeToFile()
        }
    }

    private val timer = Timer()

    init {
        timer.schedule(task, PERIOD, PERIOD)
    }

    /**
     * Ends the timer's and the handler's threads as well.
     */
    fun stopTask() {
        task.cancel()
        timer.cancel()
        handlerThread.quit()
    }

    /**
     * Locks like the writes, so the timer never writes or clears a fragment while it is filled.
     */
    @Synchronized
    fun appendData(data: ByteArray, analyzedDataPack: AnalyzedDataPack?) {
        var status = FileFragment.Status.NORMAL
        val curTime = Date()
        lastTime?.let {
            // A gap of more than 5 seconds closes the current fragment
            if ((curTime.time - it.time) / 1000 > 5) {
                writeToFile()
                // The flag only labels the next fragment and is reset, so a later gap counts as a
                // timeout.
                status = if (isDisConnected) {
                    isDisConnected = false
                    FileFragment.Status.DISCONNECTED
                } else {
                    FileFragment.Status.TIMEOUT
                }
            }
        }
        lastTime = curTime
        // Fragments are null only after a write or before the first append, so status is used only
        // here; the very first fragments get NORMAL.
        if (rawFileFragment == null) {
            rawFileFragment = FileFragment(status, FileFragmentContent<RawBrainDataUnit>())
        }
        if (analyzedFileFragment == null) {
            analyzedFileFragment = FileFragment(status, FileFragmentContent<RecordAnalyzed>())
        }
        // Each raw unit takes three bytes and leftover bytes are dropped, so 10 bytes give 3
        // units.
        for (i in 0 until data.size / 3) {
            val rawBrainDataUnit = RawBrainDataUnit()
            val byte = ByteArray(3)
            for (j in 0..2) {
                byte[j] = data.get(i * 3 + j)
            }
            rawBrainDataUnit.bytes = byte
            rawFileFragment?.content?.append(rawBrainDataUnit)
        }
        analyzedDataPack?.let {
            val recordAnalyzed = RecordAnalyzed(it)
            analyzedFileFragment?.content?.append(recordAnalyzed)
        }
    }

    @Synchronized
    fun writeToFile() {
        writeRawData()
        writeAnalyzedData()
    }

    @Synchronized
    fun writeRawData() {
        rawFileFragment?.let {
            // fileName must be set before a write finds a pending fragment, or the non-null
            // assertion throws.
            brainWaveFileUtil.writeFragment(fileName!!, it)
        }
        rawFileFragment = null
    }

    @Synchronized
    fun writeAnalyzedData() {
        analyzedFileFragment?.let {
            brainWaveFileUtil.writeFragment(fileName!!, it)
        }
        analyzedFileFragment = null
    }

}
