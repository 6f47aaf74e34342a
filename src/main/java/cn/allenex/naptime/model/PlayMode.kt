/*
 * Playback modes, each with an integer code from 0 to 2.
 */
package cn.allenex.naptime.model

enum class PlayMode(val value: Int) {
    TOGETHER(0),
    ONLY_MUSIC(1),
    ONLY_BACK(2)
}
