/* Stand-in for the phone's launcher, the start (not part of the test run): Robolectric plays the
 * host. It starts the server stand-in on 127.0.0.1, signs a user in, lets the Bluetooth headband
 * stand-in advertise, launches the manifest's launcher activity, prints the texts the screen shows
 * and saves a screenshot as target/start.png. */
package stubs.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cn.allenex.naptime.view.ConnectView;
import stubs.device.BleHeadband;
import stubs.server.NapServer;
import stubs.server.SignIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Order matters here: the user is signed in and the headband set up before the launcher activity
 * is built. The main looper is then idled so posted work runs before the view tree is printed and
 * drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        NapServer server = NapServer.start(0);
        SignIn.signIn(RuntimeEnvironment.getApplication(), server, System.getProperty("user.name", "Napper"));
        BleHeadband.Companion.install(RuntimeEnvironment.getApplication(), "C8:FD:19:40:0A:01");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = home.getWindow().getDecorView();
        System.out.println("== " + home.getClass().getSimpleName() + " shows:");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("basedir", "."), "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ConnectView) {
            System.out.println("[device: " + ((ConnectView) view).getState() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
