/* Stand-in for the app's sign-in (not in this app's source): creates the user on NapServer, points
 * the app's host at it, stores user id and token as a sign-in would, then fetches the user into
 * the local store through SyncManager and waits (up to 10 s) until it is there. */
package stubs.server;

import android.content.Context;

import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.SyncManager;

public final class SignIn {
    private SignIn() {
    }

    public static NapServer.Account signIn(Context ctx, NapServer server, String name) {
        NapServer.Account account = server.addUser(name);
        SettingManager settings = SettingManager.getInstance();
        settings.setHost("127.0.0.1:" + server.port(), "cn");
        settings.setUser(account.id);
        settings.setClientToken(account.token);
        SyncManager.getInstance().updateUserInfo();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            User user = new UserDao(ctx).getUser();
            if (user != null && user.getUserID() == account.id) {
                return account;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new IllegalStateException("user " + name + " was not fetched from " + server.port());
    }
}
