/*
 * Checks the local music picker. The Media provider, registered under the authority media, answers
 * every query with two rows. Once storage permission is granted, the activity scans those rows,
 * and picking one stores its name and path in SettingManager and finishes the screen. The music
 * service binding is registered before the activity is built.
 */
package cn.allenex.naptime.activity

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.widget.ListView
import cn.allenex.naptime.R
import cn.allenex.naptime.TestUtil.waitFor
import cn.allenex.naptime.bindMusicService
import cn.allenex.naptime.setting.SettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalMusicActivityTest {
    /** The device's media store: two music rows. */
    class Media : ContentProvider() {
        override fun onCreate() = true
        /**
         * The URI, selection, arguments and sort are ignored. Each row holds an id, a title and a
         * path, so the projection must name exactly three columns, or MatrixCursor.addRow throws
         * IllegalArgumentException.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                addRow(arrayOf(1, "Brook", "/storage/emulated/0/Music/brook.mp3"))
                addRow(arrayOf(2, "Rainfall", "/storage/emulated/0/Music/rainfall.mp3"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** With the permission granted the scan lists the media store's music, drops a saved choice that is gone, and a pick is stored. */
    @Test
    fun scansAndPicksLocalMusic() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildContentProvider(Media::class.java).create("media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        bindMusicService(app)
        // The saved choice points at a file that is not among the scanned rows, and the scan
        // clears its path.
        SettingManager.getInstance().apply { localMusicName = "Gone"; localMusicPath = "/storage/emulated/0/Music/gone.mp3" }
        val a = Robolectric.buildActivity(LocalMusicActivity::class.java).setup().get()
        val list = a.findViewById<ListView>(R.id.lang_listview)
        // The adapter is set only after the scan has run, so the test polls for it.
        waitFor("scan") { list.adapter != null }
        assertEquals(2, list.adapter.count)
        assertTrue(SettingManager.getInstance().localMusicPath.isNullOrEmpty())
        // Clicks position 1, which is Rainfall. getView supplies the row view that the click
        // passes along.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals("Rainfall", SettingManager.getInstance().localMusicName)
        assertEquals("/storage/emulated/0/Music/rainfall.mp3", SettingManager.getInstance().localMusicPath)
        assertTrue(a.isFinishing)
    }
}
