/*
 * A process-wide singleton that sends each note to a free player from its pool and can stop every
 * pooled player at once.
 */
package cn.allenex.naptime.brainplayer

class BrainPlayerManager {
    val playerPool = BrainPlayerPool()

    fun play(path: String, duration: Int = 2000) {
        playerPool.getPlayer().play(path, duration)
    }

    fun stop(){
        playerPool.players.forEach {
            it.stop()
        }
    }

    companion object {
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            BrainPlayerManager()
        }
    }
}
