package com.prilario.common.helpers;

/**
 * Notify the attached progress bar to update.
 */
public interface ExportProgressBarCallback {

    /**
     * Update value for a progress bar.
     *
     * @param value New progress to be set.
     */
    void onExportProgressBarUpdated(int value);
}
