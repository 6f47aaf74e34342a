/*
 * Keeps an in-memory list of liked songs, filled from MusicLikeDao when the lazily created
 * singleton is first used. isLike scans that list by musicID, and updateLikeTemp adds or removes
 * entries only in the list, without calling the DAO.
 */
package cn.allenex.naptime.utils

import cn.allenex.naptime.Application
import cn.allenex.naptime.model.Music
import cn.allenex.naptime.persistence.MusicLikeDao

class LikeMusics private constructor() {
    companion object {
        val instance: LikeMusics by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            LikeMusics()
        }
    }

    private val musics = ArrayList<Music>()


    init {
        initMusicLike()
    }

    private fun initMusicLike() {
        val musicLikeDao = MusicLikeDao(Application.getInstance())
        musicLikeDao.find().forEach {
            musics.add(it)
        }
    }

    fun isLike(id: Int?): Boolean {
        musics.forEach {
            if (it.musicID == id) {
                return true
            }
        }
        return false
    }

    fun updateLikeTemp(music: Music) {
        // A liked song is appended without checking for an existing entry, so one id can appear
        // more than once.
        if (music.isLiked) {
            musics.add(music)
            return
        }
        // Removing through the iterator allows deletion during the scan, and every entry with the
        // matching id is removed.
        val iterator = musics.iterator()
        while (iterator.hasNext()) {
            val listMusic = iterator.next()
            if (listMusic.musicID == music.musicID) {
                iterator.remove()
            }
        }
    }
}
