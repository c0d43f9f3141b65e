/*
 * Holds what a dialog subclass shows: its message, its ok-button label and its button listener.
 * The class itself only removes the title.
 */
package ru.elvodex.lockfree.custom;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ui.SwipeApp;

/**
 * Base of the app's dialogs: a message, an ok-button label and a listener for the buttons. The
 * layouts draw their own frame, so the window has no title.
 */
public class MyDialog extends DialogFragment {

    String text;
    /**
     * Read when the dialog is constructed, so the application must already have been created.
     */
    String buttonText = SwipeApp.getAppContext().getResources().getString(R.string.ok);
    OnDialogClickListener onDialogClick;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must come before the dialog is built, and onCreate precedes that.
        setStyle(STYLE_NO_TITLE, 0);
    }

    public void setLabelText(String text) {
        this.text = text;
    }

    public void setOnDialogClickListener(OnDialogClickListener onDialogClick) {
        this.onDialogClick = onDialogClick;
    }
}
