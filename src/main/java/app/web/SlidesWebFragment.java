/*
 * Web page that, when its uri has slides=1, fills the page's slide area with upcoming lectures
 * through JavaScript calls. Once the page finishes loading, and on each resume after that,
 * updateSlides queries lectures by theme or without a theme filter and keeps the upcoming ones.
 * For a new start time it calls clearSlides, then addSession for each lecture sharing the first
 * start time, then showSlides; with no upcoming lectures it calls hideSlides. lastSlideDate stops
 * the same group from being sent twice, and selectedDate, set through the onNextStart callback,
 * supplies a fallback day.
 */
package app.web;

import app.agenda.FilteredTalkProvider;
import app.agenda.Lecture;
import app.agenda.LectureByThemeQuery;
import app.agenda.LectureQuery;
import app.model.ViewMode;
import app.util.AppUtils;
import app.util.ColorUtils;
import app.util.StringUtils;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Date;

public class SlidesWebFragment extends PlaceholderWebFragment implements FilteredTalkProvider.TalkFilterListener {

    private boolean slidesEnabled = false;
    private String slidesTheme = null;
    private boolean pageLoaded = false;
    /**
     * Start time of the group last sent to the page; onPageFinished resets it because a freshly
     * loaded page holds no slides.
     */
    private Date lastSlideDate = null;
    private Date selectedDate = null;

    private void updateSlides() {
        LectureQuery query = null;
        if (!TextUtils.isEmpty(slidesTheme)) {
            query = new LectureByThemeQuery(slidesTheme);
        } else {
            query = new LectureQuery();
        }
        // This fragment is passed as the listener, which is the route by which onNextStart can set
        // selectedDate.
        FilteredTalkProvider provider = new FilteredTalkProvider(null, FilteredTalkProvider.FilterMode.MODE_UPCOMING, query, this);
        ArrayList<Lecture> lectures = provider.getTalks(ViewMode.DETAIL);

        // Fallback when nothing upcoming is found: the same query for selectedDate with no filter
        // mode and no listener.
        if (lectures.size() == 0 && selectedDate != null) {
            provider = new FilteredTalkProvider(selectedDate, FilteredTalkProvider.FilterMode.MODE_NONE, query, null);
            lectures = provider.getTalks(ViewMode.DETAIL);
        }

        final ArrayList<Lecture> upcoming = new ArrayList<Lecture>();
        final Date currentDate = new Date();
        for (Lecture lecture : lectures) {
            // Kept only if the lecture has no parent, is not cancelled and begins strictly after
            // now.
            if (!lecture.hasParent() && !lecture.isCancelled() && lecture.getBeginDate().after(currentDate)) {
                upcoming.add(lecture);
            }
        }

        // Only the leading run of lectures sharing the first one's begin date is sent. For begin
        // times 10:00, 10:00, 11:00 the first two are added and the loop stops at 11:00.
        if (upcoming.size() > 0) {
            Date startDate = null;
            for (Lecture lecture : upcoming) {
                if (startDate != null) {
                    if (!startDate.equals(lecture.getBeginDate())) {
                        // prevent showing lectures at different times
                        break;
                    }
                } else {
                    startDate = lecture.getBeginDate();
                    // If that start time equals the last group sent, the loop stops before any
                    // clear or add, and only showSlides is called again.
                    if (lastSlideDate == null || !lastSlideDate.equals(startDate)) {
                        lastSlideDate = startDate;
                        webView.loadUrl("javascript: clearSlides();");
                    } else {
                        break;
                    }
                }

                String startTime = AppUtils.formatDateRangeIncludingDate(lecture.getBeginDate(), lecture.getEndDate(), false);

                // Stays null when the lecture colour is -1; otherwise black on light colours and
                // white on dark ones.
                String textColorCss = null;
                final int lecColor = lecture.getColor();
                if (lecColor != -1)
                    textColorCss = ColorUtils.isLightColor(lecColor) ? "black" : "white";

                // Every argument goes through StringUtils.quoteJs, including a null textColorCss.
                final String js = String.format("javascript: addSession(%s, %s, %s, %s, %s, %s, %s);",
                        StringUtils.quoteJs(lecture.getId()),
                        StringUtils.quoteJs(lecture.getCategory()),
                        StringUtils.quoteJs(lecture.getTitle()),
                        StringUtils.quoteJs(startTime),
                        StringUtils.quoteJs(lecture.getLocationLabel()),
                        StringUtils.quoteJs(lecture.getColorCss()),
                        StringUtils.quoteJs(textColorCss));

                webView.loadUrl(js);
            }
            webView.loadUrl("javascript: showSlides();");
        } else {
            webView.loadUrl("javascript: hideSlides();");
        }
    }

    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.createWebView(inflater, container, savedInstanceState);
        // Only the exact value "1" enables slides; "true" or a missing parameter leaves them off.
        slidesEnabled = uri.getQueryParameter("slides") != null && uri.getQueryParameter("slides").equals("1");
        slidesTheme = uri.getQueryParameter("slidesTheme");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Waits for the first page load, because the page's slide functions exist only once it has
        // loaded.
        if (slidesEnabled && pageLoaded) {
            updateSlides();
        }
    }

    @Override
    protected void onPageFinished(WebView view) {
        // The flag and the date reset come before updateSlides so the whole group is sent again to
        // the new page.
        pageLoaded = true;
        lastSlideDate = null;
        if (slidesEnabled) {
            updateSlides();
        }
        super.onPageFinished(view);
    }

    @Override
    public void onNextStart(Date lecture) {

        selectedDate = lecture;
    }
}
