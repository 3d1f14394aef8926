package app.prefs;

import android.content.BroadcastReceiver;

public abstract class StepCountReceiver extends BroadcastReceiver {
}
