// Stand-in for the StorageChooser library (not served here): a small working folder chooser with the
// members the app calls. It lists the folders from external storage down, opens one, creates one and
// hands the path of the selected one to the OnSelectListener.
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageChooser {
    public static final String DIRECTORY_CHOOSER = "dir";
    private final Builder config;
    private OnSelectListener listener;

    public interface OnSelectListener {
        void onSelect(String path);
    }

    /** scheme[0] is the heading's background colour, scheme[1] its text colour. */
    public static class Theme {
        int[] scheme;

        public Theme(Context context) {
        }

        public void setScheme(int[] scheme) {
            this.scheme = scheme;
        }
    }

    public static class Builder {
        Activity activity;
        Content content = new Content();
        Theme theme;
        boolean memoryBar, addFolder;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /**
         * The fragment manager is ignored here: this stub shows plain AlertDialogs on the
         * activity, while the library shows its chooser as a dialog fragment through this manager.
         */
        public Builder withFragmentManager(android.app.FragmentManager fragmentManager) {
            return this;
        }

        public Builder withMemoryBar(boolean memoryBar) {
            this.memoryBar = memoryBar;
            return this;
        }

        public Builder withContent(Content content) {
            this.content = content;
            return this;
        }

        public Builder allowCustomPath(boolean allow) {
            return this;
        }

        /** Only DIRECTORY_CHOOSER is served. */
        public Builder setType(String type) {
            return this;
        }

        public Builder allowAddFolder(boolean addFolder) {
            this.addFolder = addFolder;
            return this;
        }

        public Builder setTheme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser(this);
        }
    }

    private StorageChooser(Builder config) {
        this.config = config;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        open(Environment.getExternalStorageDirectory());
    }

    private void open(final File dir) {
        final Content content = config.content;
        final File root = Environment.getExternalStorageDirectory();
        final List<File> targets = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (!dir.equals(root)) {
            targets.add(dir.getParentFile());
            names.add("..");
        }
        File[] children = dir.listFiles();
        List<File> folders = new ArrayList<>();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) folders.add(child);
            }
        }
        Collections.sort(folders);
        for (File folder : folders) {
            targets.add(folder);
            names.add(folder.getName() + "/");
        }
        TextView heading = new TextView(config.activity);
        String title = content.overviewHeading + "\n" + dir.getAbsolutePath();
        if (config.memoryBar) {
            // In place of the library's drawn memory bar, this stub adds a line with the folder's
            // usable space in whole MB. Integer division means less than 1 MB shows as 0 MB.
            title += "\n" + (dir.getUsableSpace() / (1024 * 1024)) + " MB";
        }
        heading.setText(title);
        heading.setPadding(32, 32, 32, 32);
        if (config.theme != null && config.theme.scheme != null && config.theme.scheme.length > 1) {
            heading.setBackgroundColor(config.theme.scheme[0]);
            heading.setTextColor(config.theme.scheme[1]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(config.activity)
                .setCustomTitle(heading)
                .setItems(names.toArray(new String[0]), (dialog, which) -> open(targets.get(which)))
                .setPositiveButton(content.selectLabel, (dialog, which) -> {
                    if (listener != null) listener.onSelect(dir.getAbsolutePath());
                })
                .setNegativeButton(content.cancelLabel, null);
        if (config.addFolder) {
            builder.setNeutralButton(content.newFolderLabel, (dialog, which) -> askFolderName(dir));
        }
        builder.show();
    }

    private void askFolderName(final File dir) {
        final Content content = config.content;
        final EditText nameField = new EditText(config.activity);
        nameField.setHint(content.textfieldHintText);
        new AlertDialog.Builder(config.activity)
                .setTitle(content.newFolderLabel)
                .setView(nameField)
                .setPositiveButton(content.createLabel, (dialog, which) -> {
                    String name = nameField.getText().toString().trim();
                    String message;
                    if (name.isEmpty()) {
                        message = content.textfieldErrorText;
                    } else if (new File(dir, name).mkdirs()) {
                        message = content.folderCreatedToastText;
                    } else {
                        message = content.folderErrorToastText;
                    }
                    Toast.makeText(config.activity, message, Toast.LENGTH_SHORT).show();
                    open(dir);
                })
                .setNegativeButton(content.cancelLabel, (dialog, which) -> open(dir))
                .show();
    }
}
