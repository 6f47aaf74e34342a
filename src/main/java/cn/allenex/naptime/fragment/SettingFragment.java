/*
 * Builds the "me" tab. It shows the user's name, the unread-message dot, download and like counts,
 * an account-verification prompt, the Bluetooth device status and a USB firmware-update entry, and
 * opens other activities on taps. onCreateView inflates the view once and registers a USB
 * attach/detach receiver each time the view is created; onDestroyView unregisters it, so the two
 * calls stay paired. onResume rebuilds every view through initViews, then fills in the battery
 * text and the counts and asks SyncManager to update the user. The update entry is set by three
 * paths: reloadFirmware from the connection state, the detach event through reloadFirmware, and
 * the device-info callback after an attach.
 */
package cn.allenex.naptime.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.allenex.bluetooth.RxBleManager;
import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.AboutActivity;
import cn.allenex.naptime.activity.AccountActivity;
import cn.allenex.naptime.activity.DevicePermissionActivity;
import cn.allenex.naptime.activity.HardwareActivity;
import cn.allenex.naptime.activity.LikeActivity;
import cn.allenex.naptime.activity.MessageActivity;
import cn.allenex.naptime.activity.SettingActivity;
import cn.allenex.naptime.activity.SongsActivity;
import cn.allenex.naptime.activity.UserInfoActivity;
import cn.allenex.naptime.activity.WebActivity;
import cn.allenex.naptime.broadcast.UsbConnectionReceiver;
import cn.allenex.naptime.hardware.MyUsbMsgListener;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.MusicDownloadedDao;
import cn.allenex.naptime.persistence.MusicLikeDao;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.SyncManager;

import com.allenex.hardware.hardware.UsbConnManager;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationMode;

import java.util.List;

@Instrumented
public class SettingFragment extends Fragment {
    /**
     * Root view kept across onCreateView calls for as long as the fragment instance lives. Every
     * method here finds its views through it, so it must be set before onResume or the receiver
     * callbacks use it.
     */
    private View self;
    /**
     * Replaced by a new receiver on each onCreateView and unregistered in onDestroyView.
     * Registering twice without an unregister in between would leave the older receiver registered
     * with no reference left to remove it.
     */
    private BroadcastReceiver mReceiver;
    private static SettingFragment mInstance;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate only on the first call. Later calls reuse the same tree, so the toolbar title is
        // set only once.
        if (self == null) {
            self = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_me, container, false);
            initToolBar(self);
        }
        // A reused view can still be attached to the container from the previous view lifecycle.
        // Adding a view that already has a parent throws IllegalStateException, so it is detached
        // first.
        if (self.getParent() != null) {
            ViewGroup parent = (ViewGroup) self.getParent();
            parent.removeView(self);
        }
        // Registered on every view creation to match the unregister in onDestroyView.
        initReceiver();
        return self;
    }
    

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the receiver made by the latest initReceiver. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so this relies on
        // onCreateView having run first.
        getActivity().unregisterReceiver(mReceiver);
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        // Fetched once and captured by the anonymous receiver, so later attach events enumerate
        // and listen on this same manager.
        UsbConnManager usbConnManager = UsbConnManager.getInstance(getActivity());
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mReceiver = new UsbConnectionReceiver() {
            //new 一个广播
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // A detach, which the superclass call has closed, hides the update entry again.
                if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    reloadFirmware();
                } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    // An attach does not show the update entry by itself. The device list is
                    // enumerated and a listener installed, and the entry appears only when the
                    // device reports its info.
                    usbConnManager.enumDevice();
                    usbConnManager.setIOListener(new MyUsbMsgListener() {
                        @Override
                        protected void onDeviceInfo(String msg) {
                            super.onDeviceInfo(msg);
                            // The device-info callback is not guaranteed to be on the main thread,
                            // and views may only be changed there. It is dropped once the fragment
                            // has left its activity.
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    self.findViewById(R.id.me_update).setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }

            }
        };
        getActivity().registerReceiver(mReceiver, filter);
    }
    private void initToolBar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.set_me));
    }
    /**
     * Makes the update entry visible only when the state is CONN_SUCC and gone for any other
     * state. The null checks make it do nothing before the view is inflated or when the layout has
     * no such entry, which lets the detach receiver call it at any time.
     */
    private void reloadFirmware(){
        if(self!=null){
            View firmwareView = self.findViewById(R.id.me_update);
            if(firmwareView!=null){
                UsbConnManager usbConnManager = UsbConnManager.getInstance(getActivity());
                if(usbConnManager.getConnectedState()== UsbConnManager.CONN_SUCC){
                    firmwareView.setVisibility(View.VISIBLE);
                }else{
                    firmwareView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void reloadMessage() {
        // Unlike reloadFirmware there is no null check, so self must be inflated and must contain
        // me_msg_point. INVISIBLE keeps the dot's space in the row, where GONE would remove it.
        View msg = self.findViewById(R.id.me_msg_point);
        msg.setVisibility(SettingManager.getInstance().isMessageUnread() ? View.VISIBLE : View.INVISIBLE);
    }

    private void initLab(View view) {

    }

    private void initBleDevice() {
    }

    /**
     * Runs on every onResume. Each setOnClickListener replaces the previous listener on the same
     * view, and each visibility is recomputed from the current region and account state.
     */
    private void initViews(View view) {
        reloadMessage();
        reloadFirmware();
        // The download row and its divider are shown only in the mainland region. Elsewhere both
        // are gone and no listener is set.
        if (SettingManager.getInstance().isChinaMainland()) {
            view.findViewById(R.id.me_download).setVisibility(View.VISIBLE);
            view.findViewById(R.id.me_download_line).setVisibility(View.VISIBLE);
            view.findViewById(R.id.me_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), SongsActivity.class));
                }
            });
        } else {
            view.findViewById(R.id.me_download).setVisibility(View.GONE);
            view.findViewById(R.id.me_download_line).setVisibility(View.GONE);
        }
        view.findViewById(R.id.me_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingManager.getInstance().setMessageCheckTime();
                startActivity(new Intent(getActivity(), MessageActivity.class));
            }
        });
        view.findViewById(R.id.me_userinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UserInfoActivity.class));
            }
        });
        view.findViewById(R.id.me_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });

        view.findViewById(R.id.me_like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LikeActivity.class));
            }
        });

        view.findViewById(R.id.me_market).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The page address depends on the server name: exactly "cn" selects the first
                // address, and any other value selects the second. equals is called on the
                // returned name, so it must not be null.
                Intent intent = new Intent(getActivity(), WebActivity.class).putExtra("webTitle", getString(R.string.set_shop));
                if (SettingManager.getInstance().getServerName().equals("cn")) {
                    intent.putExtra("url", "https://shop.example/");
                } else {
                    intent.putExtra("url", "https://campaign.example/");
                }
                startActivity(intent);
            }
        });
        view.findViewById(R.id.me_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebActivity.class).putExtra("webTitle", getString(R.string.set_help));
                // Same server-name choice as the shop entry, applied to the help page.
                if (SettingManager.getInstance().getServerName().equals("cn")) {
                    intent.putExtra("url", "https://help-cn.example/");
                } else {
                    intent.putExtra("url", "https://help.example");
                }
                startActivity(intent);
            }
        });
        view.findViewById(R.id.me_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
        view.findViewById(R.id.me_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsbConnManager usbConnManager = UsbConnManager.getInstance(getActivity());
                // Any state other than CONN_IDLE opens the hardware screen. reloadFirmware instead
                // shows the entry only on CONN_SUCC.
                if(usbConnManager.getConnectedState()!=UsbConnManager.CONN_IDLE){
                    startActivity(new Intent(getActivity(), HardwareActivity.class));
                }else{
                    Toast.makeText(getActivity(),getString(R.string.nap_conn_not_find),Toast.LENGTH_SHORT).show();
                    return;
                }

            }
        });
        view.findViewById(R.id.me_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All five attachment types are turned off just before invoke and turned on again
                // right after it, so the flags are back to enabled once this handler returns.
                Instabug.setAttachmentTypesEnabled(false, false, false, false, false);
                Instabug.setEmailFieldVisibility(false);
                Instabug.setShouldPlayConversationSounds(true);
                Instabug.setShakingThreshold(800);
                UserDao userDao = new UserDao(getActivity());
                // The stored user labels the feedback with its name and account. getUser must
                // return a user here, since its getters are called without a check.
                User user = userDao.getUser();
                Instabug.identifyUser(user.getName(), user.getAccount());
                Instabug.invoke(InstabugInvocationMode.NEW_FEEDBACK);
                Instabug.setAttachmentTypesEnabled(true, true, true, true, true);
            }
        });
        // The device row is always made visible and always opens the permission screen. Its detail
        // text is set separately in loadBleDeviceData on each resume.
        View deviceContainer = self.findViewById(R.id.me_device);
        deviceContainer.setVisibility(View.VISIBLE);

        deviceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), DevicePermissionActivity.class));
            }
        });

        TextView username = (TextView) view.findViewById(R.id.me_username);
        UserDao userDao = new UserDao(getActivity());
        username.setText(userDao.getUser().getName());
        initBindView(view);
        initLab(view);

    }

    /**
     * Chooses the prompt by region. In the mainland the phone is checked, elsewhere the email. A
     * verified contact hides the prompt; an unverified one shows it and points a tap at the
     * account screen.
     */
    private void initBindView(View view) {
        UserDao userDao = new UserDao(getActivity());
        User user = userDao.getUser();
        String phone = user.getPhone();
        /**是否完成绑定和验证*/
        View bind = view.findViewById(R.id.me_bind);
        if (SettingManager.getInstance().isChinaMainland()) {

            if (user.isPhoneVerified()) {
                bind.setVisibility(View.GONE);
            } else {
                bind.setVisibility(View.VISIBLE);
                TextView title = (TextView) view.findViewById(R.id.me_bind_name);
                TextView tip = (TextView) view.findViewById(R.id.me_bind_description);
                TextView button = (TextView) view.findViewById(R.id.me_bind_button);
                bind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), AccountActivity.class));
                    }
                });
                // A null or empty phone selects the not-bound texts. A present but unverified
                // phone selects the not-verified texts. For example, phone "" leads to the
                // set_tip_not_binded strings.
                if (phone == null || phone.equals("")) {
                    title.setText(R.string.set_tip_not_binded);
                    tip.setText(R.string.set_tip_not_binded_description);
                    button.setText(R.string.set_tip_not_binded_button);
                } else {
                    title.setText(R.string.set_tip_not_verified);
                    tip.setText(R.string.set_tip_not_verified_description);
                    button.setText(R.string.set_tip_not_verified_button);
                }
            }
        } else {
            String email = user.getEmail();
            if (user.isEmailVerified()) {
                bind.setVisibility(View.GONE);
            } else {
                bind.setVisibility(View.VISIBLE);
                TextView title = (TextView) view.findViewById(R.id.me_bind_name);
                TextView tip = (TextView) view.findViewById(R.id.me_bind_description);
                TextView button = (TextView) view.findViewById(R.id.me_bind_button);
                bind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), AccountActivity.class));
                    }
                });
                // Only a non-empty email sets texts here. With no email the prompt is shown but
                // keeps whatever texts the layout or an earlier call left in it.
                if (email != null && !email.equals("")) {
                    title.setText(R.string.set_tip_not_verified_us);
                    tip.setText(R.string.set_tip_not_verified_description_us);
                    button.setText(R.string.set_tip_not_verified_button);
                }
            }
        }

    }

    /**
     * Fills the device detail line from three cases, checked in order: connected shows the battery
     * read asynchronously, bound but not connected shows a not-connected text, and otherwise an
     * add-device prompt.
     */
    private void loadBleDeviceData() {
        RxBleManager rxBleManager = RxBleManager.Companion.getInstance(getActivity());
        TextView detail = (TextView) self.findViewById(R.id.me_device_detail);
        if (rxBleManager.isConnected()) {
            // The battery callback must return a value and returns null on both of its paths. The
            // second argument to readBattery is null.
            rxBleManager.readBattery(battery -> {
                // A read that ends after the fragment has left its activity is dropped.
                Activity activity = getActivity();
                if (activity == null) {
                    return null;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The label is followed by the percent and a percent sign; a percent of 80
                        // shows the label then "80%".
                        detail.setText(getString(R.string.me_device_battery) + battery.getPercent() + "%");
                    }
                });
                return null;
            },null);
        } else if (SettingManager.getInstance().isHasBind()) {
            detail.setText(getString(R.string.me_device_not_connected));
        } else {
            detail.setText(getString(R.string.me_device_add));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // initViews needs self, which onCreateView has set before onResume runs.
        initViews(self);
        loadBleDeviceData();
        TextView download = (TextView) self.findViewById(R.id.me_download_num);
        // Counts come from the local download and like stores. A null list leaves the previous
        // text in place rather than showing zero; an empty list shows "0".
        List<Music> downloaded = new MusicDownloadedDao(getActivity()).find();
        if (downloaded != null) {
            download.setText(downloaded.size() + "");
        }
        TextView like = (TextView) self.findViewById(R.id.me_like_num);
        List<Music> likes = new MusicLikeDao(getActivity()).find();
        if (likes != null) {
            like.setText(likes.size() + "");
        }
        // Called last, after every view has been filled from the locally stored user data.
        SyncManager.getInstance().updateUserInfo();
    }



}
