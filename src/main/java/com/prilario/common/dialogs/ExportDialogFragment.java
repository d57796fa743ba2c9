/*
 * Shows a dialog asking for an export name and hands the chosen name to the viewer activity passed
 * to newInstance. The context sits in a static field, so newInstance must run before the confirm
 * button is pressed, and a later call replaces it for every instance.
 */
package com.prilario.common.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.prilario.free3dgraphingcalculator.ModelViewerActivity;
import com.prilario.free3dgraphingcalculator.R;

public class ExportDialogFragment extends DialogFragment {

    private static Context mContext;

    static public ExportDialogFragment newInstance(Context context) {
        mContext = context;
        return new ExportDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_export, null);

        final EditText exportEditText = dialogView.findViewById(R.id.exportEditText);

        // Inflate and set the layout for the dialog
        builder.setTitle(R.string.export_title)
                .setView(dialogView)
                // Add action buttons
                .setPositiveButton(R.string.export_confirm, (dialog, id) -> {
                    // An empty field falls back to the hint text, so confirming without typing
                    // exports under the name shown as the hint.
                    String exportName = exportEditText.getText().toString().equalsIgnoreCase("") ? exportEditText.getHint().toString() : exportEditText.getText().toString();

                    // The dialog is cancelled before the request is passed on, and the cast
                    // requires the context given to newInstance to be a ModelViewerActivity.
                    getDialog().cancel();

                    ((ModelViewerActivity) mContext).processExportRequest(exportName);

                });

        return builder.create();
    }
}
