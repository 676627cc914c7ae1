// Stand-in for the StorageChooser library (not served here): the texts of the folder chooser.
package com.codekidlabs.storagechooser;

public class Content {
    String selectLabel = "Select", createLabel = "Create", newFolderLabel = "New folder", cancelLabel = "Cancel";
    String overviewHeading = "Choose a folder", folderCreatedToastText = "Folder created";
    String folderErrorToastText = "Folder not created", textfieldHintText = "Folder name";
    String textfieldErrorText = "Empty folder name";

    public void setSelectLabel(String text) {
        selectLabel = text;
    }

    public void setCreateLabel(String text) {
        createLabel = text;
    }

    public void setNewFolderLabel(String text) {
        newFolderLabel = text;
    }

    public void setCancelLabel(String text) {
        cancelLabel = text;
    }

    public void setOverviewHeading(String text) {
        overviewHeading = text;
    }

    public void setFolderCreatedToastText(String text) {
        folderCreatedToastText = text;
    }

    public void setFolderErrorToastText(String text) {
        folderErrorToastText = text;
    }

    public void setTextfieldHintText(String text) {
        textfieldHintText = text;
    }

    public void setTextfieldErrorText(String text) {
        textfieldErrorText = text;
    }
}
