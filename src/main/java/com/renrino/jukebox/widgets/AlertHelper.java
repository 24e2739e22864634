/*
 * Builds and shows, in one call, a dialog with a title, a message and a single neutral button
 * whose clicks go to the given listener.
 */
package com.renrino.jukebox.widgets;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class AlertHelper {
    public static void showAlert(Activity activity, String title, String message, String buttonTitle,
                                 DialogInterface.OnClickListener onClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setNeutralButton(buttonTitle, onClickListener);

        AlertDialog alert = builder.create();
        alert.show();
    }
}
