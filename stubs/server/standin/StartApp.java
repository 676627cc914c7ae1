// The README's start command: the server stand-in plus MainActivity under Robolectric, which stands
// in for the device. Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// It writes target/start.png (and target/start-dialog.png when a dialog shows) and prints the texts on
// the screen. -Dstart.server=false starts the app with no server.
package standin;

import android.app.Dialog;
import android.view.View;

import com.galronor.radioonlineworld.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        if (!"false".equals(System.getProperty("start.server"))) Host.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pumpUntil(() -> false, Long.getLong("start.millis", 5000));
        report("Screen", activity.getWindow().getDecorView(), "target/start.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            report("Dialog", dialog.getWindow().getDecorView(), "target/start-dialog.png");
        }
        RadioServer.stop();
    }

    private static void report(String what, View root, String path) throws Exception {
        Host.screenshot(root, path);
        List<String> texts = new ArrayList<>();
        Host.texts(root, texts);
        System.out.println(what + " texts: " + texts);
        System.out.println("Screenshot: " + path);
    }
}
