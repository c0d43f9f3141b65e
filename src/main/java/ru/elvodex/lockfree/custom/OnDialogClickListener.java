/*
 * Passed to a dialog through MyDialog.setOnDialogClickListener.
 */
package ru.elvodex.lockfree.custom;

/**
 * Buttons of a MyDialog: ok, and cancel or close.
 */
public interface OnDialogClickListener {
    void onOkClick();

    void onCancelClick();
}
