// The device's text toast, which Robolectric's own toast lacks: like Android for apps that target
// API 29 or lower, a text toast has the standard view with its message TextView.
package standin;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class DeviceToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        // The view is set whatever the target API, unlike Android 11 and later, which gives text
        // toasts no view for apps targeting API 30 or higher.
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }
}
