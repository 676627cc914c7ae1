/*
 * Builds a toast but does not show it. Its default view gets the text, the text colour and a
 * background tinted with SRC_IN, which keeps the background's shape but replaces its colour.
 */
package com.galronor.radioonlineworld.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil {
    @SuppressWarnings("deprecation")
    public static Toast makeColoredToast(Context context, CharSequence text,
            int backgroundColor, int textColor, int duration) {
        Toast toast = Toast.makeText(context, "", duration);

        View view = toast.getView();
        view.setAlpha(1.0f);
        if (view.getBackground() != null) {
            view.getBackground().setColorFilter(backgroundColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView tv = view.findViewById(android.R.id.message);
        tv.setText(text);
        tv.setTextColor(textColor);

        return toast;
    }
}
