/*
 * Confirmation dialog for signing out. It builds a custom Dialog with no title, sized from the
 * host window. The logout button unbinds the playback service, releases the player and signs out
 * of Facebook when that was the login method. It then clears the stored user, opens
 * LoginSignupActivity and finishes the host activity.
 */
package com.renrino.jukebox.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.renrino.jukebox.App;
import com.renrino.jukebox.R;
import com.renrino.jukebox.activities.LoginSignupActivity;
import com.renrino.jukebox.service.MusicPlaybackService;
import com.renrino.jukebox.util.UserHelper;
import com.facebook.login.LoginManager;

public class LogoutDialogFragment extends DialogFragment {
    String details;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // Bundle, otherwise this throws.
        details = getArguments().getString("details");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // The animation style and the no-title feature are set before setContentView, because
        // requestFeature must come before any content is added.
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animation_CustomDialog;
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Rect visibleRect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.fragment_dialog_logout, null);
        // The minimum size is a fraction of the visible display frame; a 1080 by 1920 frame gives
        // at least 810 by 480 pixels.
        dialogView.setMinimumWidth((int) (visibleRect.width() * 0.75f));
        dialogView.setMinimumHeight((int) (visibleRect.height() * 0.25f));

        dialog.setContentView(dialogView);
        // Together with the key listener below, this leaves the two buttons as the only way to
        // close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        TextView logoutMsg = dialog.findViewById(R.id.logout_msg);
        logoutMsg.setText("Log Out of " + getString(R.string.app_name) + "?");
        Button cancelButton = dialog.findViewById(R.id.tv_dialog_cancel);
        Button logout = dialog.findViewById(R.id.tv_dialog_logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first. Playback is then stopped before the session data
                // is cleared and the login screen is opened.
                dismiss();
                App.getInstance().doUnbindService();
                App.getInstance().getService();
                MusicPlaybackService.releasePlayer();
                if (UserHelper.isFbLogin()) {
                    LoginManager.getInstance().logOut();
                }
                UserHelper.logout();
                startActivity(new Intent(getActivity(), LoginSignupActivity.class));
                // Finishing the host activity removes it from the back stack, so Back from the
                // login screen does not return here.
                getActivity().finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Consume all keys so the dialog can't be dismissed with Back
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        return dialog;
    }
}
