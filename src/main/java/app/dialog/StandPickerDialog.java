/*
 * Lets the user pick a stand using three linked wheels, all filled from DatabaseHolder cursors: a
 * hall, a category taken from stand-name prefixes, and the stand name. Scrolling the hall or
 * category wheel marks a reload as pending. startNextTask then runs the loads one AsyncTask at a
 * time, and each task calls back when it finishes to start the next. On start, the dialog tries to
 * preselect the stand or hall of the current navigation point through the same chain, in restoring
 * mode. OK turns the selection into a stand id and floor plan, and the PickerCallback decides
 * whether the dialog closes, waits or stays as it is. onStop detaches the adapters, cancels the
 * tasks and closes the cursors.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import app.cursorlist.CursorIndexAdapter;
import app.db.DatabaseHolder;
import app.exhibit.ExhibitorSummary;
import app.exhibit.FloorPlan;
import app.featureconfig.AppLog;
import app.oauth.NavigationManager;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import kankan.wheel.widget.OnWheelScrollListener;

import kankan.wheel.widget.WheelView;

/**
 * build() must be called before the dialog is shown, because it attaches the view, title, buttons
 * and listeners. The constructor only creates the views and loads the first data.
 */
public class StandPickerDialog extends AlertDialog implements OnWheelScrollListener, View.OnClickListener {
    Button actionButton;
    ProgressBar progressBar;
    Button secondaryButton;
    private Context context;
    private String hallName;
    private CursorIndexAdapter hallAdapter;
    private CursorIndexAdapter standAdapter;
    private CursorIndexAdapter categoryAdapter;
    private WheelView hallWheel;
    private WheelView categoryWheel;
    private WheelView standWheel;
    private View view;
    /**
     * The exhibitor of the current navigation point. While restoring, it gives the hall, the
     * category prefix and the stand name to select. It is null when there is no such exhibitor, or
     * when the exhibitor is in a different hall from hallName.
     */
    private ExhibitorSummary savedSelection;
    /**
     * Set in onStop and cleared in loadSavedSelection. While it is true, startNextTask does
     * nothing, so a task that finishes after the dialog has stopped starts no further loads.
     */
    private boolean closed = false;

    /**
     * Tracks at most one task of each kind. A non-null field means that load is still running or
     * has not yet reached its onCancelled.
     */
    private AsyncTask hallTask;
    private AsyncTask standTask;
    private AsyncTask nameTask;
    private Cursor hallCursor;
    private Cursor categoryCursor;
    private Cursor standCursor;
    final PickerCallback callback;
    final DialogInterface.OnDismissListener dismissListener;
    /**
     * The pending flags record which reloads are still owed, taken in the order hall, category,
     * stand. restoring makes the loads aim at savedSelection or hallName rather than the wheels'
     * current items. cancelTasks clears all four flags.
     */
    private volatile boolean restoring;
    private volatile boolean categoryPending;
    private volatile boolean hallPending;
    private volatile boolean standPending;

    /**
     * Throws when callback is null, because the title, the button set-up and every click read it.
     * The first data for the wheels is queried synchronously here, through setUpViews.
     */
    public StandPickerDialog(Context context, String hallName, PickerCallback callback, DialogInterface.OnDismissListener dismissListener) {
        super(context);
        if (callback == null) {
            throw new RuntimeException("interfaceBridge can't be NULL");
        }
        this.callback = callback;
        this.context = context;
        this.setHallName(hallName);
        this.dismissListener = dismissListener;
        this.setUpViews();
    }

    private void setUpViews() {
        this.view = this.getLayoutInflater().inflate(R.layout.stand_picker, null);
        this.hallWheel = (WheelView)this.view.findViewById(R.id.wheelHalle);
        this.standWheel = (WheelView)this.view.findViewById(R.id.wheelName);
        this.categoryWheel = (WheelView)this.view.findViewById(R.id.wheelBestandteile);
        // Hall labels come from the "HALLE" column. The stand and category adapters both read
        // "NAME", in suffix mode and prefix mode respectively.
        this.hallAdapter = new CursorIndexAdapter(this.getContext(), "HALLE");
        this.standAdapter = new CursorIndexAdapter(this.getContext(), "NAME");
        this.categoryAdapter = new CursorIndexAdapter(this.getContext(), "NAME");
        this.standAdapter.setMode(CursorIndexAdapter.Mode.STAND_POSTFIX);
        this.categoryAdapter.setMode(CursorIndexAdapter.Mode.STAND_PREFIX);
        // Runs on the calling thread. The cursor is kept in hallCursor and closed in onStop.
        this.hallCursor = DatabaseHolder.INSTANCE.queryHalls();

        try {
            this.hallAdapter.swapCursor(this.hallCursor);
        } catch (Exception e) {
            AppLog.logInfo("hallAdapter.setCursor() failed");
            throw e;
        }

        this.hallWheel.setViewAdapter(this.hallAdapter);
        this.standWheel.setViewAdapter(this.standAdapter);
        this.categoryWheel.setViewAdapter(this.categoryAdapter);
        this.hallWheel.addScrollingListener(this);
        this.categoryWheel.addScrollingListener(this);
        // When there are no halls, the category and stand wheels get no cursors and stay empty.
        if (this.hallAdapter.getCount() > 0) {
            this.hallWheel.setCurrentItem(0);
            String hallOfSelectedStand = this.hallAdapter.getLabel(this.hallWheel.getCurrentItem());
            // With true, queryStands feeds the category wheel, both here and in CategoryLoadTask.
            // The same call with false feeds the stand wheel when there is no category.
            this.categoryCursor = DatabaseHolder.INSTANCE.queryStands(hallOfSelectedStand, true);

            try {
                this.categoryAdapter.swapCursor(this.categoryCursor);
            } catch (Exception e) {
                AppLog.logInfo("catAdapter.setCursor() failed with hallItemName -" + hallOfSelectedStand + "-");
                throw e;
            }

            this.categoryWheel.invalidateWheel(true);
            // Stays empty when the hall has no categories. That switches the stand query below
            // from prefix filtering to the whole hall.
            String standID = "";
            if (this.categoryAdapter.getCount() > 0) {
                this.categoryWheel.setCurrentItem(0);
                standID = this.categoryAdapter.getLabel(this.categoryWheel.getCurrentItem());
                this.updateCategoryVisibility();
            }

            // Closes any stand cursor the adapter still holds before a new one is handed over.
            this.standAdapter.closeCursor();
            if (!TextUtils.isEmpty(standID)) {
                this.standCursor = DatabaseHolder.INSTANCE.queryStandsByPrefix(hallOfSelectedStand, standID);

                try {
                    this.standAdapter.changeCursor(this.standCursor, standID);
                } catch (Exception e) {
                    AppLog.logInfo("standAdapter.setCursor() failed with LIKE -" + standID + "-");
                    throw e;
                }
            } else {
                this.standCursor = DatabaseHolder.INSTANCE.queryStands(hallOfSelectedStand, false);

                try {
                    this.standAdapter.changeCursor(this.standCursor, standID);
                } catch (Exception e) {
                    AppLog.logInfo("standAdapter.setCursor() failed with LIKE -" + standID + "-");
                    throw e;
                }
            }

            this.standWheel.invalidateWheel(true);
            if (this.standAdapter.getCount() > 0) {
                this.standWheel.setCurrentItem(0);
            }
        }

        this.actionButton = (Button)this.view.findViewById(R.id.actionButton);
        // The primary button is shown only when the callback asks for it, and it uses the
        // callback's text. The secondary button's visibility is also decided by the callback.
        if (this.callback.showPrimary()) {
            this.actionButton.setTag(this);
            this.actionButton.setText(this.callback.getPrimaryActionText());
            this.actionButton.setVisibility(View.VISIBLE);
        } else {
            this.actionButton.setVisibility(View.GONE);
        }

        this.progressBar = (ProgressBar)this.view.findViewById(R.id.progress);
        this.secondaryButton = (Button)this.view.findViewById(R.id.secondaryButton);
        this.secondaryButton.setVisibility(this.callback.showSecondary() ? View.VISIBLE : View.GONE);
    }

    /**
     * Reattaches any adapter that onStop set to null, so a dialog shown again after being stopped
     * gets its wheel contents back.
     */
    private void restoreAdapters() {
        if (this.hallWheel.getViewAdapter() == null && this.hallAdapter != null) {
            this.hallWheel.setViewAdapter(this.hallAdapter);
        }

        if (this.categoryWheel.getViewAdapter() == null && this.categoryAdapter != null) {
            this.categoryWheel.setViewAdapter(this.categoryAdapter);
        }

        if (this.standWheel.getViewAdapter() == null && this.standAdapter != null) {
            this.standWheel.setViewAdapter(this.standAdapter);
        }

    }

    private void setHallName(String hallName) {
        if (hallName != null) {
            this.hallName = hallName.replaceAll("\u00A0", " ");
        }

    }

    /**
     * Because && binds tighter than ||, the wheel is shown when there are two or more categories,
     * or exactly one category with a non-empty label. A single category with an empty label hides
     * it.
     */
    private void updateCategoryVisibility() {
        this.categoryWheel.setVisibility(this.categoryAdapter.getCount() > 1 || this.categoryAdapter.getCount() > 0 && !TextUtils.isEmpty(this.categoryAdapter.getLabel(0)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true if at least one task accepted the cancel. cancel(false) lets a doInBackground
     * that is already running finish, after which onCancelled runs instead of onPostExecute. Also
     * drops every pending load and leaves restoring mode.
     */
    private boolean cancelTasks() {
        boolean value = false;
        if (this.hallTask != null && this.hallTask.cancel(false)) {
            value = true;
        }

        if (this.standTask != null && this.standTask.cancel(false)) {
            value = true;
        }

        if (this.nameTask != null && this.nameTask.cancel(false)) {
            value = true;
        }

        this.restoring = false;
        this.standPending = false;
        this.categoryPending = false;
        this.hallPending = false;
        return value;
    }

    // Runs the pending loads one at a time: hall, then category, then stand; each task calls back here when done.
    private synchronized void startNextTask() {
        // After onStop nothing more is loaded, even when a cancelled task calls back into this
        // method.
        if (this.closed) {
            return;
        }
        String hall;
        if (this.hallPending) {
            // A hall load is still running, so it is only cancelled here. Its onCancelled calls
            // this method again, which then finds the field null and, with the flag still set,
            // starts a fresh task.
            if (this.hallTask != null) {
                this.hallTask.cancel(false);
            } else {
                this.hallPending = false;
                this.hallTask = new CategoryLoadTask();
                EyeGuideCFApp app = EyeGuideCFApp.getInstance();
                AsyncTask task = this.hallTask;
                // While restoring, the hall comes from savedSelection first and hallName second.
                // Otherwise it comes from the hall wheel's current item.
                if (this.restoring && (this.savedSelection != null || this.hallName != null)) {
                    if (this.savedSelection != null) {
                        hall = this.savedSelection.getHall();
                    } else {
                        hall = this.hallName;
                    }
                } else {
                    hall = this.hallAdapter.getLabel(this.hallWheel.getCurrentItem());
                }

                app.executeTask(task, new String[]{hall});
            }
        } else if (this.categoryPending) {
            if (this.standTask != null) {
                this.standTask.cancel(false);
            } else {
                this.categoryPending = false;
                this.standTask = new StandLoadTask();
                EyeGuideCFApp app = EyeGuideCFApp.getInstance();
                AsyncTask task = this.standTask;
                String category;
                // While restoring, the category is the prefix of the saved exhibitor's name.
                // Otherwise it is the category wheel's current label.
                if (this.restoring && this.savedSelection != null) {
                    category = this.categoryAdapter.extractPrefix(this.savedSelection.getName());
                } else {
                    category = this.categoryAdapter.getLabel(this.categoryWheel.getCurrentItem());
                }

                // The hall is read from the wheel here. During a restore, CategoryLoadTask has
                // already moved the wheel to the target hall.
                hall = this.hallAdapter.getLabel(this.hallWheel.getCurrentItem());
                app.executeTask(task, new String[]{hall, category});
            }
        } else if (this.standPending) {
            if (this.nameTask != null) {
                this.nameTask.cancel(false);
            } else {
                this.standPending = false;
                // NameLoadTask takes no arguments. It runs only after StandLoadTask has set
                // standPending during a restore.
                this.nameTask = new NameLoadTask();
                EyeGuideCFApp.getInstance().executeTask(this.nameTask);
            }
        } else if (!this.closed) {
            this.hallWheel.invalidateWheel(true);
            this.categoryWheel.invalidateWheel(true);
            this.standWheel.invalidateWheel(true);
        }
    }

    /**
     * Called from onStart. It clears closed so that loads can run again. It uses the navigation
     * manager's current point, falling back to the GPS point, and then restores either the point's
     * exhibitor or only the hall of its node.
     */
    public void loadSavedSelection() {
        this.closed = false;
        String poiId = null;
        NavigationManager.NavigationPoint onTrackPoint = null;
        if (NavigationManager.getInstance().getCurrentPoint() != null) {
            onTrackPoint = NavigationManager.getInstance().getCurrentPoint();
        } else {
            onTrackPoint = NavigationManager.getInstance().getGpsPoint();
        }

        // A stand id is available only when the point carries a POI.
        if (onTrackPoint != null && onTrackPoint.getPoi() != null) {
            poiId = onTrackPoint.getPoi().getId();
        }

        this.restoreAdapters();
        String nodeHall;
        if (!TextUtils.isEmpty(poiId)) {
            this.savedSelection = DatabaseHolder.INSTANCE.getExhibitorSummary(poiId);
            // An exhibitor in a different hall from the requested hallName is dropped, so the hall
            // takes priority. Example: hallName "Hall 2" and an exhibitor in "Hall 5" leave
            // savedSelection null, and the restore targets Hall 2 only.
            if (this.hallName != null && !this.savedSelection.getHall().equals(this.hallName)) {
                this.savedSelection = null;
            }
        } else if (onTrackPoint != null && onTrackPoint.getNode() != null) {
            nodeHall = onTrackPoint.getNode().getHallName();
            this.setHallName(nodeHall);
        }

        // Starts the chain with the hall load. With nothing to restore, the wheels keep the data
        // already loaded into them.
        if (this.savedSelection != null || this.hallName != null) {
            this.restoring = true;
            this.hallPending = true;
            this.startNextTask();
        }

    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    /**
     * Only the hall and category wheels have this listener. The stand wheel's selection is read
     * only when OK is pressed.
     */
    @Override
    public void onScrollingFinished(WheelView wheel) {
        if (wheel.equals(this.hallWheel)) {
            this.hallPending = true;
            // Clearing hallName stops a later restore from jumping back to the originally
            // requested hall after the user has picked another one.
            this.hallName = null;
            this.startNextTask();
        } else if (wheel.equals(this.categoryWheel)) {
            this.categoryPending = true;
            this.startNextTask();
        }

    }

    @Override
    public void onClick(View view) {
        String categoryItem;
        String standName;
        String standId;
        // The OK and cancel buttons reach this method through the show listener set in build. The
        // primary and secondary buttons reach it through their own listeners.
        if (view.equals(this.getButton(DialogInterface.BUTTON_POSITIVE))) {
            categoryItem = "";
            // Despite its name, categoryItem holds the hall label here. It stays empty when there
            // are no halls.
            if (this.hallAdapter.getCount() > 0) {
                categoryItem = this.hallAdapter.getLabel(this.hallWheel.getCurrentItem());
            }

            String itemName = "";
            if (this.categoryAdapter.getCount() > 0) {
                itemName = this.categoryAdapter.getLabel(this.categoryWheel.getCurrentItem());
            }

            // Falls back to the category label when the stand wheel is empty, so an entry that
            // exists only as a category can still be looked up.
            standName = itemName;
            if (this.standAdapter.getCount() > 0) {
                standName = this.standAdapter.getItem(this.standWheel.getCurrentItem());
            }

            // Goes on when either the hall or the stand name is non-empty. If findStandId returns
            // null, the dialog stays open without any feedback.
            if (!TextUtils.isEmpty(categoryItem) || !TextUtils.isEmpty(standName)) {
                AppLog.logInfo("Location selected: " + categoryItem + ", " + itemName + ", " + standName);
                standId = DatabaseHolder.INSTANCE.findStandId(categoryItem, standName);
                AppLog.logInfo("Stand id retrieved: " + standId);
                if (standId != null) {
                    FloorPlan standFloorPlan = DatabaseHolder.INSTANCE.getFloorPlan(standId);
                    PickerAction action = this.callback.onStandSelected(standId, standFloorPlan.getKey(), standFloorPlan.getLabel());
                    // IGNORE has no case here, so the dialog stays open and unchanged.
                    switch (action) {
                        case DISMISS:
                            this.dismiss();
                            break;
                        // Disables every input, including both dialog buttons, and shows the
                        // progress bar. The dialog stays open for the caller to close later.
                        case ENTER_WAIT_MODE:
                            this.hallWheel.setEnabled(false);
                            this.standWheel.setEnabled(false);
                            this.categoryWheel.setEnabled(false);
                            this.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            this.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                            this.actionButton.setEnabled(false);
                            this.progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (view.equals(this.getButton(DialogInterface.BUTTON_NEGATIVE))) {
            // cancel() fires the cancel listener set in build, which calls onPickerCancelled, and
            // then closes the dialog.
            this.cancel();
        } else if (view.equals(this.actionButton)) {
            // Only DISMISS closes the dialog; any other primary action leaves it as it is.
            if (this.callback.getPrimaryAction() == PickerAction.DISMISS) {
                this.dismiss();
            }
        } else if (view.equals(this.secondaryButton)) {
            // Dismisses before calling the callback, so the alternative action starts with the
            // picker already closing.
            this.dismiss();
            this.callback.onAltAction();
        }

    }

    /**
     * Runs the preselection again each time the dialog starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.loadSavedSelection();
    }

    /**
     * Sets closed first, so task callbacks that arrive during teardown do nothing. It then
     * detaches the adapters, cancels the tasks, and closes both the cursors held in fields and
     * those held by the adapters.
     */
    @Override
    protected void onStop() {
        super.onStop();
        this.closed = true;
        this.hallWheel.setViewAdapter(null);
        this.standWheel.setViewAdapter(null);
        this.categoryWheel.setViewAdapter(null);
        this.cancelTasks();
        if (this.hallCursor != null) {
            this.hallCursor.close();
        }
        if (this.categoryCursor != null) {
            this.categoryCursor.close();
        }
        if (this.standCursor != null) {
            this.standCursor.close();
        }
        this.hallAdapter.closeCursor();
        this.categoryAdapter.closeCursor();
        this.standAdapter.closeCursor();
    }

    /**
     * Call this once before show. It attaches the view, sets the title (the callback's title, or a
     * default string) with a trailing colon, and wires all the listeners.
     */
    public StandPickerDialog build() {
        this.setView(this.view);
        String title = this.callback.getTitle() != null ? this.callback.getTitle() : this.context.getString(R.string.place_your_stand);
        this.setTitle(title + ":");
        this.setOnDismissListener(this.dismissListener);
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                StandPickerDialog.this.callback.onPickerCancelled();
            }
        });
        this.actionButton.setOnClickListener(this);
        this.secondaryButton.setOnClickListener(this);
        // The listeners here are null because the real handlers are attached in onShow. A click
        // listener set on the button after show replaces AlertDialog's default handling, which
        // would close the dialog on every press, so onClick decides whether to close.
        this.setButton(DialogInterface.BUTTON_POSITIVE, this.getContext().getString(R.string.dialog_button_ok), (DialogInterface.OnClickListener)null);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, this.getContext().getString(R.string.dialog_button_cancel), (DialogInterface.OnClickListener)null);
        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                StandPickerDialog.this.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(StandPickerDialog.this);
                StandPickerDialog.this.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(StandPickerDialog.this);
            }
        });
        return this;
    }

    /**
     * Loads the stand rows for a hall and category prefix off the main thread, then swaps them
     * into the stand wheel while trying to keep the previous position.
     */
    private class StandLoadTask extends AsyncTask<String, Object, Cursor> {
        private String standName;

        /**
         * Returns null when the category adapter or wheel is gone, or when the task was cancelled.
         * An empty category lists every stand in the hall.
         */
        protected Cursor loadStands(String... params) {
            String hallId = params[0];
            if (StandPickerDialog.this.categoryAdapter != null && StandPickerDialog.this.categoryWheel != null) {
                this.standName = params[1];
                if (this.isCancelled()) {
                    return null;
                } else {
                    return !TextUtils.isEmpty(this.standName) ? DatabaseHolder.INSTANCE.queryStandsByPrefix(hallId, this.standName) : DatabaseHolder.INSTANCE.queryStands(hallId, false);
                }
            } else {
                return null;
            }
        }

        /**
         * Runs on the UI thread from onPostExecute. The stand wheel's current index is read before
         * the data changes so it can be reused.
         */
        protected void onStandsLoaded(Cursor result) {
            int selected = StandPickerDialog.this.standWheel.getCurrentItem();
            // Closes the previous stand cursor before the field takes the new result.
            StandPickerDialog.this.standCursor.close();
            StandPickerDialog.this.standCursor = result;
            StandPickerDialog.this.standAdapter.changeCursor(StandPickerDialog.this.standCursor, this.standName);
            StandPickerDialog.this.standWheel.setEnabled(true);
            StandPickerDialog.this.standWheel.invalidateWheel(false);
            if (StandPickerDialog.this.standAdapter.getCount() > 0) {
                // Keeps the old index if it is still in range, and otherwise moves to the last
                // item. Example: with an old index of 7 and 5 new stands, index 4 is selected.
                if (selected < StandPickerDialog.this.standAdapter.getCount()) {
                    StandPickerDialog.this.standWheel.setCurrentItem(selected);
                } else {
                    StandPickerDialog.this.standWheel.setCurrentItem(StandPickerDialog.this.standAdapter.getCount() - 1);
                }
            }

            StandPickerDialog.this.standTask = null;
            // The chain goes on to NameLoadTask, which selects the saved stand name, only in
            // restoring mode.
            if (StandPickerDialog.this.restoring) {
                StandPickerDialog.this.standPending = true;
            }

            StandPickerDialog.this.startNextTask();
        }

        /**
         * Runs on the UI thread before the query. It stops any fling on the stand wheel and, while
         * restoring, moves the category wheel to the saved exhibitor's prefix if that prefix is in
         * the list.
         */
        @Override
        protected void onPreExecute() {
            StandPickerDialog.this.standWheel.stopScrolling();
            if (StandPickerDialog.this.restoring && StandPickerDialog.this.savedSelection != null) {
                String category = StandPickerDialog.this.categoryAdapter.extractPrefix(StandPickerDialog.this.savedSelection.getName());
                int index = StandPickerDialog.this.categoryAdapter.findPosition(category);
                if (index != -1) {
                    StandPickerDialog.this.categoryWheel.setCurrentItem(index);
                    StandPickerDialog.this.categoryWheel.invalidateWheel(false);
                }
            }

        }

        @Override
        protected void onCancelled() {
            StandPickerDialog.this.standTask = null;
            StandPickerDialog.this.startNextTask();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            this.onStandsLoaded(result);
        }

        @Override
        protected Cursor doInBackground(String... params) {
            return this.loadStands(params);
        }
    }

    /**
     * Does no work in the background. It selects the saved stand name on the UI thread in
     * onPreExecute, once the stand wheel has its new data, and ends restoring mode in
     * onPostExecute.
     */
    private class NameLoadTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            return null;
        }

        @Override
        protected void onPreExecute() {
            StandPickerDialog.this.standWheel.stopScrolling();
            if (StandPickerDialog.this.restoring && StandPickerDialog.this.savedSelection != null) {
                int index = StandPickerDialog.this.standAdapter.findPosition(StandPickerDialog.this.savedSelection.getName());
                if (index != -1) {
                    StandPickerDialog.this.standWheel.setCurrentItem(index);
                    StandPickerDialog.this.standWheel.invalidateWheel(false);
                }
            }

        }

        /**
         * Whether this task is cancelled or finishes, restoring ends here and the chain moves on.
         */
        @Override
        protected void onCancelled() {
            StandPickerDialog.this.nameTask = null;
            StandPickerDialog.this.restoring = false;
            StandPickerDialog.this.startNextTask();
        }

        @Override
        protected void onPostExecute(Object parameter) {
            StandPickerDialog.this.standWheel.invalidateWheel(false);
            StandPickerDialog.this.nameTask = null;
            StandPickerDialog.this.restoring = false;
            StandPickerDialog.this.startNextTask();
        }
    }

    /**
     * Loads a hall's categories off the main thread and puts them in the category wheel, then
     * queues a stand load.
     */
    private class CategoryLoadTask extends AsyncTask<String, Object, Cursor> {
        protected Cursor loadCategories(String... params) {
            String hallId = params[0];
            return this.isCancelled() ? null : DatabaseHolder.INSTANCE.queryStands(hallId, true);
        }

        /**
         * Selects the first category and always sets categoryPending, so the stands are reloaded
         * for the new category list. hallTask is cleared before startNextTask is called, so it
         * starts StandLoadTask instead of cancelling a hall load.
         */
        protected void onCategoriesLoaded(Cursor result) {
            StandPickerDialog.this.categoryCursor.close();
            StandPickerDialog.this.categoryCursor = result;
            StandPickerDialog.this.categoryAdapter.swapCursor(StandPickerDialog.this.categoryCursor);
            StandPickerDialog.this.categoryWheel.invalidateWheel(false);
            if (StandPickerDialog.this.categoryAdapter.getCount() > 0) {
                StandPickerDialog.this.categoryWheel.setCurrentItem(0);
            }

            StandPickerDialog.this.updateCategoryVisibility();
            StandPickerDialog.this.categoryPending = true;
            StandPickerDialog.this.hallTask = null;
            StandPickerDialog.this.startNextTask();
        }

        /**
         * Runs on the UI thread. It stops both lower wheels and, while restoring, moves the hall
         * wheel to the target hall.
         */
        @Override
        protected void onPreExecute() {
            StandPickerDialog.this.standWheel.stopScrolling();
            StandPickerDialog.this.categoryWheel.stopScrolling();
            if (StandPickerDialog.this.restoring && (StandPickerDialog.this.savedSelection != null || StandPickerDialog.this.hallName != null)) {
                int index = StandPickerDialog.this.hallAdapter.findPosition(StandPickerDialog.this.savedSelection != null ? StandPickerDialog.this.savedSelection.getHall() : StandPickerDialog.this.hallName);
                if (index != -1) {
                    StandPickerDialog.this.hallWheel.setCurrentItem(index);
                    StandPickerDialog.this.hallWheel.invalidateWheel(false);
                } else {
                    // The target hall is not in the list, so the task cancels itself and no
                    // categories are loaded. onCancelled then moves the chain on.
                    this.cancel(false);
                }
            }

        }

        /**
         * Clearing hallTask lets startNextTask start a new hall load if hallPending was set again
         * in the meantime.
         */
        @Override
        protected void onCancelled() {
            StandPickerDialog.this.hallTask = null;
            StandPickerDialog.this.startNextTask();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            this.onCategoriesLoaded(result);
        }

        @Override
        protected Cursor doInBackground(String... params) {
            return this.loadCategories(params);
        }
    }

    /**
     * Supplies the title and the set-up and text of the extra buttons, and receives the picker's
     * results. The PickerAction returned by onStandSelected decides what the dialog does after OK.
     */
    public interface PickerCallback {
        boolean showPrimary();

        String getPrimaryActionText();

        PickerAction getPrimaryAction();

        boolean showSecondary();

        void onAltAction();

        PickerAction onStandSelected(String standId, String key, String label);

        void onPickerCancelled();

        String getTitle();
    }

    /**
     * DISMISS closes the dialog, ENTER_WAIT_MODE locks it and shows the progress bar, and IGNORE
     * leaves it unchanged.
     */
    public enum PickerAction {
        DISMISS,
        IGNORE,
        ENTER_WAIT_MODE
    }
}
