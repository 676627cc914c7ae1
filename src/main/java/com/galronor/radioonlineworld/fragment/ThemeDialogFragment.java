/*
 * Lets the user choose the light or dark theme in a dialog with two options, each with a check
 * mark. The check matches the theme passed to newInstance. Tapping an option closes the dialog,
 * moves the check, saves the choice under the "themePref" preference and applies it through
 * ThemeHelper.
 */
package com.galronor.radioonlineworld.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;

import com.galronor.radioonlineworld.R;
import com.galronor.radioonlineworld.util.AppUtils;
import com.galronor.radioonlineworld.util.ThemeHelper;

public class ThemeDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Option rows and their check images are bound in onCreateDialog; onClick compares the tapped
     * view to the rows to decide the theme.
     */
    LinearLayout lightThemeOption;
    LinearLayout darkThemeOption;
    Dialog dialog;
    AppCompatImageView lightCheck;
    AppCompatImageView darkCheck;

    public ThemeDialogFragment() {
    }

    public static ThemeDialogFragment newInstance(String theme) {
        ThemeDialogFragment fragment = new ThemeDialogFragment();
        Bundle args = new Bundle();
        args.putString("loadTheme", theme);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only "light" or "dark" change the checks; any other value, null included, leaves both as the
     * layout inflated them.
     */
    public void showCheck(String theme) {
        if ("light".equals(theme)) {
            lightCheck.setVisibility(View.VISIBLE);
            darkCheck.setVisibility(View.INVISIBLE);
        } else if ("dark".equals(theme)) {
            lightCheck.setVisibility(View.INVISIBLE);
            darkCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String loadTheme = getArguments().getString("loadTheme");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.theme_fragment, null, false);

        lightThemeOption = layout.findViewById(R.id.ll_action_theme1);
        darkThemeOption = layout.findViewById(R.id.ll_action_theme2);

        lightCheck = layout.findViewById(R.id.imgCheck1);
        darkCheck = layout.findViewById(R.id.imgCheck2);
        // Marks the theme passed in through newInstance as the current one.
        showCheck(loadTheme);
        lightThemeOption.setOnClickListener(this);
        darkThemeOption.setOnClickListener(this);

        dialog =
                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle))
                        .setView(layout)
                        .create();

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        return dialog;
    }

    /**
     * Dismisses first, then maps the tapped row to its theme name.
     */
    @Override
    public void onClick(View v) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        String theme;
        if (v == lightThemeOption) {
            theme = "light";
        } else if (v == darkThemeOption) {
            theme = "dark";
        } else {
            // A view that is neither row saves and applies nothing.
            return;
        }
        showCheck(theme);
        // Saved before applying so the stored preference already holds the new theme when
        // ThemeHelper switches it.
        AppUtils.putPreference(getActivity(), "themePref", theme);
        ThemeHelper.applyTheme(theme);
    }
}
