/*
 * Pairs a view that shows music like state, smart-alarm state, title and channel, and an alarm
 * string with a presenter.
 */
package cn.allenex.naptime.presenter

interface RelaxContract {
    interface View : BaseView<Presenter> {
        fun setMusicLike(isLike: Boolean)
        fun setSmartAlarmState(isOpen: Boolean)
        fun showMusicInfo(title: String, channel: String)
        fun showNormalAlarm(string: String)
    }

    interface Presenter : BasePresenter {
    }
}
