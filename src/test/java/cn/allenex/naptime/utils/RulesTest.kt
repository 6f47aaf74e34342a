package cn.allenex.naptime.utils

import cn.allenex.naptime.R
import cn.allenex.naptime.setting.SettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val day = 24 * 3600 * 1000L

    /** Battery icon bands and their edges; out-of-range levels get the lowest icon. */
    @Test
    fun batteryIconBands() {
        val icons = listOf(R.mipmap.ic_battery_1, R.mipmap.ic_battery_2, R.mipmap.ic_battery_3, R.mipmap.ic_battery_4, R.mipmap.ic_battery_5)
        val levels = mapOf(0 to 0, 9 to 0, 10 to 1, 29 to 1, 30 to 2, 59 to 2, 60 to 3, 89 to 3, 90 to 4, 100 to 4, -1 to 0, 101 to 0)
        levels.forEach { (level, icon) -> assertEquals("level $level", icons[icon], getBatteryResId(level)) }
    }

    /** isSameDay: no tick, yesterday or ahead of now is a new day (now stored), then true; a message is unread only if after the last check. */
    @Test
    fun sameDayAndUnreadMessages() {
        val s = SettingManager.getInstance()
        for (tick in listOf(-1L, System.currentTimeMillis() - day, System.currentTimeMillis() + day)) {
            s.setUpdateData(tick)
            assertFalse("tick $tick", s.isSameDay)
            assertTrue("tick $tick then", s.isSameDay)
        }
        s.setMessageCheckTime()
        assertFalse(s.isMessageUnread)
        s.checkMessageUnread(Date(System.currentTimeMillis() - day))
        assertFalse(s.isMessageUnread)
        s.checkMessageUnread(Date(System.currentTimeMillis() + 1000))
        assertTrue(s.isMessageUnread)
    }

    /** Channel names: special negative ids, 1..9 from the array, anything else the seahorse channel. */
    @Test
    fun channelNames() {
        val c = RuntimeEnvironment.getApplication()
        val names = c.resources.getStringArray(R.array.music_channel)
        val expected = mapOf(-1 to c.getString(R.string.music_channel_seahorse), -2 to c.getString(R.string.music_mylove),
            -3 to c.getString(R.string.music_offlinemusic), -4 to c.getString(R.string.music_local), 1 to names[0], 9 to names[8],
            0 to c.getString(R.string.music_channel_seahorse), 10 to c.getString(R.string.music_channel_seahorse))
        expected.forEach { (id, name) -> assertEquals("id $id", name, ChannelUtil.getNameById(c, id)) }
    }
}
