/*
 * Shows a music channel picker made of a single-column grid of channels loaded from the server and
 * four fixed entries (smart, liked, downloaded, local) that use channel ids -1, -2, -3 and -4. A
 * selection is stored as id and name in SettingManager. Every selection first clears all marks
 * through initSelectedChannel, then marks the new entry and tells the host SoundActivity through
 * onChannelChange. The inflated view is cached in self, so setup runs only once per fragment
 * instance. animState comes from the play mode, is changed by setState and is shared with the
 * adapter; it decides whether the Lottie selection markers play or pause.
 */
package cn.allenex.naptime.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast

import cn.allenex.naptime.R
import cn.allenex.naptime.activity.LocalMusicActivity
import cn.allenex.naptime.activity.SeahorseActivity
import cn.allenex.naptime.activity.SoundActivity
import cn.allenex.naptime.adapter.V3MusicAdapter
import cn.allenex.naptime.http.BaseCallback
import cn.allenex.naptime.http.HttpList
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.model.MusicChannel
import cn.allenex.naptime.model.PlayMode
import cn.allenex.naptime.persistence.MusicDownloadedDao
import cn.allenex.naptime.persistence.MusicLikeDao
import cn.allenex.naptime.setting.SettingManager

import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.growingio.android.sdk.instrumentation.Instrumented

import okhttp3.Call
import okhttp3.Response

/**
 * 音乐频道的fragment
 */
@Instrumented
class MusicFragment : Fragment() {
    /**
     * Cached root view. It is null until the first onCreateView, and most helpers assert it
     * non-null, so they must only run after that call.
     */
    private var self: View? = null
    /**
     * Request code for the local music picker. It stays 0 and is matched in onActivityResult.
     */
    private var SELECT_LOCAL_MUSIC: Int = 0
    //音乐列表
    private var adapter: V3MusicAdapter? = null
    /**
     * getChannels assigns a new list here and passes that same instance to the adapter
     * constructor. It then fills the list when the response arrives, so list positions are the
     * grid positions.
     */
    private var mChannels: MutableList<MusicChannel> = ArrayList()
    /**
     * True unless the stored play mode is ONLY_BACK; it decides whether the markers animate.
     */
    var animState = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflation, data setup and view setup only happen the first time; later calls reuse the
        // cached view.
        if (self == null) {
            self = LayoutInflater.from(activity).inflate(R.layout.fragment_music, container, false)
            //初始化数据
            initData()
            //初始化view
            initView(self!!)
        }
        // A cached view can still be attached to the previous container, and Android throws if a
        // view that already has a parent is added again, so it is detached first.
        if (self?.parent != null) {
            val parent = self?.parent as ViewGroup
            parent.removeView(self)
        }
        return self
    }

    private fun initData() {
        animState = (SettingManager.getInstance().getPlayMode() != PlayMode.ONLY_BACK.value)
    }

    private fun initView(view: View) {
        // The grid is built first, then the fixed entries, then the local file name label.
        initListView(self!!)
        initChannels(self!!)//添加二级菜单
        initLocalMusic()
    }

    /**
     * 添加二级菜单
     */
    private fun initChannels(view: View) {
        val channelId = SettingManager.getInstance().getChannelId()
        // Only the marker that matches the stored id is shown. A server channel id matches none of
        // these four and is marked in the list by getChannels instead.
        when (channelId) {
            -1 -> {
                self!!.findViewById<View>(R.id.music_smart_select).visibility = View.VISIBLE
            }
            -2 -> self!!.findViewById<View>(R.id.music_like_select).visibility = View.VISIBLE
            -3 -> self!!.findViewById<View>(R.id.music_download_select).visibility = View.VISIBLE
            -4 //本地音乐
            -> self!!.findViewById<View>(R.id.music_local_select).visibility = View.VISIBLE
        }
        // Smart, downloaded and liked go straight to onSelected; local first opens the dialog.
        val onListener = View.OnClickListener { v -> onSelected(v) }

        view.findViewById<View>(R.id.music_smart_layout).setOnClickListener(onListener)
        view.findViewById<View>(R.id.music_download_layout).setOnClickListener(onListener)
        view.findViewById<View>(R.id.music_like_layout).setOnClickListener(onListener)
        view.findViewById<View>(R.id.music_local_layout).setOnClickListener { v ->
            showDialogLocal(v)
        }

        view.findViewById<View>(R.id.music_seahorse).setOnClickListener {
            startActivity(Intent(activity, SeahorseActivity::class.java))
        }
    }


    /**
     * 初始化列表布局
     */
    private fun initListView(view: View) {
        val gridView = view.findViewById<View>(R.id.music_listview) as GridView
        gridView.numColumns = 1
        // getChannels returns at once, so the adapter starts with an empty list that is filled in
        // later.
        adapter = V3MusicAdapter(activity, getChannels())
        gridView.adapter = adapter
        //点击事件
        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            initSelectedChannel()
            // The click position indexes mChannels directly, which relies on the list matching the
            // adapter's order.
            val channel = mChannels[position]
            channel.isSelected = true
            SettingManager.getInstance().setChannel(channel.id, channel.name)
            //通知Activity切换频道
            (activity as SoundActivity).onChannelChange(channel.id)
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * 获取列表数据
     */
    private fun getChannels(): List<MusicChannel> {
        mChannels = ArrayList<MusicChannel>()
        // Read once when the request is sent; the response marks the channel whose id equals this
        // value.
        val channelId = SettingManager.getInstance().getChannelId()
        HttpUtils.getInstance().getChannels(object : BaseCallback(activity, false) {
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val listType = object : TypeToken<HttpList<MusicChannel>>() {

                    }.type
                    // The TypeToken keeps the generic element type so Gson builds MusicChannel
                    // objects, not maps.
                    val httpResult = Gson().fromJson<HttpList<MusicChannel>>(response.body().string(), listType)
                    // The callback does not run on the main thread, so the list the adapter reads
                    // is filled and refreshed on the UI thread; a detached fragment drops it.
                    activity?.runOnUiThread {
                        mChannels.addAll(httpResult.list)
                        for (channel in mChannels) {
                            if (channel.id == channelId) {
                                channel.isSelected = true
                            }
                        }
                        adapter?.notifyDataSetChanged()
                    }
                }
                // The base callback runs for failed responses as well as successful ones.
                super.onResponse(call, response)
            }
        })
        // Returned before the request finishes, so it is empty here.
        return mChannels
    }

    fun onSelected(view: View) {
        // An empty downloaded or liked store shows a toast and returns before anything is cleared
        // or stored, so the current selection stays as it was.
        when (view.id) {
            R.id.music_download_layout -> {
                val downLoadedDao = MusicDownloadedDao(activity)
                if (downLoadedDao.find().isEmpty()) {
                    Toast.makeText(activity, getString(R.string.songs_no_resource), Toast.LENGTH_SHORT).show()
                    return
                }
            }
            R.id.music_like_layout -> {
                val likeDao = MusicLikeDao(activity)
                if (likeDao.find().isEmpty()) {
                    Toast.makeText(activity, getString(R.string.songs_no_resource), Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }
        // The id from before the change decides whether to notify. For example, with id -1 stored,
        // choosing liked stores -2, so the activity is told. Choosing smart again keeps -1, so
        // nothing is sent. Local always notifies, because a newly picked file keeps the same id
        // -4.
        val before = SettingManager.getInstance().getChannelId()
        initSelectedChannel()
        var selectView: View? = null
        when (view.id) {
            R.id.music_like_layout -> {
                SettingManager.getInstance().setChannel(-2, getString(R.string.music_mylove))
                self!!.findViewById<View>(R.id.music_like_select).visibility = View.VISIBLE
                selectView = self!!.findViewById(R.id.music_like_select)
            }
            R.id.music_download_layout -> {
                SettingManager.getInstance().setChannel(-3, getString(R.string.music_offlinemusic))
                self!!.findViewById<View>(R.id.music_download_select).visibility = View.VISIBLE
                selectView = self!!.findViewById(R.id.music_download_select)
            }
            R.id.music_smart_layout -> {
                SettingManager.getInstance().setChannel(-1, getString(R.string.music_smartmusic))
                self!!.findViewById<View>(R.id.music_smart_select).visibility = View.VISIBLE
                selectView = self!!.findViewById(R.id.music_smart_select)
            }

            R.id.music_local_layout -> {
                SettingManager.getInstance().setChannel(-4, getString(R.string.music_local))
                self!!.findViewById<View>(R.id.music_local_select).visibility = View.VISIBLE
                selectView = self!!.findViewById(R.id.music_local_select)
            }

        }
        // selectView stays null only for an id that matches none of the four entries; then the
        // marks are cleared and nothing is marked.
        if (selectView != null) {
            setSelectView(selectView)
        }

        //通知activity切换频道
        if (before != SettingManager.getInstance().getChannelId() || view.id == R.id.music_local_layout) {
            (activity as SoundActivity).onChannelChange(SettingManager.getInstance().getChannelId())
        }
    }

    /**
     * Resets both the list flags and the four fixed markers, so at most one entry ends up marked
     * after a selection.
     */
    private fun initSelectedChannel() {
        for (channel in mChannels) {
            channel.isSelected = false
        }
        adapter?.notifyDataSetChanged()
        self!!.findViewById<View>(R.id.music_smart_select).visibility = View.GONE
        self!!.findViewById<View>(R.id.music_like_select).visibility = View.GONE
        self!!.findViewById<View>(R.id.music_download_select).visibility = View.GONE
        self!!.findViewById<View>(R.id.music_local_select).visibility = View.GONE
    }


    /**
     * 判断是否选中了本地音乐
     */
    private fun isLocalMusicSelected(): Boolean {
        // Reads the selection from marker visibility, not from the stored id.
        return self!!.findViewById<View>(R.id.music_local_select).visibility == View.VISIBLE
    }

    /**
     * 本地音乐
     */
    private fun showDialogLocal(view: View) {
        val alertDialog: AlertDialog
        // With no stored local name there is one item, at index 0, so any click opens the picker.
        // Otherwise index 0 reuses the current file through onSelected and index 1 opens the
        // picker.
        if (SettingManager.getInstance().getLocalMusicName() == "") {
            val items = arrayOf(getString(R.string.music_local_choose_other))
            alertDialog = AlertDialog.Builder(activity!!).setItems(items, { dialog, which -> startActivityForResult(Intent(activity, LocalMusicActivity::class.java), SELECT_LOCAL_MUSIC) }).create()
        } else {
            val items = arrayOf(getString(R.string.music_local_choose_this), getString(R.string.music_local_choose_other))
            alertDialog = AlertDialog.Builder(activity!!).setItems(items, { dialog, which ->
                if (1 == which) {
                    startActivityForResult(Intent(activity, LocalMusicActivity::class.java), SELECT_LOCAL_MUSIC)
                } else {
                    onSelected(view)
                }
            }).create()
        }
        alertDialog.show()
    }


    /**
     * 初始化本地音乐信息
     */
    private fun initLocalMusic() {
        val settingManager = SettingManager.getInstance()
        // Shows the stored local file name. It is also called after the picker returns, to refresh
        // the label.
        val nameView = self!!.findViewById<View>(R.id.music_local_name) as TextView
        nameView.text = settingManager.getLocalMusicName()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The label is refreshed whatever the resultCode. If a name is now stored, the local entry
        // is selected, which always notifies the activity.
        if (SELECT_LOCAL_MUSIC == requestCode) {
            initLocalMusic()
            if (SettingManager.getInstance().getLocalMusicName()!="") {
                val view = self!!.findViewById<View>(R.id.music_local_layout)
                onSelected(view)
            }
        }
    }

    private fun setSelectView(view: View?) {
        // The cast requires every marker view to be a LottieAnimationView.
        if (animState) {
            (view as LottieAnimationView).playAnimation()
        } else {
            (view as LottieAnimationView).pauseAnimation()
        }
    }

    /**
     * Can be called before the view exists: the adapter update is null-safe and the markers are
     * only touched once self is set. All four markers are played or paused, hidden ones included.
     */
    fun setState(isAnim: Boolean) {
        animState = isAnim
        adapter?.animState = isAnim
        adapter?.notifyDataSetChanged()

        var selectView: View? = null
        if (self != null) {
            selectView = self!!.findViewById(R.id.music_smart_select)
            setSelectView(selectView)
            selectView = self!!.findViewById(R.id.music_like_select)
            setSelectView(selectView)
            selectView = self!!.findViewById(R.id.music_download_select)
            setSelectView(selectView)
            selectView = self!!.findViewById(R.id.music_local_select)
            setSelectView(selectView)
        }
    }

}
