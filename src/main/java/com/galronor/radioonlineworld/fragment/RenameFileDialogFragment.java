/*
 * Asks for a new name for one recorded file and renames it inside the same folder, then reports
 * the result to the target fragment through onActivityResult with its request code. newInstance
 * packs the path, title and id into the arguments, and onCreateDialog reads them back. The rename
 * runs in the listener of the button labelled OK. A successful rename sends RESULT_OK. A missing
 * source file or a failed rename sends RESULT_CANCELED with a red toast. An empty name or a taken
 * name only shows a toast and sends no result.
 */
package com.galronor.radioonlineworld.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.galronor.radioonlineworld.R;
import com.galronor.radioonlineworld.util.ToastUtil;

import java.io.File;

public class RenameFileDialogFragment extends DialogFragment {

    public RenameFileDialogFragment() {}

    /**
     * The path is stored under "songPath" and the shown name under "songNm"; the third argument is
     * the name placed in the text field.
     */
    public static RenameFileDialogFragment newInstance(
            String stationId, String stationStreamUrl, String file) {
        RenameFileDialogFragment fragment = new RenameFileDialogFragment();
        Bundle args = new Bundle();
        args.putString("songPath", stationStreamUrl);
        args.putString("songNm", file);
        args.putString("songId", stationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String songPath = getArguments().getString("songPath");
        String songName = getArguments().getString("songNm");
        String songId = getArguments().getString("songId");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout layout =
                (LinearLayout) inflater.inflate(R.layout.rename_fragment, null, false);
        final EditText input = layout.findViewById(R.id.txtRename);
        input.setText(songName);
        // Puts the cursor after the prefilled name so the user can edit from its end.
        input.setSelection(input.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.rename_title));
        // The negative button carries the OK label and performs the rename; the positive button
        // further down carries the Cancel label and only closes the dialog.
        builder.setNegativeButton(
                getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The existence check comes first, so a file removed since the list was
                        // loaded ends in the not-found branch.
                        File from = new File(songPath);
                        if (from.exists()) {
                            // The new file goes in the old file's folder. Characters in the set \
                            // / : * ? " < > | # @ % ! become underscores and .mp3 is appended
                            // whatever the old extension was; for example "My:Song?" becomes
                            // "My_Song_.mp3".
                            File to =
                                    new File(
                                            from.getParent()
                                                    + "/"
                                                    + input.getText()
                                                    .toString()
                                                    .replaceAll("[\\\\/:*?\"<>|#@%!]", "_")
                                                    + ".mp3");

                            // Checks the raw field text, so an empty field is refused here even
                            // though the target path was already built.
                            if (input.getText().toString().isEmpty()) {
                                ToastUtil.makeColoredToast(
                                                getActivity(),
                                                getString(R.string.file_name_empty),
                                                getResources().getColor(R.color.message_red),
                                                getResources().getColor(R.color.text_color_white),
                                                Toast.LENGTH_SHORT)
                                        .show();

                            } else if (to.exists()) {
                                ToastUtil.makeColoredToast(
                                                getActivity(),
                                                getString(R.string.file_exits),
                                                getResources().getColor(R.color.message_red),
                                                getResources().getColor(R.color.text_color_white),
                                                Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                // renameTo reports failure by returning false rather than
                                // throwing, which selects the cancel branch below.
                                if (from.renameTo(to)) {
                                    if (from.exists()) {
                                        from.delete();
                                    }

                                    // RESULT_OK makes the target reload its list; the activity's
                                    // own intent is passed as the result data.
                                    getTargetFragment()
                                            .onActivityResult(
                                                    getTargetRequestCode(),
                                                    Activity.RESULT_OK,
                                                    getActivity().getIntent());
                                } else {
                                    getTargetFragment()
                                            .onActivityResult(
                                                    getTargetRequestCode(),
                                                    Activity.RESULT_CANCELED,
                                                    getActivity().getIntent());
                                    ToastUtil.makeColoredToast(
                                                    getActivity(),
                                                    getString(R.string.rename_file_fail),
                                                    getResources().getColor(R.color.message_red),
                                                    getResources().getColor(R.color.text_color_white),
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        } else {
                            getTargetFragment()
                                    .onActivityResult(
                                            getTargetRequestCode(),
                                            Activity.RESULT_CANCELED,
                                            getActivity().getIntent());
                            ToastUtil.makeColoredToast(
                                            getActivity(),
                                            getString(R.string.file_not_exits),
                                            getResources().getColor(R.color.message_red),
                                            getResources().getColor(R.color.text_color_white),
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
        builder.setPositiveButton(
                getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // The title feature is dropped on the window before show, since window features cannot be
        // requested once content is added.
        AlertDialog dialog = builder.setView(layout).create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        return dialog;
    }
}
