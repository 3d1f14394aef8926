/*
 * Binds a lecture row in the talk list: title, a time-and-location line, a category label, an
 * optional logo, background colour or gradient, a mode icon and, when event registration is
 * configured, a registration badge. bind does everything in one pass and calls bindTimeRange and
 * bindAlertBadge after the colour, icon and image steps; each helper touches only its own views.
 * Title and time text turn light grey once the lecture's end date has passed. A positive mode
 * value from the constructor overrides the icon chosen by item type, and the package constructor
 * passes -1 so the item type decides.
 */
package app.list;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.agenda.CompanyAppointment;
import app.agenda.Lecture;
import app.agenda.PrivateTalk;
import app.contacts.Appointment;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.model.Item;
import app.reservation.RegistrationState;
import app.reservation.ReservationManager;
import app.util.AppUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.GradientTextView;

import java.io.File;
import java.util.Date;

/**
 * Talk-Listenelement
 */
public final class TalkListItemHolder extends ActionItemHolder {

    private final TextView titleView;
    private final TextView timeView;
    private final GradientTextView statusTextView;

    private final ImageView imageView;

    /**
     * Carries the lecture's colour or vertical gradient; it is hidden at construction when
     * isL0Enabled returns false.
     */
    private final View backgroundView;

    private final ImageView iconAlert;
    private final TextView textAlert;

    /**
     * Drawable resource id for the mode image when positive; zero or below lets bind choose the
     * icon by item type.
     */
    private final int mode;
    private final View colorDivider;

    private final LinearLayout itemBg;

    TalkListItemHolder(View v) {
        this(v, -1);
    }

    public TalkListItemHolder(View v, int mode) {
        super(v, 5);
        titleView = v.findViewById(R.id.talk_title);
        timeView = v.findViewById(R.id.time);
        statusTextView = v.findViewById(R.id.status);
        imageView = v.findViewById(R.id.talk_image);
        backgroundView = v.findViewById(R.id.background);
        iconAlert = v.findViewById(R.id.calendarIcon);
        textAlert = v.findViewById(R.id.calendarText);
        itemBg = v.findViewById(R.id.white_space);
        colorDivider = v.findViewById(R.id.right_divider);
        if (!EyeGuideCFApp.getInstance().isL0Enabled())
            backgroundView.setVisibility(View.GONE);
        this.mode = mode;
    }

    /**
     * Zeigt Status-Icon und Hinweistext der Anmeldung zum Vortrag
     *
     * @param lecture Vortrag, für den Icon und Text anzuzeigen sind
     */
    private void bindAlertBadge(Lecture lecture) {
        // With no registration for the lecture id, both the icon and the hint text are hidden.
        final RegistrationState registration = ReservationManager.getRegistration(lecture.getId());
        if (registration == null) {
            iconAlert.setVisibility(View.GONE);
            textAlert.setVisibility(View.GONE);
        } else {

            // resId stays 0 for a null status or one outside red, green and yellow, and then the
            // icon view is not changed.
            int resId = 0;
            ReservationManager.ReservationStatus state = registration.getStatus();
            if (state != null) {
                switch (state) {
                    case RED:
                        resId = R.drawable.cal_red;
                        break;
                    case GREEN:
                        resId = R.drawable.cal_green;
                        break;
                    case YELLOW:
                        resId = R.drawable.cal_yellow;
                        break;
                }
                if (resId != 0) {
                    iconAlert.setVisibility(View.VISIBLE);
                    iconAlert.setImageDrawable(ContextCompat.getDrawable(iconAlert.getContext(), resId));
                }
            }

            // The hint text is shown exactly when the registration reports isRegistered,
            // regardless of the status colour.
            if (registration.isRegistered()) {
                textAlert.setVisibility(View.VISIBLE);
            } else {
                textAlert.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only a non-empty single logo yields a file; otherwise the method returns null, and bind then
     * hides the image view.
     */
    private File resolveImageFile(Lecture lecture) {
        String speakerImage = lecture.getSingleLogo();
        if (!TextUtils.isEmpty(speakerImage)) {
            return FileStorage.INSTANCE.getEventFile(speakerImage);
        }
        return null;
    }

    /**
     * Setzt Zeit und Ort des Vortrags
     * Hervorgehobene Vorträge werden als HTML hervorgehoben gesetzt
     * Reine Online-Vorträge zeigen statt der Zeit einen Hinweis, dabei werden
     * die Ortsangabe und ein Separator ausgelassen
     *
     * @param lecture Vortrag, für den Zeit und Ort gesetzt werden sollen
     */
    private void bindTimeRange(Lecture lecture) {
        CharSequence timeText;
        String locationText = lecture.getLocationLabel();

        final Date beginDate = lecture.getBeginDate();
        final Date endDate = lecture.getEndDate();
        boolean html = false;

        // The time part has three cases. A highlighted lecture wraps the formatted range in the
        // strong string resource and is marked as HTML. An online-only lecture replaces the range
        // with the online-only string, drops the location and is also marked as HTML. Any other
        // lecture keeps the plain formatted range.
        timeText = AppUtils.formatDateRangeIncludingDate(beginDate, endDate, true);
        if (lecture.isHighlighted()) {
            timeText = EyeGuideCFApp.getInstance().getString(R.string.strong, timeText);
            html = true;
        } else if (lecture.isOnlineOnly()) {
            timeText = EyeGuideCFApp.getInstance().getString(R.string.online_only);
            locationText = null;
            html = true;
        }

        // A remaining location is appended after " - " and wrapped in the strong resource when the
        // lecture has a warning. For example, an ordinary lecture at "Hall 2" with a warning gives
        // the range, " - " and the wrapped location, and the whole line is then parsed as HTML.
        if (!TextUtils.isEmpty(locationText)) {
            if (lecture.hasWarning()) {
                html = true;
                locationText = EyeGuideCFApp.getInstance().getString(R.string.strong, locationText);
            }
            timeText = timeText + " - " + locationText;
        }

        CharSequence text = timeText;
        if (html) {
            // Every path marked as HTML yields a String, either from getString or from
            // concatenation with a String, so the cast holds.
            text = Html.fromHtml((String)timeText);
        }
        ListItemUtils.setTextOrHide(text, timeView);
    }

    @Override
    protected void loadImage(Item item) {
        File inputFile = resolveImageFile((Lecture) item);
        ListItemUtils.loadFileInto(inputFile, imageView);
    }

    @Override
    public void bind(Item item) {
        int textColor;
        // compareTo returns zero or less while now is not after the end date, so text stays black
        // up to and including the end and turns light grey afterwards.
        if (new Date().compareTo(((Lecture) item).getEndDate()) <= 0) {
            textColor = Color.BLACK;
        } else {
            textColor = Color.LTGRAY;
        }

        this.item = (Lecture) item;
        Lecture lecture = (Lecture) item;
        int color = lecture.getColor();
        int[] colors = lecture.getColors();

        // Two or more colours give a top-to-bottom gradient; otherwise the drawable is cleared,
        // and the plain colour is set further down.
        if (colors != null && colors.length > 1) {
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradient.setCornerRadius(0f);
            backgroundView.setBackgroundDrawable(gradient);
        } else {
            backgroundView.setBackgroundDrawable(null);
        }

        // Bei weißer Hintergrundfarbe wird die Kategorie ohne Hintergrund dargestellt
        if (color == Color.WHITE) {
            statusTextView.setTextColor(ContextCompat.getColor(getItemView().getContext(), R.color.WarningHigh));
            statusTextView.setBackgroundGradient(null);
            statusTextView.setPaddingLeft(0);
            // Setting color to transparent here also leaves the background view transparent for a
            // white lecture in the later single-colour step.
            color = Color.TRANSPARENT;
        } else {
            if (colors != null && colors.length > 1) {
                statusTextView.setBackgroundGradient(colors);
            } else {
                statusTextView.setBackgroundColor(color);
            }
            // The left padding copies the right padding so the filled label is even on both sides;
            // the white case uses zero because it has no fill.
            statusTextView.setPaddingLeft(statusTextView.getPaddingRight());
        }

        // Runs only in the single-colour case, to match the branch above that cleared the
        // drawable.
        if (colors == null || colors.length <= 1) {
            backgroundView.setBackgroundColor(color);
        }

        // The mode icon follows a fixed precedence: an explicit mode resource, then the
        // PrivateTalk, Appointment and CompanyAppointment icons, then flag 2, which hides the icon
        // but keeps its space, and finally bindMode for everything else.
        if (!isTouchEnabled()) {
            getModeImage().setVisibility(View.VISIBLE);
            setClickEnabled(false);
            if (mode > 0) {
                getModeImage().setImageResource(mode);
            } else if (item instanceof PrivateTalk) {
                getModeImage().setImageResource(R.drawable.private_event);
            } else if (item instanceof Appointment) {
                Appointment appointment = (Appointment) item;
                // Statuses other than requested, cancelled and confirmed keep the private event
                // icon, and the company appointment branch below follows the same rule.
                int resId = R.drawable.private_event;
                switch (appointment.getStatus()) {
                    case MAStatusRequested:
                        resId = R.drawable.appointment_requested;
                        break;
                    case MAStatusCancelled:
                        resId = R.drawable.appointment_cancelled;
                        break;
                    case MAStatusConfirmed:
                        resId = R.drawable.appointment_confirmed;
                        break;
                }
                getModeImage().setImageResource(resId);
            } else if (item instanceof CompanyAppointment) {
                CompanyAppointment appointment = (CompanyAppointment) item;
                int resId = R.drawable.private_event;
                switch (appointment.getStatus()) {
                    case CAStatusRequested:
                        resId = R.drawable.appointment_requested;
                        break;
                    case CAStatusCancelled:
                        resId = R.drawable.appointment_cancelled;
                        break;
                    case CAStatusConfirmed:
                        resId = R.drawable.appointment_confirmed;
                        break;
                }
                getModeImage().setImageResource(resId);
            } else if (lecture.hasFlag(2)) {
                getModeImage().setVisibility(View.INVISIBLE);
            } else {
                bindMode();
            }
        }

        // Kategorie
        ListItemUtils.setGradientTextOrHide(lecture.getCategory(), statusTextView);

        // Flag 16 tints the whole row with the default colour; any other lecture gets transparent,
        // so the tint is reset on each bind.
        itemView.setBackgroundColor(lecture.hasFlag(16) ? getDefaultColor() : Color.TRANSPARENT);

        File imageFile = resolveImageFile((Lecture) item);
        if (imageFile == null) {
            imageView.setVisibility(View.GONE);
        } else {
            // A synchronous load is tried first, and the async loader is started only when it
            // reports failure.
            boolean loaded = ListItemUtils.loadFileInto(imageFile, imageView);
            if (!loaded) {
                loadImageAsync(imageFile, item);
            }
        }
        titleView.setText(lecture.getTitleText());

        titleView.setTextColor(textColor);
        timeView.setTextColor(textColor);

        // Row clickability follows flag 2, the same flag that hides the mode icon above.
        if (lecture.hasFlag(2)) {
            itemView.setClickable(true);
        } else {
            itemView.setClickable(false);
        }

        bindTimeRange((Lecture)item);

        // Without a registration URL, both badge views are hidden, so a recycled row shows no
        // badge.
        if (FeatureConfig.hasEventRegistrationUrl()) {
            bindAlertBadge((Lecture)item);
        } else {
            iconAlert.setVisibility(View.GONE);
            textAlert.setVisibility(View.GONE);
        }

        // The per-item divider applies only when the default divider is off and the item divider
        // is on.
        final boolean isTalkListItemDividerEnabled = !FeatureConfig.isDefaultTalkListDividerEnabled() && FeatureConfig.isTalkListItemDividerEnabled();
        if (itemBg != null) {
            try {
                Resources r = itemView.getResources();
                // A positive configured spacing in dp is converted to pixels and set as equal top
                // and bottom padding; for example, 8 dp at density 2 gives 16 px. Without spacing,
                // an active item divider on an unflagged lecture sets only the bottom padding to
                // 10 dp. In any other case the padding is not changed.
                if (FeatureConfig.getTalkListItemSpacing() > 0) {
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FeatureConfig.getTalkListItemSpacing(), r.getDisplayMetrics());
                    itemBg.setPadding(itemBg.getPaddingLeft(), px, itemBg.getPaddingRight(), px);
                } else {
                    if (isTalkListItemDividerEnabled && !lecture.isFlagged()) {
                        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
                        itemBg.setPadding(itemBg.getPaddingLeft(), itemBg.getPaddingTop(), itemBg.getPaddingRight(), px);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logError("Error while applying Talk List Item Spacing: " + e.getMessage());
            }
        }
        // The divider is changed only when the view exists and the item divider is active, and it
        // is visible only for flagged lectures.
        if (colorDivider != null && isTalkListItemDividerEnabled) {
            if (lecture.isFlagged()) {
                colorDivider.setVisibility(View.VISIBLE);
            } else {
                colorDivider.setVisibility(View.GONE);
            }
        }
    }

}
