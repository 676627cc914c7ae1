// The device's part, which Robolectric stands in for: it pumps the main looper while the app's
// background threads run, and creates the services that the app asks to start.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galronor.radioonlineworld.Common;
import com.galronor.radioonlineworld.service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Host {
    /** Starts the server stand-in. */
    public static void start() throws Exception {
        RadioServer.start();
    }

    /** Runs the main looper until the condition holds or the time is up; says which. */
    public static boolean pumpUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            startRequestedServices();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private static ServiceController<MusicService> service;
    private static int startId;

    /**
     * Starts each MusicService that the app asked for, as the system would: the running one gets the
     * command, else a new one is created; one that stopped itself is destroyed.
     */
    public static void startRequestedServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (service != null && ((Common) app).getMusicService() != service.get()) {
            service = null;
        }
        Intent intent;
        // Every queued start is taken; one not for MusicService is dropped, whereas the system
        // would start that service too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MusicService.class.getName())) {
                if (service == null) {
                    service = Robolectric.buildService(MusicService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    public static void screenshot(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the shown TextViews, in layout order. */
    public static void texts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
