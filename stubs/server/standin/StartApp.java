// The README's start command: the server stand-in plus MainActivity under Robolectric, which stands
// in for the device. Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// It writes target/start.png and prints the texts on the screen.
package standin;

import com.galronor.radioonlineworld.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pumpUntil(() -> false, Long.getLong("start.millis", 5000));
        Host.screenshot(activity, "target/start.png");
        List<String> texts = new ArrayList<>();
        Host.texts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen texts: " + texts);
        System.out.println("Screenshot: target/start.png");
        RadioServer.stop();
    }
}
