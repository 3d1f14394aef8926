/*
 * Base for calendar screens built on the web-fragment lifecycle. createWebView inflates the
 * subclass layout, finds its CalendarView, routes entry clicks to this fragment and then lets
 * setupViews finish the views. preloadData asks the subclass for an entry source. onPostRefresh
 * hands that source to the calendar view together with whatever createSavedState returns.
 * Subclasses supply layout, views, source and saved state through the four abstract methods.
 */
package app.calendar;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;

import app.web.BaseWebFragment;

public abstract class CalendarFragment extends BaseWebFragment
        implements CalendarView.OnTalkEntryClickListener {
    /**
     * Twelve fallback column colors, picked by column position modulo the array length, so
     * position 13 gets the second color.
     */
    protected static final int[] DAY_COLORS = {Color.parseColor("#e32322"), Color.parseColor("#2a71b0"),
            Color.parseColor("#fdc60b"), Color.parseColor("#c4037d"), Color.parseColor("#0696bb"),
            Color.parseColor("#f18e1c"), Color.parseColor("#6d398b"), Color.parseColor("#008e5b"),
            Color.parseColor("#ea621f"), Color.parseColor("#444e99"), Color.parseColor("#8cbb26"),
            Color.parseColor("#f4e500")};
    /**
     * Stays null until preloadData has run, and is null whenever createAdapter returns null;
     * onPostRefresh leaves the calendar view untouched in that case.
     */
    private CalendarView.EntrySource adapter;
    private CalendarView calendarView;
    private Toast toast = null;

    protected abstract Bundle createSavedState();

    protected abstract CalendarView.EntrySource createAdapter();

    protected abstract int getLayoutRes();

    protected abstract void setupViews(View rootView, Bundle savedInstanceState);

    protected CalendarView getCalendarView() {
        return calendarView;
    }

    @Override
    public int getLayoutResId() {
        // The layout is inflated in createWebView from getLayoutRes, not from this id.
        return 0;
    }

    @Override
    protected View createWebView(LayoutInflater layoutInflater, ViewGroup container, Bundle state) {
        View result = layoutInflater.inflate(getLayoutRes(), container, false);
        calendarView = result.findViewById(R.id.calendarView);
        calendarView.setOnTalkEntryClickedListener(this);
        setupViews(result, state);
        return result;
    }

    @Override
    protected boolean isPreloadNeeded() {
        return true;
    }

    @Override
    protected void onPostRefresh() {
        if (adapter != null) {
            calendarView.setDataSource(adapter, createSavedState());
        }
    }

    @Override
    protected void preloadData() {
        adapter = createAdapter();
    }

    @Override
    public void configureMenu(Menu menu) {
    }

    @Override
    public void onTabClicked(String tag) {
        // Cancelling the previous toast lets a quick second tab click replace its message instead
        // of queuing behind it.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getContext(), tag, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public boolean isSplashAllowed() {
        return false;
    }

    @Override
    protected boolean shouldPreload() {
        return true;
    }
}
