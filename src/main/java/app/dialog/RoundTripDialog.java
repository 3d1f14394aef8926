/*
 * Shows progress while a RoundTripCalculator runs in an AsyncTask and passes the outcome to a
 * RoundTripListener. onStart starts the task once, and onDestroy cancels it, so closing the dialog
 * stops the work. The calculation reports progress through the task: integers move the bar,
 * strings replace the status text and a boolean reveals a skip button that sets a flag on the
 * task. The result given to the listener is either the calculated list or the exception that was
 * thrown.
 */
package app.dialog;

import app.featureconfig.AppLog;
import app.route.RoundTripCalculator;
import app.route.RouteNode;
import app.util.AnalyticsTracker;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.R;

import java.util.ArrayList;

public class RoundTripDialog extends DialogFragment {
    /**
     * Must be set before the task finishes, since onPostExecute calls it unconditionally.
     */
    RoundTripListener listener;

    public void setListener(RoundTripListener listener) {
        this.listener = listener;
    }

    public void setCalculation(RoundTripCalculator calculation) {
        this.calculation = calculation;
    }

    /**
     * Must be set before the view is created, because onCreateView reads the start node name from
     * it.
     */
    private RoundTripCalculator calculation;

    public interface RoundTripListener {
        void onRoundTripFinished(RoundTripDialog dialog, Object result);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.round_trip_dialog, container, false);
        TextView tv = view.findViewById(R.id.round_trip_progress_message);
        tv.setText(getString(R.string.wait_for_round_trip, calculation.getStartNode().getName()));
        Button skipButton = view.findViewById(R.id.round_trip_progress_skip);
        // Hidden until the calculation publishes a Boolean progress value.
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only raises a flag; the calculation must poll isSkipRequested on the task it was
                // given.
                task.setSkipRequested(true);
            }
        });
        Button cancelButton = view.findViewById(R.id.round_trip_progress_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing destroys the fragment, which cancels the running task in onDestroy.
                dismiss();
            }
        });
        return view;
    }

    /**
     * Null until onStart creates it, and null again after onDestroy.
     */
    RoundTripTask task;

    @Override
    public void onDestroy() {
        super.onDestroy();
        task.cancel(true);
        task = null;
    }

    @Override

    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Guards against starting a second calculation when the dialog is started again, for
        // example after returning from the background.
        if (task != null) {
            return;
        }
        ProgressBar progress = getView().findViewById(R.id.round_trip_progress_bar);
        TextView status = getView().findViewById(R.id.round_trip_progress_status);
        Button skip = getView().findViewById(R.id.round_trip_progress_skip);
        task = new RoundTripTask(progress, status, skip);
        AppLog.logInfo("starting round-trip calculation");
        // The serial executor runs round-trip tasks one at a time; the activity becomes objects[0]
        // in doInBackground.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, getActivity());
    }

    public final class RoundTripTask extends AsyncTask {
        private final ProgressBar progressBar;
        private final TextView statusText;
        private final Button skipButton;
        private boolean skipRequested;
        /**
         * Measured only for successful runs and sent to analytics.
         */
        private long runTimeInMs;

        public RoundTripTask(ProgressBar progressBar, TextView statusText, Button skipButton) {
            this.progressBar = progressBar;
            this.statusText = statusText;
            this.skipButton = skipButton;
        }

        public boolean isSkipRequested() {
            return skipRequested;
        }

        public void setSkipRequested(boolean skipRequested) {
            this.skipRequested = skipRequested;
        }

        public void publishUpdate(Object... values) {
            // Public wrapper so the calculator, which holds this task, can reach the protected
            // publishProgress.
            publishProgress(values);
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                long start = System.currentTimeMillis();
                // The task passes itself so the calculation can publish updates and check the skip
                // flag.
                ArrayList result = calculation.calculate((Context) objects[0], this);
                runTimeInMs = System.currentTimeMillis() - start;
                return result;
            } catch (Exception ex) {
                // The exception is returned as the result instead of thrown, so the listener can
                // tell failure from success by type.
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Analytics is recorded only for a list result, using the waypoint count, the first
            // route node's name and the run time.
            if (result instanceof ArrayList) {
               ArrayList route = (ArrayList) result;
               AnalyticsTracker.getInstance().trackRoundtrip(calculation.getWaypoints().size(), ((RouteNode) route.get(0)).getNode().getName(), runTimeInMs);
            }
            listener.onRoundTripFinished(RoundTripDialog.this, result);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Each value is handled by type, so one publish call can update the bar, the status
            // and the skip button together.
            for (Object o : values) {
                if (o instanceof Integer) {
                    progressBar.setProgress((Integer) o);
                } else if (o instanceof String) {
                    statusText.setText((String) o);
                } else if (o instanceof Boolean) {
                    skipButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
