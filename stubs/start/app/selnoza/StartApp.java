/*
 * The app's start here, where Robolectric stands in for the device: starts the server replacement,
 * launches MainActivity as the launcher does, follows every screen it opens and saves a PNG of each
 * under target/screens. With -Dselnoza.user and -Dselnoza.password the account is signed in and
 * synced first. Run by the "start" profile: mvn -Pstart test
 */
package app.selnoza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.selnoza.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ServerReplacement;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServerReplacement server = TestSupport.startServer();
        TestSupport.freshDb();
        String user = System.getProperty("selnoza.user");
        if (user != null) {
            TestSupport.login(user, System.getProperty("selnoza.password", ""));
            TestSupport.sync();
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int screen = 1; activity != null && screen <= 10; screen++) {
            TestSupport.idleUntil(() -> true);
            save(activity, screen);
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        server.stop();
    }

    private static void save(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + ": " + file.getAbsolutePath());
    }
}
