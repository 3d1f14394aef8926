package de.teldatix.android.eyeguidecf.content;

import app.content.PackInfo;

import java.util.List;

/**
 * This interface defines the callback methods for handling content-related events such as progress updates, syncing stages,
 * and errors during content operations.
 *
 */
public interface ContentListener {

    /**
     * This enumeration defines the stages of a synchronization process.
     *
     */
    enum SyncStage {
        /**
         * The declaration order fixes ordinal() and compareTo() for these stages, so inserting or
         * reordering constants changes any comparison or stored ordinal that relies on them.
         * onProgress always pairs one of these stages with its total and completed counts.
         */
        INIT, DOWNLOAD, UPDATE, CLEANUP
    }

    /**
     * Reports the progress of a content operation.
     *
     * @param packInfo the package information for the current operation
     * @param stage the current synchronization stage
     * @param total the total number of items to process
     * @param completed the number of items processed so far
     */
    void onProgress(PackInfo packInfo, SyncStage stage, int total, int completed);

    /**
     * Tells whether this listener is silent.
     *
     * @return true if the listener is silent, otherwise false.
     */
    boolean isSilent();

    /**
     * Callback interface for handling results of content operations.
     * Notifies about a result or a reported exception.
     *
     */
    interface ResultListener extends ContentListener {

        /**
         * Notifies about the result of an operation.
         *
         * @param ok a flag indicating success
         */
        void onResult(Boolean ok);

        /**
         * Notifies when an error during a content operation occurred.
         *
         * @param e the exception instance
         */
        void onFailure(Exception e);
    }

    /**
     * Extends {@link ContentListener} to handle loaded data.
     * Provides callbacks for successful data loading or operation failures.
     *
     */
    interface DataLoadListener extends ContentListener {

        /**
         * Called when data has been successfully loaded.
         *
         * @param filename the name of the loaded data
         * @param content the loaded content (as a list of objects)
         */
        void onLoaded(String filename, List content);

        /**
         * Called when an error occurred during data loading.
         *
         * @param e the exception instance
         */
        void onLoadFailed(Exception e);
    }

    /**
     * Callback interface for notifying whether a task has started or finished with an error.
     *
     */
    interface TaskListener extends ContentListener {

        /**
         * Called when the task has started.
         */
        void onStart();

        /**
         * Called when an error occurred during the task.
         *
         * @param e the exception instance
         */
        void onError(Exception e);

    }

    /**
     *
     * This interface provides callback methods to notify when a content operation has completed,
     * or when an error has occurred during completion. It extends the {@link ContentListener} interface.
     *
     */
    interface CompletionListener extends ContentListener {

        /**
         * Called when the content operation has completed successfully.
         */
        void onSuccess();

        /**
         * Called when an error has occurred during completion of the content operation.
         *
         * @param e The throwable instance representing the error that occurred.
         */
        void onCompletionError(Throwable e);

    }

}
