/*
 * Builds the toolbar-only screens. Each subclass passes a string resource, and onCreate shows the
 * shared toolbar layout with that title and an up arrow that closes the screen.
 */
package cn.allenex.naptime.activity

import android.os.Bundle
import android.support.v7.widget.Toolbar

import cn.allenex.naptime.R

/**
 * A screen that is only a toolbar with its title; the screens below are opened by their callers
 * and show nothing else.
 */
abstract class TitleActivity(private val titleId: Int) : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(titleId)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }
}

/**
 * Each line below is a whole screen; adding another takes only a subclass with its title resource.
 */
class AboutActivity : TitleActivity(R.string.about_title)

class LikeActivity : TitleActivity(R.string.like_title)

class AccountActivity : TitleActivity(R.string.account_title)

class UserInfoActivity : TitleActivity(R.string.userinfo_title)

class SeahorseActivity : TitleActivity(R.string.music_channel_seahorse)

class HardwareActivity : TitleActivity(R.string.hardware_title)

class IntelligentDescriptionActivity : TitleActivity(R.string.intelligent_description_title)

class DeviceCanNotConnectActivity : TitleActivity(R.string.device_can_not_connect_title)
