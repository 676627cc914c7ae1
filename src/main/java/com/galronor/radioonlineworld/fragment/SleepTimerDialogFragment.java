/*
 * Shows a seek bar for choosing the sleep-timer length in minutes, with a label that follows the
 * bar. When the dialog closes, it broadcasts ACTION_SLEEP_TIMER carrying the bar's value, but only
 * if the user released a drag on the bar. newInstance stores the starting minutes in the
 * arguments, and onCreateDialog puts them on the bar.
 */
package com.galronor.radioonlineworld.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.galronor.radioonlineworld.R;

public class SleepTimerDialogFragment extends DialogFragment implements View.OnClickListener {
    private SeekBar timerSeekBar;
    private TextView timerMessage;
    private Dialog dialog;

    /**
     * Set only when a touch on the bar is released, so setting the starting value in code never
     * counts as a change.
     */
    private boolean timerChanged = false;
    private Context context;

    public SleepTimerDialogFragment() {}

    public static SleepTimerDialogFragment newInstance(Context context, int time) {
        SleepTimerDialogFragment fragment = new SleepTimerDialogFragment();
        // The context is held only in a field, so it is null after the fragment is recreated by
        // the system; onDismiss sends through the context that the fragment is attached to.
        fragment.context = context;
        Bundle args = new Bundle();
        args.putInt("timeMinutes", time);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int timeMinutes = getArguments().getInt("timeMinutes", 0);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_timer, null, false);
        timerMessage = layout.findViewById(R.id.message_timer);
        timerSeekBar = layout.findViewById(R.id.seekbar_timer);

        timerSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Shows the value with the minutes label; e.g. progress 30 reads "30 "
                        // followed by that string.
                        timerMessage.setText(progress + " " + getString(R.string.set_minutes));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        timerChanged = true;
                    }
                });

        // Set after the listener is attached, so the label follows the starting minutes whenever
        // this changes the bar's value.
        timerSeekBar.setProgress(timeMinutes);

        dialog =
                new AlertDialog.Builder(
                        new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle))
                        .setView(layout)
                        .create();

        // A transparent window background lets the layout's own background show as the dialog's
        // shape.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        return dialog;
    }

    /**
     * Closes the dialog if it is showing; the fragment's onDismiss then sends any change.
     */
    @Override
    public void onClick(View v) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

        if (timerChanged) {
            Intent intent = new Intent("ACTION_SLEEP_TIMER");
            // Sends the bar's value at close time; e.g. a drag ending at 45 sends 45.
            intent.putExtra("ACTION_SLEEP_TIMER", timerSeekBar.getProgress());
            requireContext().sendBroadcast(intent);
        }
        super.onDismiss(dialogInterface);
    }
}
