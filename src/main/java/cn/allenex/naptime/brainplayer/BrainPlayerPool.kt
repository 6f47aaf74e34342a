/*
 * Hands out BrainPlayers from a list seeded with ten, returning the first one not occupied while
 * scanning under the pool lock; when all are busy, it appends a new player.
 */
package cn.allenex.naptime.brainplayer

import com.orhanobut.logger.Logger

class BrainPlayerPool {
    val players = mutableListOf<BrainPlayer>()
    private val INIT_PLAYER_CNT = 10

    init {
        for (i in 0 until INIT_PLAYER_CNT) {
            // These players have no finish callback, so release() never frees their MediaPlayer
            // and they stay reusable.
            players.add(BrainPlayer())
        }
    }

    fun getPlayer(): BrainPlayer {
        synchronized(this@BrainPlayerPool){
            for (i in 0..players.size-1) {
                if (!players[i].isOccupied()) {
                    return players[i]
                }
            }
        }
        Logger.d("player size ${players.size}")
        // extra players remove themselves once done while the pool is above its initial size
        val playerNew = BrainPlayer{
            if(players.size>INIT_PLAYER_CNT){
                synchronized(this@BrainPlayerPool){
                    players.remove(it)
                }
            }
        }
        synchronized(this@BrainPlayerPool){
            players.add(playerNew)
        }
        return playerNew
    }
}
