/*
 * Lets the user enter a new axis size, shows the stored size as the hint, and passes a valid value
 * to ModelViewerActivity.updateAxisSize. The stored size is read from default shared preferences
 * under "AXIS_SIZE", with 2 used when the key is absent; this dialog only reads that key.
 * Unparseable or out-of-range input opens a separate error alert built on the context from
 * newInstance.
 */
package com.prilario.common.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.prilario.free3dgraphingcalculator.ModelViewerActivity;
import com.prilario.free3dgraphingcalculator.R;

public class SettingsDialogFragment extends DialogFragment {

    private static Context mContext;

    private EditText mAxisSizeEditText;

    static public SettingsDialogFragment newInstance(Context context) {
        mContext = context;
        return new SettingsDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_settings, null);

        mAxisSizeEditText = dialogView.findViewById(R.id.settingsEditText);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // On first use the hint reads "2.0", so confirming an empty field re-submits the current
        // size.
        float defaultAxisSize = sharedPrefs.getFloat("AXIS_SIZE", 2);

        String axisSizeText = String.valueOf(defaultAxisSize);

        mAxisSizeEditText.setHint(axisSizeText);

        // Inflate and set the layout for the dialog
        builder.setView(dialogView)
                // Add action buttons
                .setPositiveButton(R.string.axis_size_confirm, (dialog, id) -> {
                    float selectedAxisSize;
                    try {
                        // Float.parseFloat throws NumberFormatException on text such as "abc",
                        // which lands in the catch block and shows the error alert.
                        selectedAxisSize = Float.parseFloat(mAxisSizeEditText.getText().toString().equalsIgnoreCase("") ? mAxisSizeEditText.getHint().toString() : mAxisSizeEditText.getText().toString());
                        //only accept values between 1 and 1000
                        if (this.getActivity() != null && selectedAxisSize > .999999f && selectedAxisSize < 1000.000001) {
                            ((ModelViewerActivity) this.getActivity()).updateAxisSize(selectedAxisSize);
                        }
                        // The bounds are widened slightly so rounding near 1 and 1000 still counts
                        // as in range: 0.5 fails the first check and only shows the error, while
                        // 500 updates the size and shows nothing.
                        if(selectedAxisSize < .999999f || selectedAxisSize > 1000) {
                            showDialogSyntaxError();
                        }
                    } catch (Exception ex) {
                        showDialogSyntaxError();
                        ex.printStackTrace();
                    }
                });

        return builder.create();
    }

    /**
     * Builds a one-button alert on the context from newInstance; pressing the button only closes
     * it.
     */
    private void showDialogSyntaxError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.axis_syntax_error_title)
                .setMessage(R.string.axis_syntax_error_message)
                .setPositiveButton(R.string.axis_syntax_error_confirm,
                        (dialog, id) -> {
                            // do nothing, it will close box
                        }
                );
        builder.create().show();
    }
}
