package cn.allenex.naptime

import cn.allenex.naptime.player.MediaManager
import cn.allenex.naptime.player.MusicService
import cn.allenex.naptime.setting.SettingManager
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import stubs.server.NapServer
import stubs.server.SignIn

/** Server stand-in up and a user signed in for each test; singletons bound to this test's app. */
abstract class ServerTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var server: NapServer
    protected lateinit var account: NapServer.Account

    @Before
    fun signIn() {
        reset(SettingManager::class.java, "mInstance")
        reset(MediaManager::class.java, "mInstance")
        server = NapServer.start(0)
        account = SignIn.signIn(app, server, "Tess")
    }

    @After
    fun stopServer() = server.stop()

    protected fun reset(cls: Class<*>, field: String) = TestUtil.reset(cls, field)

    protected fun idle() = TestUtil.idle()

    protected fun waitFor(what: String, done: () -> Boolean) = TestUtil.waitFor(what, done = done)

    /** The host's part: bindService(MusicService) gets a created service's binder. */
    protected fun bindMusicService(): MusicService = bindMusicService(app)
}
