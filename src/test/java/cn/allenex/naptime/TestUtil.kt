package cn.allenex.naptime

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Main-looper idling, bounded waits for real threads, and singleton resets for the tests. */
object TestUtil {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String, ms: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Drops a singleton kept in a static field, so the next getInstance binds to this test's app. */
    fun reset(cls: Class<*>, field: String) = cls.getDeclaredField(field).run { isAccessible = true; set(null, null) }

    /** What other threads throw and leave uncaught while block runs, as Android would crash on it. */
    fun uncaught(block: () -> Unit): List<Throwable> {
        val thrown = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown += e }
        try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
        return thrown
    }

    /** Waits until the app's HTTP calls have all been answered and handled. */
    fun waitForAnswers() {
        val client = cn.allenex.naptime.http.HttpUtils::class.java.getDeclaredField("client").apply { isAccessible = true }
        val dispatcher = (client.get(cn.allenex.naptime.http.HttpUtils.getInstance()) as okhttp3.OkHttpClient).dispatcher()
        waitFor("answers") { dispatcher.runningCallsCount() == 0 }
        Thread.sleep(300) // a callback's exception reaches the handler after the call is counted as done
    }

    fun <T : View> find(root: View, type: Class<T>, match: (T) -> Boolean): T? {
        if (type.isInstance(root) && match(type.cast(root))) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type, match)?.let { return it }
        return null
    }
}

/** Does the host's part for the bound MusicService: bindService gets this service's binder. */
fun bindMusicService(app: android.app.Application): cn.allenex.naptime.player.MusicService {
    val service = org.robolectric.Robolectric.buildService(cn.allenex.naptime.player.MusicService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        android.content.ComponentName(app, cn.allenex.naptime.player.MusicService::class.java), service.onBind(android.content.Intent()))
    return service
}
