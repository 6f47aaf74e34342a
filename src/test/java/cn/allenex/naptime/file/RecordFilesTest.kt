/*
 * Checks the recording pipeline: synthetic headband chunks are decoded to samples and fed to the
 * JNI analyser, and each completed batch's raw bytes and analysed pack go into a FragmentBuffer.
 * That buffer writes a raw file and an analysed file under filesDir. The raw file is then walked
 * header by header, and the analysed file is read back through three FileHelper readers. A second
 * test pins down sample decoding, JNI batch boundaries across dataInit calls, and how
 * BrainDataBuffer cuts an 18-byte packet stream into 150-byte chunks. JNI is a shared singleton,
 * so each test calls reset first.
 */
package cn.allenex.naptime.file

import cn.allenex.naptime.hardware.FileHelper
import cn.allenex.naptime.utils.FragmentBuffer
import cn.allenex.naptime.utils.toBrainData
import com.allenex.hardware.jni.JNI
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.util.Date
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RecordFilesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val jni = JNI.getInstance()

    /** 50 samples (150 bytes) of a 10 Hz wave around mid-scale, as the headband sends them. */
    private fun chunk(start: Int) = ByteArray(150).also {
        for (i in 0 until 50) {
            // Mid-scale plus a sine of amplitude 20000 whose phase follows the running sample
            // index, plus a small ramp of i*37 mod 500; for example, start 0 and i 0 give exactly
            // 0x800000.
            val v = 0x800000 + (20000 * sin(2 * PI * 10 * (start + i) / 250.0)).toInt() + (i * 37 % 500)
            // Three bytes per sample, high byte first, which is the order the three-argument
            // toBrainData takes them in.
            it[i * 3] = (v shr 16).toByte(); it[i * 3 + 1] = (v shr 8).toByte(); it[i * 3 + 2] = v.toByte()
        }
    }

    /** Restarts the analysis; values that other tests left in JNI's batch buffer are dropped. */
    private fun reset() = jni.dataInit(3f)

    @Test
    fun sessionFilesAreWrittenInFragmentsAndReadBack() {
        reset()
        // A nanoTime-based name keeps the files of separate runs apart.
        val name = "t" + System.nanoTime()
        val buffer = FragmentBuffer().apply { fileName = name }
        val raw = ArrayList<Byte>()
        var n = 0
        // As V3RelaxActivity.calCollectData: each full JNI batch appends the chunk and its analysed pack.
        fun batch() {
            var pack: Any? = null
            // Five chunks of 50 make 250 samples, one batch at format 3, so normally only the
            // fifth append completes a batch and only that chunk reaches the buffer and raw; each
            // call therefore adds 150 bytes.
            repeat(5) {
                // n advances by 50 so the wave continues across chunks and batches.
                val data = chunk(n); n += 50
                val samples = DoubleArray(50) { i -> toBrainData(data[i * 3], data[i * 3 + 1], data[i * 3 + 2]).toDouble() }
                if (jni.append(samples)) {
                    val p = jni.getAnalyzedDataPack { _, _ -> null }
                    pack = p
                    buffer.appendData(data, p)
                    raw += data.asList()
                }
            }
            assertTrue(pack != null)
        }
        // Two batches go in, then an aged lastTime makes the next append open a second fragment,
        // which leaves 300 bytes in the first.
        batch(); batch()
        buffer.lastTime = Date(System.currentTimeMillis() - 10000) // a 10 s gap closes the fragment
        batch(); batch()
        // A disconnect plus another gap opens a third fragment; the fragment headers carry
        // statuses 0, 1 and 2 in turn.
        buffer.isDisConnected = true
        buffer.lastTime = Date(System.currentTimeMillis() - 10000)
        batch()
        // Both calls come before any read, so the last, still open fragment has to be on disk by
        // then.
        buffer.writeToFile()
        buffer.stopTask()

        val rawFile = File(context.filesDir, "raw/$name.raw").readBytes()
        // A 32-byte file header, three 16-byte fragment headers and five 150-byte chunks: 32 + 48
        // + 750 = 830.
        assertEquals(32 + 3 * 16 + 5 * 150, rawFile.size)
        val head = ByteBuffer.wrap(rawFile)
        assertEquals(0x0200, head.getShort(0).toInt())
        assertEquals(0x20, rawFile[2].toInt())
        assertEquals(1, rawFile[3].toInt())
        assertEquals(jni.versionCode, "%08x".format(head.getInt(4)))
        // The long read at offset 6 is masked to its low six bytes (bytes 8 to 13), which hold the
        // body length, here 830 - 32 = 798.
        assertEquals(rawFile.size - 32L, head.getLong(6) and 0xFFFFFFFFFFFFL)
        var at = 32
        val payload = ArrayList<Byte>()
        // Each fragment header has the payload length at +0, a short 1 at +8 and the status byte
        // at +10; the payload starts at +16, so the cursor moves by 16 + len.
        for ((len, status) in listOf(300 to 0, 300 to 1, 150 to 2)) {
            assertEquals(len, head.getInt(at))
            assertEquals(1, head.getShort(at + 8).toInt())
            assertEquals(status, rawFile[at + 10].toInt())
            payload += rawFile.copyOfRange(at + 16, at + 16 + len).asList()
            at += 16 + len
        }
        // The concatenated payloads must equal the appended bytes, in order.
        assertEquals(raw, payload)

        val analyzed = File(context.filesDir, "analyzed/$name.analyzed").readBytes()
        assertEquals(2, analyzed[3].toInt())
        // The same layout with 8 bytes per pack: 32 + 48 + 5 * 8 = 120.
        assertEquals(32 + 3 * 16 + 5 * 8, analyzed.size)
        // All fragments come back, the last one included.
        val v3 = FileHelper.getRecordAnalyzedV3(context, name)
        // The three fragments hold two, two and one packs, matching the batches written between
        // the gaps.
        assertEquals(listOf(2, 2, 1), v3.list.map { it.content.content.size })
        val flat = FileHelper.getRecordAnalyzed(context, name)
        assertEquals(5, flat.list.size)
        assertTrue(flat.list.all { it.dataQuality in 1..100 })
        // The flat reader lists packs in fragment order, so its fifth entry is the third
        // fragment's only pack.
        assertEquals(v3.list[2].content.content[0].toString(), flat.list[4].toString())
        // The V2 reader is expected to give one entry per 8 bytes after the 32-byte header,
        // fragment headers included: (120 - 32) / 8 = 11.
        assertEquals((analyzed.size - 32) / 8, FileHelper.getRecordAnalyzedV2(context, name).list.size)

        // No file: the bundled demo record is read instead.
        val demo = FileHelper.getRecordAnalyzedV3(context, "none")
        assertEquals(0x5a4a06a0L, demo.tick)
        assertTrue(demo.list.isNotEmpty())
        assertEquals(demo.list.sumOf { it.content.content.size }, FileHelper.getRecordAnalyzed(context, "none").list.size)
    }

    @Test
    fun samplesAreDecodedBatchedAndChunked() {
        // The two-byte form joins the bytes high first (0x01FF = 511); the three-byte form does
        // the same for three bytes; the one-argument call with 1 gives 0.
        assertEquals(511, toBrainData(0x01, 0xFF.toByte()))
        assertEquals(0x80FF01, toBrainData(0x80.toByte(), 0xFF.toByte(), 0x01))
        assertEquals(0, toBrainData(1))

        reset()
        // At format 3 a batch is 250 values: 249 fall short, the next 2 complete it with one left
        // over, 248 more bring the count back to 249, and one more completes the second batch.
        assertFalse(jni.append(DoubleArray(249) { 1.0 }))
        assertTrue(jni.append(DoubleArray(2) { 1.0 }))  // the 250th completes a batch, one left over
        assertFalse(jni.append(DoubleArray(248) { 1.0 }))
        assertTrue(jni.append(1.0))
        jni.dataInit(2f) // EEG 2.0: 256 a batch
        assertFalse(jni.append(DoubleArray(255) { 1.0 }))
        assertTrue(jni.append(1.0))
        // Initialised again over more values than the new batch holds: the next 250 still make one.
        assertFalse(jni.append(DoubleArray(252) { 1.0 }))
        jni.dataInit(3f)
        assertFalse(jni.append(DoubleArray(249) { 1.0 }))
        assertTrue(jni.append(1.0))
        // Leaves the analyser with an empty batch before the chunking checks.
        jni.dataInit(3f)

        // 18-byte packets give whole 150-byte chunks in order.
        val chunks = ArrayList<ByteArray>()
        val buffer = BrainDataBuffer(50)
        // Bytes 0 to 305 in sequence, so each chunk can be compared with a slice of the stream.
        val stream = ByteArray(18 * 17) { it.toByte() }
        for (p in 0 until 17) {
            for (i in 0 until 18) buffer.push(stream[p * 18 + i]) { chunks += it }
            // Byte 150 arrives in packet 8 (bytes 144 to 161) and byte 300 in packet 16 (bytes 288
            // to 305), so the counts step from 0 to 1 to 2 there.
            assertEquals(if (p < 8) 0 else if (p < 16) 1 else 2, chunks.size)
        }
        assertArrayEquals(stream.copyOfRange(0, 150), chunks[0])
        assertArrayEquals(stream.copyOfRange(150, 300), chunks[1])
    }
}
