/*
 * Shows a titled progress bar during an export and exposes a callback through which the export
 * reports its progress. onCreateDialog must have run before the callback fires, because the
 * callback writes to the bar that onCreateDialog looks up. Each update is posted to the UI thread
 * of the activity stored by newInstance.
 */
package com.prilario.common.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.prilario.common.helpers.ExportProgressBarCallback;
import com.prilario.free3dgraphingcalculator.R;

public class ExportProgressBarDialogFragment extends DialogFragment {

    private ProgressBar mExportProgressBar;

    private static Context mContext;

    /**
     * Progress may be reported from a worker thread, so the value goes through runOnUiThread
     * instead of being set directly; the cast requires the stored context to be an Activity.
     */
    private ExportProgressBarCallback mExportProgressBarCallback = new ExportProgressBarCallback() {
        @Override
        public void onExportProgressBarUpdated(int exportProgress) {
            //make sure ui update is on the UI thread
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mExportProgressBar.setProgress(exportProgress);
                }
            });

        }
    };

    static public ExportProgressBarDialogFragment newInstance(Context context) {
        mContext = context;

        return new ExportProgressBarDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_export_progress_bar, null);

        // Until this line runs the field is null, so progress reported before the dialog is built
        // has no bar to update.
        mExportProgressBar = dialogView.findViewById(R.id.export_progress_bar);

        // Inflate and set the layout for the dialog
        builder.setView(dialogView)
                .setTitle(R.string.export_progress_bar_title);

        return builder.create();
    }

    /**
     * Returns the same callback object for the life of this fragment, so a caller can fetch it
     * once and report all progress through it.
     */
    public ExportProgressBarCallback getExportProgressBarCallback() {
        return mExportProgressBarCallback;
    }
}
