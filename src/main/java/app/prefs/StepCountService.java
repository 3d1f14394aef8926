package app.prefs;

import android.app.Service;

public abstract class StepCountService extends Service {
}
