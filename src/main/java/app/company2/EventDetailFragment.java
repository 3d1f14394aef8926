/*
 * Shows the detail screen for one agenda event: it loads the event named in the URI, fills in its
 * header, date, room, speakers, tags, related stands, downloads and gallery, and lets the visitor
 * reserve a seat, rate the event and vote. createWebView builds and wires the views, and
 * preloadData gathers repository and loader results into fields. onPreload then binds those fields
 * to the views and finishes with reserveIfPending, so a registration carried in the URI is sent
 * only after the screen exists. Reservation state comes from ReservationManager and is redrawn
 * through the handler. Ratings, chosen answers, comment drafts and the submitted flag are kept in
 * app preferences under keys built from the app version name and the event id.
 */
package app.company2;

import app.util.AppUris;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.CardViewBuilder;
import app.util.DeepLinkRouter;
import app.util.IntentFactory;

import app.gallery.GalleryItemClickListener;

import app.agenda.CompanyAppointment;
import app.agenda.Lecture;
import app.agenda.TopicGroup;

import app.model.BaseEntity;
import app.model.BitUtils;
import app.model.FlaggedEntity;
import app.model.ViewMode;

import app.content.ReviewQueue;
import app.dialog.NameInputDialog;
import app.dialog.AlertDialogs;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.help.ViewFinder;
import app.net.ResponseCallback;
import app.oauth.SyncManager;
import app.db.query.Stand;
import app.reservation.RegistrationState;
import app.reservation.ReservationManager;
import app.ticket.Ticket;

import ratings.RatingChoice;
import ratings.RatingChoiceLoader;

import contacts.LectureMembers;
import contacts.Person;


import ratings.Rating;
import ratings.RatingLoader;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.GradientTextView;
import de.teldatix.android.eyeguidecf.views.SectionHeaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/* Fragment de détail d'un événement : réservation, évaluations et liens associés */
public class EventDetailFragment extends AbstractDetailFragment implements View.OnClickListener {
    ////////////////////////////////////Déclarations des variables membres////////////////////////////////////
    protected Lecture event;
    /**
     * Speakers from the repository when speakers are enabled; for a company appointment,
     * preloadData replaces this with a one-element list holding the appointment's person, or
     * leaves the earlier result when there is none.
     */
    protected List speakers;
    /**
     * Stands shown as related link cards: the appointment's company for a CompanyAppointment,
     * otherwise every stand found for the event id; may stay null.
     */
    private List relatedLinks;
    /**
     * Rating questions for the event, loaded only when ratings are enabled; null otherwise, which
     * makes bindReviewSection skip the whole review section.
     */
    private List ratingQuestions;
    /**
     * Maps a rating id to its non-empty list of RatingChoice; created lazily, so it stays null
     * when no question has choices and every question then gets a five-button scale.
     */
    private Map answersByQuestion;
    private TextView reserveButton;
    private Button dateButton;
    private Button dateDetailButton;
    private Button shareButton;
    private View linkView;
    private Button addToCalendarButton;
    private Button contactButton;
    private TextView reservationTextView;
    private Button calendarButton;
    private GradientTextView headerTextView;
    /**
     * Parent lecture looked up by getParentId; it is only loaded when the event has a parent, and
     * onPreload reads it only in that same case.
     */
    private Lecture organizer;
    private Button organizerButton;
    private TextView subtitleView;
    /**
     * Becomes true once bindReviewSection has added the rows, so a later onPreload does not insert
     * the same rows a second time.
     */
    private boolean reviewsSubmitted = false;
    /**
     * Ids of the five scale buttons in one rating row; index i stands for score i + 1 in
     * createRatingRow.
     */
    private final int[] ratingButtonIds = new int[5];
    /**
     * True when the stored or fetched registration says the visitor is registered; it switches the
     * reserve button to cancelling and allows the registration HTML to show.
     */
    boolean reservationActive;
    /**
     * Ticket parsed from the eventRegistration query parameter; reserveIfPending sends it, and
     * clearRegistration drops it again.
     */
    private Ticket pendingRegistration;
    private WebView registrationWebView;
    /**
     * Last reservation request started here; onStop cancels it if it is still running.
     */
    private AsyncTask activeTask;
    /**
     * Holds the event-not-found alert so onPreload shows it only once per fragment.
     */
    protected AlertDialog alertDialog;
    private ObjectAnimator pulseAnimator;

    {
        // Fills the button ids in order; createRatingRow walks this array from index 0 to 4 and
        // both scores and filled images depend on that order.
        ratingButtonIds[0] = R.id.room0;
        ratingButtonIds[1] = R.id.room1;
        ratingButtonIds[2] = R.id.room2;
        ratingButtonIds[3] = R.id.room3;
        ratingButtonIds[4] = R.id.room4;
    }

    /**
     * Detects a plain tap on the description web view and opens the other-language text through
     * openLink.
     */
    private class LinkTouchListener implements View.OnTouchListener {
        long downTime;
        float downX;
        float downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the down and up actions matter; moves and cancels leave the saved down position
            // unchanged.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = event.getEventTime();
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Touch slop in pixels for this device; a finger that moves further than this
                    // on either axis is treated as a drag, not a tap.
                    final int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    // A tap must end before the long-press timeout and stay within the slop on
                    // both axes; for example, with a slop of 8 pixels, a 12 pixel horizontal move
                    // opens nothing.
                    if (event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()
                            && Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                        openLink();
                    }
                    break;
            }

            // Always returns false so the web view still receives and handles the touch itself.
            return false;
        }
    }
    /* Rappel de base affichant les erreurs de réservation */
    abstract class ErrorCallback implements ResponseCallback {

        /**
         * Subclasses supply the success handling; both error paths do nothing once the fragment
         * has no context, because showError needs one to build its dialog.
         */
        @Override
        public void onError(Exception e) {
            if (EventDetailFragment.this.getContext() != null) {
                showError(getString(R.string.reservation_fail));
            }
        }

        @Override
        public void onHttpError(int code, String message) {
            if (EventDetailFragment.this.getContext() == null) {
                return;
            }
            // Codes below 100 are not HTTP statuses, so the message passed along is shown as it
            // is; a real status such as 404 or 500 shows the generic reservation failure text
            // instead.
            if (code < 100) {
                showError(message);
            } else {
                showError(getString(R.string.reservation_fail));
            }
        }
    }

    //////////////////////////////////////////////Methodes//////////////////////////////////////////////
    /* Gérer le clic sur le bouton de réservation */
    private void onReservationClicked() {
        // Cached registration for this event, used to tell a refused (RED) attempt apart from no
        // attempt at all.
        final String id = event.getId();
        RegistrationState reservationStatus = ReservationManager.getRegistration(id);

        // Three outcomes: an active reservation is cancelled, a refused one is retried through
        // startReservation, and otherwise the visitor registers either on the bookmark URI or by
        // typing a name.
        if (reservationActive) {
            checkReservation(id);
        } else if (reservationStatus != null && reservationStatus.getStatus() == ReservationManager.ReservationStatus.RED) {
            startReservation(id, true);
        } else {
            if (FeatureConfig.hasEventRegistration()) {
                listener.openUri(AppUris.bookmarkUri(id));
            } else {
                // Without the event registration feature, the first and last names come from a
                // dialog and are sent with an empty email and no organization.
                promptName(new NameInputDialog.NameInputListener() {
                    @Override
                    public void onNamesEntered(final String firstName, final String lastName) {
                        // Calls onCancelled first so the keyboard is hidden 250 ms later, as it is
                        // when the dialog is dismissed.
                        onCancelled();
                        reserve(id, firstName, lastName, "", null);
                    }

                    @Override
                    public void onCancelled() {
                        handler.postDelayed(hideKeyboardRunnable, 250);
                    }
                });
            }
        }
    }

    /* Enregistrer les notes et les commentaires des visiteurs*/
    private void submitReviews(final Button submitButton, final EditText commentField) {
        // checkTimeWindow returns true when it is still too early and has already shown a dialog;
        // then nothing is saved or sent.
        if (checkTimeWindow()) {
            return;
        }
        int i = 0;
        // The button becomes a disabled thank-you label before anything is stored, so a second tap
        // cannot queue the same review twice.
        submitButton.setText(getString(R.string.thank_you));
        submitButton.setTextColor(ContextCompat.getColor(getContext(), R.color.light_blue));
        submitButton.setBackgroundColor(Color.rgb(255, 255, 255));
        submitButton.setEnabled(false);

        // One slot per question, in the order of ratingQuestions. A slot holds a score of 1 to 5,
        // a choice id, the digit-packed ids of a multi-choice answer, or 0 when unanswered.
        long[] ratings = new long[ratingQuestions.size()];
        for (Iterator it = ratingQuestions.iterator(); it.hasNext(); i++) {
            final Rating rating = (Rating) it.next();
            final long l = EyeGuideCFApp.getInstance().getLongPrefOrDefault(getReviewKey(event, rating), 0L);
            ratings[i] = Long.valueOf(l);
            // Unanswered questions keep 0 in the array but are not reported to analytics.
            if (l == 0L) {
                continue;
            }

            AnalyticsTracker.getInstance().trackReview(rating, event, l);
        }

        String comment = null;

        // 32 : l'événement accepte un commentaire
        if (event.hasFlag(32)) {

            final CharSequence charSequence = commentField.getText();
            commentField.setEnabled(false);
            if (charSequence.length() > 0) {
                comment = charSequence.toString();
                AnalyticsTracker.getInstance().trackComment(event, comment);
            }
        }

        // The done flag written after queuing hides the review section on later screens and makes
        // the scale touch handler ignore input, for this app version only because the key contains
        // the version name.
        ReviewQueue.getInstance().addReview(event.getId(), ratings, comment);
        EyeGuideCFApp.getInstance().setBooleanPref(getReviewDoneKey(event), true);
    }

    /* Afficher les liens associés à l'événement */
    private void bindRelatedLinks(final LayoutInflater inflater, final View view) {
        // Nothing is shown when there are no stands; the links layout keeps whatever visibility it
        // had.
        if (relatedLinks == null || relatedLinks.isEmpty()) {
            return;
        }
        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linksLayout);
        // Keeps the first child and removes every later one, so binding again replaces the cards
        // instead of adding duplicates.
        final int childCount = linearLayout.getChildCount();
        if (childCount > 1) {
            linearLayout.removeViews(1, childCount - 1);
        }
        linearLayout.setVisibility(View.VISIBLE);

        final SectionHeaderView header = (SectionHeaderView) view.findViewById(R.id.linksSectionHeader);
        String text;
        // A company appointment shows a booked-by header; other events choose between the singular
        // and plural related-link text by the number of stands.
        if (event instanceof CompanyAppointment) {
            text = this.getString(R.string.booked_by);
        } else {
            text = this.getString(this.relatedLinks.size() == 1 ? R.string.single_related_link : R.string.related_link);
        }
        header.setText(text);

        // Each stand becomes a card with its title and logo; a tap opens the event URI built from
        // the stand's id.
        for (int i = 0; i < this.relatedLinks.size(); i++) {
            final Stand stand = (Stand) this.relatedLinks.get(i);
            final CardViewBuilder cardViewBuilder = new CardViewBuilder(inflater, linearLayout, getResources());
            cardViewBuilder.setTexts(stand.getTitle());
            cardViewBuilder.setImageFile(FileStorage.INSTANCE.getLogoFile(stand.getLogo()));
            final View rootView = cardViewBuilder.getRootView();
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Uri eventUri = AppUris.eventUri(stand.getId());
                    EventDetailFragment.this.listener.openUri(eventUri);
                }
            });
            linearLayout.addView(rootView);
        }
    }

    // Afficher la section d'évaluation si elle n'a pas encore été envoyée
    private void bindReviewSection(final LayoutInflater inflater, final View view) {
        // Skipped when the rows were already added in this fragment, when this event's done flag
        // is set for the current app version, or when there are no questions.
        if (reviewsSubmitted || EyeGuideCFApp.getInstance()
                .getBooleanPrefOrDefault(getReviewDoneKey(event), Boolean.FALSE)
                || ratingQuestions == null || ratingQuestions.size() == 0) {
            return;
        }
        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.reviewsLayout);
        linearLayout.setVisibility(View.VISIBLE);
        // Rows are inserted from index 1, each after the previous one, so the first child of the
        // layout stays first and the children that followed it, such as the submit button, stay
        // after the rows.
        int position = 1;

        for (int i = 0; i < this.ratingQuestions.size(); i++) {
            final Rating rating = (Rating) ratingQuestions.get(i);

            final List<RatingChoice> ratingChoices = (answersByQuestion != null) ? (List<RatingChoice>) answersByQuestion.get(rating.getId()) : null;

            View rowView = null;

            // No choice list means a five-button scale; an empty list skips the question; a
            // flagged question uses check boxes, others a radio group.
            if (ratingChoices == null) {
                rowView = createRatingRow(inflater, linearLayout, rating);
            } else {
                if (ratingChoices.isEmpty()) {
                    continue;
                }
                if (rating.isFlagged()) {
                    rowView = createMultiChoiceRow(inflater, linearLayout, rating, ratingChoices);
                } else {
                    rowView = createSingleChoiceRow(inflater, linearLayout, rating, ratingChoices);
                }
            }

            if (rowView != null) {
                linearLayout.addView(rowView, position);
                position++;
            }
        }

        final TextView commentLabel = (TextView) view.findViewById(R.id.commentLabel);
        final EditText commentField = (EditText) view.findViewById(R.id.commentInput);
        // Flag 32 shows the comment field with any saved draft; the draft is stored when the field
        // loses focus, but only when not empty, so clearing the text keeps the old draft.
        if (event.hasFlag(32)) {
            commentLabel.setVisibility(View.VISIBLE);
            commentField.setVisibility(View.VISIBLE);
            final String stringPref = EyeGuideCFApp.getInstance().getStringPref(getCommentKey(event));
            if (stringPref != null && stringPref.length() > 0) {
                commentField.setText(stringPref);
            }
            commentField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View view, final boolean b) {
                    if (!b) {
                        final CharSequence text = commentField.getText();
                        if (text != null && text.length() > 0) {
                            EyeGuideCFApp.getInstance().setStringPref(getCommentKey(event), text.toString());
                        }
                    }
                }
            });
        }

        // The button is looked up inside the review layout, and the click hands it and the comment
        // field to submitReviews.
        final Button submitButton = (Button) linearLayout.findViewById(R.id.rating_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                submitReviews(submitButton, commentField);
            }

        });

        // Sets the submit button's starting state from the answers already stored for this event.
        updateReviewButton();

        reviewsSubmitted = true;
    }

    /* Ouvrir la fiche de la personne */
    private void onSessionClicked(final Person person, final View view) {
        // Opens the person screen for the tapped speaker; the view argument is not used.
        final Uri uri = AppUris.personIdUri(person.getId());
        this.listener.openUri(uri);
    }

    // Afficher le contenu d'inscription si la réservation est active
    private void loadWebContent() {
        // The registration HTML is shown only while a reservation is active and the feature config
        // holds an entry for this event id; in every other case the web view is hidden.
        if (reservationActive) {
            final Map eventRegistrationData = FeatureConfig.getEventRegistrationData();

            if (eventRegistrationData != null && !eventRegistrationData.isEmpty() && eventRegistrationData.containsKey(event.getId())) {
                showHtmlIn((String) eventRegistrationData.get(event.getId()), R.id.offlineTextView, registrationWebView);
                registrationWebView.setVisibility(View.VISIBLE);
            } else {
                registrationWebView.setVisibility(View.GONE);
            }
        } else {
            registrationWebView.setVisibility(View.GONE);
        }
    }

    // Afficher ou masquer la zone de réservation
    private void showReservationProgress(final boolean b) {
        setLoadingVisible(b);
    }

    // Mettre à jour le bouton et le texte de réservation
    private void setReservationText(final int textId, final StringBuilder sb) {
        // textId is a string resource for the button; the builder holds the explanation text built
        // by updateReservationText.
        reserveButton.setText(textId);
        reservationTextView.setText(sb.toString());
    }

    // Envoyer la demande de réservation
    private void reserve(final String s, final String s2, final String s3, final String s4, final String s5) {
        // Arguments come in the order event id, first name, last name, email, organization, as the
        // callers pass them; the callback also receives the event id.
        final RegisterCallback registerCallback = new RegisterCallback(this, s);
        if (EyeGuideCFApp.getInstance().isNetworkAvailable()) {
            ReservationManager.register(this.getContext(), true, registerCallback, s, s2, s3, s4, s5);
        } else {
            this.showError(this.getString(R.string.reservation_no_network));
        }
        // Runs whether or not the request was sent, so the pending ticket and the
        // eventRegistration URI parameter are never used for a second attempt.
        clearRegistration();
    }

    // Effacer les données d'enregistrement
    private void clearRegistration() {
        // Also strips eventRegistration from this.uri, so a later parseRegistration on the same
        // URI finds nothing to send again.
        this.pendingRegistration = null;
        this.uri = AppUris.withoutQueryParameter(this.uri, "eventRegistration");
    }

    // Clé de préférence : évaluation envoyée
    private String getReviewDoneKey(Lecture lecture) {
        // Built as review_done_, the app version name and the event id joined by underscores, so a
        // new app version name lets the event be reviewed again.
        return "review_done_" + AppUtils.getAppVersionName() + "_" + lecture.getId();
    }

    // Clé de préférence : note d'une question
    private String getReviewKey(Lecture lecture, Rating rating) {
        // One key per event and question: review_, version name, event id and rating id joined by
        // underscores; all three row types store their answer under it as a long.
        return "review_" + AppUtils.getAppVersionName() +
                "_" + lecture.getId() +
                "_" + rating.getId();
    }

    // Lire les données d'inscription passées dans l'URI
    private void parseRegistration(Uri uri) {
        // A missing parameter leaves pendingRegistration as it was; if the Ticket cannot be built,
        // the exception is logged and no ticket is kept.
        if (uri != null) {
            try {
                String eventRegistrationCode = uri.getQueryParameter("eventRegistration");
                if (eventRegistrationCode != null) {
                    pendingRegistration = new Ticket(eventRegistrationCode);
                }
            } catch (Exception e) {
                AppLog.logWarningThrowable(e);
            }
        }
    }

    // Basculer entre la zone de réservation et la mise en page par défaut
    final void setLoadingVisible(final boolean b) {
        // true shows the reservation buttons and makes the main layout INVISIBLE, which keeps its
        // space; false hides the buttons completely with GONE and shows the main layout again.
        if (b) {
            this.rootView.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
            this.rootView.findViewById(R.id.linear_layout).setVisibility(View.INVISIBLE);
        } else {
            this.rootView.findViewById(R.id.buttons_layout).setVisibility(View.GONE);
            this.rootView.findViewById(R.id.linear_layout).setVisibility(View.VISIBLE);
        }
    }

    // Creer une ligne pour les reviews
    private View createRatingRow(LayoutInflater inflater, LinearLayout container, final Rating rating) {
        // The Rating is stored as the row's tag; empty titles and descriptions hide their views
        // instead of leaving blank lines.
        final View view = inflater.inflate(R.layout.rating_row, container, false);
        view.setTag(rating);

        TextView titleView = (TextView) view.findViewById(R.id.rating_title);
        if (!TextUtils.isEmpty(rating.readTitle())) {
            titleView.setText(rating.readTitle());
        } else {
            titleView.setVisibility(View.GONE);
        }

        TextView descriptionView = (TextView) view.findViewById(R.id.rating_description);
        if (!TextUtils.isEmpty(rating.getDescription())) {
            descriptionView.setText(rating.getDescription());
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // Stored score from 0 to 5 for this question, read once here to draw the row's starting
        // state.
        final long defaultReview = EyeGuideCFApp.getInstance()
                .getLongPrefOrDefault(getReviewKey(event, rating), 0L);

        // La note correspond au nombre de boutons à gauche du point touché
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            public boolean onTouch(final View touchedView, final MotionEvent motionEvent) {

                // After submission, touches change nothing, yet false is still returned so the
                // button keeps its normal touch handling.
                if (EyeGuideCFApp.getInstance()
                        .getBooleanPrefOrDefault(getReviewDoneKey(event), Boolean.FALSE)) {

                    return false;
                }
                // Uses the raw screen x because each button's rectangle is moved into screen
                // coordinates below before comparing.
                int x = (int) motionEvent.getRawX();
                long score = 0;
                final long previousScore = EyeGuideCFApp.getInstance().getLongPrefOrDefault(getReviewKey(event, rating), 0L);

                // Every button is redrawn on each touch. A button is filled when the touch lies
                // right of its threshold, and the score becomes the index of the last filled
                // button plus one; a touch between the left edges of the third and fourth buttons
                // gives score 3.
                for (int i = 0; i < ratingButtonIds.length; i++) {
                    ImageButton imageButton = (ImageButton) view.findViewById(ratingButtonIds[i]);
                    Rect rect = new Rect();
                    int[] xyTopLeft = new int[2];
                    imageButton.getDrawingRect(rect);
                    imageButton.getLocationOnScreen(xyTopLeft);
                    rect.offset(xyTopLeft[0], xyTopLeft[1]);

                    // The first button's threshold is its centre, not its left edge, so a touch on
                    // its left half gives score 0 and clears the row.
                    int renderedX = (i == 0) ? rect.centerX() : rect.left;
                    boolean isSelected = (x > renderedX);
                    imageButton.setImageResource(isSelected ? R.drawable.review_state_b : R.drawable.review_state_a);
                    if (isSelected) {
                        score = 1 + i;
                    }
                }

                // The preference is written only when the score changes, and the submit button
                // state is then checked again.
                if (score != previousScore) {
                    EyeGuideCFApp instance = EyeGuideCFApp.getInstance();
                    instance.setLongPref(getReviewKey(event, rating), score);
                    updateReviewButton();
                }

                return false;
            }
        };

        // Initialiser les boutons de notation avec la note enregistrée
        for (int n = 0; n < this.ratingButtonIds.length; n++) {

            // Every button shares the one listener; buttons with an index below the stored score
            // start filled, so score 3 fills indexes 0, 1 and 2.
            ImageButton ratingButtons = (ImageButton) view.findViewById(this.ratingButtonIds[n]);
            ratingButtons.setOnTouchListener(touchListener);
            ratingButtons.setImageResource(defaultReview > n ? R.drawable.review_state_b : R.drawable.review_state_a);
        }
        return view;
    }

    // Créer la ligne à choix multiples et sauvegarder localement les choix de l'utilisateur
    private View createMultiChoiceRow(final LayoutInflater inflater, final LinearLayout linearLayout, final Rating rating, final List list) {
        // Check boxes for a flagged question; the answer is stored as a single long under the
        // question's review key.
        final View view = inflater.inflate(R.layout.rating_alternative_row, linearLayout, false);
        final TextView textView = (TextView) view.findViewById(R.id.rating_description);
        textView.setText(rating.getDescription());
        final ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.choices_group);
        final String s = this.getReviewKey(this.event, rating);
        // -1 means nothing is stored yet, and every box then starts unchecked.
        final Long prefOrDefault = EyeGuideCFApp.getInstance()
                .getLongPrefOrDefault(s, -1L);
        final Set<Long> set = new HashSet<Long>();

        // Les identifiants choisis sont stockés chiffre par chiffre dans un seul nombre
        if (!prefOrDefault.equals(-1L)) {
            // Splits the stored number into single characters and reads each one as an id; pieces
            // that are not numbers are dropped by the empty catch.
            for (final String s2 : Long.toString(prefOrDefault).split("")) {
                try {
                    set.add(Long.valueOf(s2));
                } catch (Exception ex) {
                }
            }
        }
        for (int i = 0; i < list.size(); ++i) {
            final RatingChoice ratingChoice = (RatingChoice) list.get(i);
            // Each box captures its own choice id for the listener below.
            final Long id = Long.valueOf(ratingChoice.getId());
            final CheckBox checkBox = new CheckBox(this.getContext());
            checkBox.setText((ratingChoice.getLabel()));
            if (set.contains(Long.valueOf(ratingChoice.getId()))) {
                checkBox.setChecked(true);
            }
            checkBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                    if (b) {
                        set.add(id);
                    } else {
                        set.remove(id);
                    }
                    // When the last box is unchecked the preference is removed, so
                    // updateReviewButton reads 0 and disables submit.
                    if (set.isEmpty()) {
                        EyeGuideCFApp.getInstance().removePref(s);
                    } else {
                        // Concatenates the selected ids in the set's iteration order into digits;
                        // with ids 2 and 4 selected the stored value is 24 or 42, and both read
                        // back as {2, 4}.
                        final StringBuilder sb = new StringBuilder();
                        final Iterator<Long> iterator = set.iterator();
                        while (iterator.hasNext()) {
                            sb.append(iterator.next());
                        }
                        final long longValue = Long.valueOf(sb.toString());
                        EyeGuideCFApp.getInstance().setLongPref(s, longValue);
                    }
                    EventDetailFragment.this.updateReviewButton();
                }
            });
            viewGroup.addView(checkBox);
        }
        viewGroup.setEnabled(!EyeGuideCFApp.getInstance().getBooleanPrefOrDefault(this.getReviewDoneKey(this.event), false));
        return view;
    }

    /* Créer la view pour le radiogroup*/
    private View createSingleChoiceRow(final LayoutInflater inflater, final LinearLayout linearLayout, final Rating rating, final List list) {
        // Radio buttons for a question that has choices but no flag; the chosen choice id is
        // stored under the review key.
        final View inflate = inflater.inflate(R.layout.rating_alternative_row, (ViewGroup) linearLayout, false);
        ((TextView) inflate.findViewById(R.id.rating_description)).setText(rating.getDescription());
        final RadioGroup radioGroup = (RadioGroup) inflate.findViewById(R.id.radio_group);
        final String s = this.getReviewKey(this.event, rating);
        // -1 when nothing is stored, so no button starts checked.
        final Long valueOf = EyeGuideCFApp.getInstance().getLongPrefOrDefault(s, -1L);
        for (int i = 0; i < list.size(); ++i) {
            final RatingChoice ratingChoice = (RatingChoice) list.get(i);
            final RadioButton radioButton = new RadioButton(this.getContext());
            radioButton.setText(ratingChoice.getLabel());
            radioGroup.addView((View) radioButton);
            // The checked state is restored before the listener is attached, so restoring does not
            // write the preference again.
            radioButton.setChecked(Long.valueOf(ratingChoice.getId()).equals(valueOf));
            radioButton.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                    // Only the button that becomes checked writes its id; the one being unchecked
                    // only triggers a new check of the submit button.
                    if (b) {
                        EyeGuideCFApp.getInstance().setLongPref(s, Long.valueOf(ratingChoice.getId()));
                    }
                    EventDetailFragment.this.updateReviewButton();
                }
            });
        }
        radioGroup.setEnabled(!EyeGuideCFApp.getInstance().getBooleanPrefOrDefault(this.getReviewDoneKey(this.event), false));
        return inflate;
    }

    // Montrer un dialogue d'erreur
    private void showError(final String message) {
        // Needs a live context; the OK button only closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_error_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.clip_ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int n) {
            }
        });
        builder.create().show();
    }

    // Demander le nom du visiteur
    private void promptName(final NameInputDialog.NameInputListener nameInputListener) {
        // The network is checked before the name dialog opens, so names are never typed in only
        // for the request to fail offline.
        if (!EyeGuideCFApp.getInstance().isNetworkAvailable()) {
            showError(getString(R.string.reservation_no_network));
            return;
        }
        new NameInputDialog(nameInputListener).show(requireActivity().getSupportFragmentManager(), "enter_name_dialog");
    }

    // Faire clignoter l'indicateur de réservation indéfiniment
    private void startPulseAnimation() {
        // Fades the reservation indicator from alpha 0 to 1 over 2000 ms; repeat count -1 means
        // endless, and mode 2 reverses direction on each pass. onStop ends it.
        this.pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
                rootView.findViewById(R.id.reservation_pulse),
                new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("alpha", 0.0F, 1.0F)});
        this.pulseAnimator.setDuration(2000);
        this.pulseAnimator.setRepeatCount(-1);
        this.pulseAnimator.setRepeatMode(2);
        this.pulseAnimator.start();
    }

    // Annuler la réservation existante
    private void checkReservation(final String s) {
        // Despite its name, this sends an unregister request, which is how clicking reserve
        // cancels an active reservation.
        final RegisterFailCallback registerFailCallback = new RegisterFailCallback(this);

        if (EyeGuideCFApp.getInstance().isNetworkAvailable()) {
            ReservationManager.unregister(getContext(), true, (ResponseCallback) registerFailCallback, s);
        } else {
            showError(getString(R.string.reservation_no_network));
        }
    }

    /**
     * The voting button appears only when the feature config has a voting link for this event and
     * the event carries flag 128. A non-empty other-language text shows the share button and turns
     * taps on the description into openLink calls.
     */
    private void bindDetails() {
        // 128 : le vote est possible pour cet événement
        this.addToCalendarButton.setVisibility(FeatureConfig.getVotingLink(this.event) != null && this.event.hasFlag(128) ? View.VISIBLE : View.GONE);
        if (this.event.getInfoLang() != null && !TextUtils.isEmpty(this.event.getInfoLang())) {
            this.shareButton.setVisibility(View.VISIBLE);
            this.webView.setOnTouchListener((View.OnTouchListener) new LinkTouchListener());
        }
        this.loadDetailsAsync(this.event);
        this.loadLectureGallery(this.event);
    }

    // poster le loadWebcontent dans la queue du mainThread
    private void postLoadWebContent() {
        // Queued on the handler so the web view is changed on the thread that owns the views.
        this.handler.post(() -> loadWebContent());
    }

    /* Réserver avec les données d'inscription reçues dans l'URI */
    private void reserveIfPending() {
        // Sends the ticket from the URI only when one exists and no reservation is active; a
        // failure logs the exception, shows the generic error and drops the ticket.
        if (this.event != null && this.pendingRegistration != null && !reservationActive) {
            try {
                reserve(this.event.getId(), this.pendingRegistration.getFirstName(), this.pendingRegistration.getLastName(), this.pendingRegistration.getEmail(), this.pendingRegistration.getOrganization());
                this.getListener().refreshScreen();
                this.getListener().refreshScreen();
            } catch (final Exception ex) {
                AppLog.logWarningThrowable(ex);
                this.showError(this.getString(R.string.reservation_fail));
                this.clearRegistration();
            }
        }
    }

    // Vérifier l'état de réservation du visiteur
    private void checkReservationStatus() {
        // Only events with more than zero participant places have a reservation area; for the
        // others it is hidden and no request is made.
        AppLog.logInfo("checkReservationStatus start");
        final String id = this.event.getId();
        final boolean b = this.event.getMaxParticipants() > 0;
        // The visibility change is posted to the handler, like every view change in the
        // reservation code.
        this.handler.post(() -> showReservationProgress(b));

        if (!b) {
            return;
        }
        // Without a cached registration, reservationActive keeps its previous value.
        final RegistrationState registration = ReservationManager.getRegistration(id);

        if (registration != null) {
            this.reservationActive = registration.isRegistered();
        }

        // The text is drawn from the cached state first, then the request below updates it once a
        // fresh status arrives.
        this.updateReservationText();
        final RegistrationCheckCallback registrationCheckCallback = new RegistrationCheckCallback(this);
        if (EyeGuideCFApp.getInstance()
                .isNetworkAvailable()) {
            // Offline, no request is made and the cached text stays on screen.
            this.activeTask = ReservationManager.requestStatus(this.getContext(), false, registrationCheckCallback, id, true);
        }
        AppLog.logInfo("checkReservationStatus end");
    }

    // Récupérer les statuts de réservation si le réseau est disponible
    final void startReservation(final String s, final boolean b) {
        // Called for retrying after a refused (RED) status; offline, an error dialog appears
        // instead of a request.
        final ProfileLoadCallback profileLoadCallback = new ProfileLoadCallback(this, s);

        if (EyeGuideCFApp.getInstance()
                .isNetworkAvailable()) {
            this.activeTask = ReservationManager.fetchAllStatuses(this.getContext(), (ResponseCallback) profileLoadCallback, true, b);
        } else {
            this.showError(this.getString(R.string.reservation_no_network));
        }
    }

    // Choisir le texte de réservation selon l'état enregistré
    final void updateReservationText() {
        AppLog.logInfo("checkReservationText");
        final String id = this.event.getId();
        final RegistrationState registration = ReservationManager.getRegistration(id);
        long uptimeMillis;
        // Age of the cached registration in ms of uptime since its timestamp; 0 means no record.
        if (registration == null) {
            uptimeMillis = 0L;
        } else {
            uptimeMillis = SystemClock.uptimeMillis() - registration.getTimestamp();
        }
        // Status older than five minutes gets an extra note: an age of 6 minutes (360000 ms) is
        // above 300000 ms and adds it.
        final boolean b = uptimeMillis != 0L && uptimeMillis > TimeUnit.MINUTES.toMillis(5L);
        final StringBuilder sb = new StringBuilder();
        int n;
        // No record asks the visitor to reserve and explains how; an active reservation says so;
        // RED offers to ask again after a failure; any other status asks again, with a note for
        // YELLOW.
        if (registration == null) {
            n = R.string.reservation_action;
            sb.append(this.getString(R.string.reservation_ask_text));
            sb.append("\n\n");
            sb.append(this.getString(R.string.reservation_how_to));
        } else {
            if (this.reservationActive) {
                n = R.string.reservation_action_on;
                sb.append(this.getString(R.string.reservation_is_reserved));
            } else if (registration.getStatus() == ReservationManager.ReservationStatus.RED) {
                n = R.string.reservation_ask_again;
                sb.append(this.getString(R.string.reservation_reserve_failed));
            } else {
                n = R.string.reservation_action;
                sb.append(this.getString(R.string.reservation_ask_text));
                if (registration.getStatus() == ReservationManager.ReservationStatus.YELLOW) {
                    sb.append("\n\n");
                    sb.append(this.getString(R.string.reservation_yellow_status));
                }
            }
        }

        if (b) {
            sb.append("\n\n");
            sb.append(this.getString(R.string.reservation_old_status));
        }

        // The text is set on the handler, then the registration HTML is refreshed the same way so
        // both follow the new state.
        this.handler.post(() -> {
            setReservationText(n, sb);
        });
        this.postLoadWebContent();
    }

    // Vérifier que l'utilisateur a tout complete et activer le bouton d'envoi des reviews
    private void updateReviewButton() {
        // Submit is enabled only when every question has a non-zero stored answer; an unanswered
        // scale, an unset radio group or an empty multi-choice all read 0.
        boolean enabled = true;
        final Iterator<Rating> iterator = this.ratingQuestions.iterator();

        while (iterator.hasNext()) {
            if (EyeGuideCFApp.getInstance()
                    .getLongPrefOrDefault(this.getReviewKey(this.event, iterator.next()), 0L) == 0L) {
                enabled = false;
                break;
            }
        }

        // The submit button may be absent from the layout, so a missing view is tolerated.
        final View viewById = rootView.findViewById(R.id.rating_submit_button);
        if (viewById != null) {
            viewById.setEnabled(enabled);
        }
    }

    // Refuser l'évaluation avant la moitié de la session (au plus 30 minutes après le début)
    private boolean checkTimeWindow() {
        // The earliest review time is the start plus half the duration, capped at 30 minutes: a
        // 40-minute talk opens 20 minutes in, a 2-hour talk 30 minutes in. Returns true, after
        // showing a dialog, while that time has not passed.
        try {
            final Date beginDate = this.event.getBeginDate();
            long n = (this.event.getEndDate()
                    .getTime() - beginDate.getTime()) / 2L;
            if (n > TimeUnit.MINUTES.toMillis(30L)) {
                n = TimeUnit.MINUTES.toMillis(30L);
            }

            final Date date = new Date(beginDate.getTime() + n);
            if (!new Date().after(date)) {
                new AlertDialog.Builder(this.getContext())
                        .setTitle(this.getString(R.string.review_too_early))
                        .setMessage(this.getString(R.string.review_too_early_message))
                        .setNegativeButton(android.R.string.ok, (dialogInterface, n2) -> dialogInterface.cancel())
                        .show();
                return true;
            }
        } catch (final Exception ex) {
        }
        return false;
    }

    // Clé de préférence : commentaire
    private String getCommentKey(final Lecture lecture) {
        // Key for the comment draft, built like the review keys from version name and event id.
        return "comment_" + AppUtils.getAppVersionName() + "_" + lecture.getId();
    }

    /* Créer le dialogue d'indication des rappels (id 28) */
    @Override
    public Dialog onCreateDialog(final int n, final Bundle bundle) {
        // Only dialog 28, the reminder hint, is built here; any other id goes to the parent.
        if (n != 28) {
            return super.onCreateDialog(n, bundle);
        }
        // The action opens the favourites settings and the dismiss button only closes the request;
        // closing in any way sets reminderHintShown, so onClick does not ask for this dialog
        // again.
        return AlertDialogs.createAlertFromResources(this.getContext(),
                R.string.alert_reminder_title,
                R.string.alert_reminder_message,
                R.string.alert_reminder_action,
                R.string.alert_reminder_dismiss, (dialogInterface, n2) -> {
                    EventDetailFragment.this.listener.openUri(AppUris.settingsUri("fav"));
                    EventDetailFragment.this.dismissRequest();
                }, (dialogInterface, n2) -> {
                    EventDetailFragment.this.dismissRequest();
                }, dialogInterface -> {
                    EyeGuideCFApp.getInstance()
                            .setBooleanPref("reminderHintShown", true);
                });
    }

    /* Afficher les lignes d'information avec leurs logos */
    protected void bindTags(final LayoutInflater layoutInflater, final View view) {
        // Shows one card per information line; nothing is shown when the event has none.
        final String[] infoLines = this.event.getInfoLines();
        if (infoLines == null || infoLines.length == 0) {
            return;
        }

        // Expects at least as many logo entries as info lines, read by the same index.
        final String[] aligned = this.event.getLogosAligned();

        final LinearLayout linearLayout = ViewFinder.findLinearLayout(view, R.id.tagsLayout);
        linearLayout.setVisibility(View.VISIBLE);
        // Cards are added only while the layout holds its single original child, so binding again
        // does not add them twice.
        if (linearLayout.getChildCount() == 1) {
            for (int i = 0; i < infoLines.length; ++i) {
                // The last argument is true for every card except the last one.
                final CardViewBuilder cardViewBuilder = new CardViewBuilder(R.layout.grid_item, layoutInflater, linearLayout, this.getResources(), (i + 1 < infoLines.length));
                cardViewBuilder.setTexts(infoLines[i]);

                Bitmap scaledBitmap = null;
                if (!TextUtils.isEmpty(aligned[i])) {
                    final File eventFile = FileStorage.INSTANCE.getEventFile(aligned[i]);
                    if (eventFile != null) {
                        scaledBitmap = this.decodeScaledBitmap(eventFile);
                        if (scaledBitmap != null) {
                            cardViewBuilder.setImageDrawable(new BitmapDrawable(this.getResources(), scaledBitmap));
                        }
                    }
                }

                cardViewBuilder.setExtraImage(null);
                // When no logo could be decoded the card's image is cleared, instead of leaving a
                // stale one.
                if (scaledBitmap == null) {
                    cardViewBuilder.setImageFile(null);
                }

                linearLayout.addView(cardViewBuilder.getRootView());
            }
        }
    }

    @Override
    protected String getSplashId() {
        // The parent's splash id wins; the event's own id is used only when that is empty and an
        // event is loaded.
        String splashId = super.getSplashId();

        if (this.event != null && TextUtils.isEmpty(splashId)) {
            splashId = this.event.getSplashId();
        }

        return splashId;
    }

    // Charger l'événement désigné par l'URI
    protected Lecture loadEvent(final String s) {
        // The URI host picks the lookup: the lectures host looks up by id, every other host by
        // key.
        if (uri.getHost().equalsIgnoreCase(EyeGuideCFApp.getInstance().hostLectures)) {
            return app.model.AssignmentRepository.findById(s);
        }
        return app.model.AssignmentRepository.findByKey(s);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The share menu item shares the current event; other items go to the parent.
        if (menuItem.getItemId() == R.id.menu_item_share) {
            shareItem(this.event);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /* Créer le contenu et le layout de l'evenement à afficher aux assistants*/
    @Override
    protected View createWebView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
        // The layout is inflated before the event is looked up, so a missing event still returns a
        // view, hidden here and followed by the alert in onPreload.
        this.rootView = inflater.inflate(R.layout.fragment_event_detail, viewGroup, false);
        this.inflater = inflater;
        // Charger l'event à partir de l'id
        this.event = this.loadEvent(DeepLinkRouter.getItemId(this.uri));
        if (this.event == null) {
            this.rootView.setVisibility(View.GONE);
            return this.rootView;
        }
        this.item = this.event;
        this.applyTitleFromUri(this.uri);

        // A reminder=true query parameter counts as a reminder view, otherwise as a normal view;
        // tracking errors are logged and do not stop the screen.
        if (!this.noTracking) {
            try {
                if (this.uri.getBooleanQueryParameter("reminder", false)) {
                    AnalyticsTracker.getInstance().trackReminderView(this.event);
                } else {
                    AnalyticsTracker.getInstance().trackEntityView(this.event);
                }
            } catch (Exception ex9) {
                AppLog.logUnknownThrowable(ex9);
            }
        }

        // The favourite button also serves as descriptionView, so both fields refer to the same
        // view.
        this.descriptionView = (TextView) (this.favButton = (Button) this.rootView.findViewById(R.id.action_fav));
        this.subtitleView = (TextView) this.rootView.findViewById(R.id.subtitleTextView);
        this.organizerButton = (Button) this.rootView.findViewById(R.id.organizerView);
        this.downloadContainer = (ViewGroup) this.rootView.findViewById(R.id.downloadLayout);

        // Table that receives either the session buttons or the room row built below.
        final TableLayout tableLayout = (TableLayout) this.rootView.findViewById(R.id.linksTable);
        this.contactButton = (Button) this.rootView.findViewById(R.id.contactButton);
        this.contactButton.setOnClickListener(this);
        this.calendarButton = (Button) this.rootView.findViewById(R.id.calendarButton);
        this.calendarButton.setOnClickListener(this);
        this.reserveButton = (TextView) this.rootView.findViewById(R.id.action_reserve);
        this.reservationTextView = (TextView) this.rootView.findViewById(R.id.reservationTextView);
        this.reserveButton.setOnClickListener(this);
        this.registrationWebView = (WebView) this.rootView.findViewById(R.id.offlineTextView);
        // Afficher la zone de réservation si l'inscription est activée
        this.setLoadingVisible(FeatureConfig.hasEventRegistrationUrl());
        // Sans boutons de session, afficher la salle (ou le titre de repli)
        if (!this.addSessionButtons(tableLayout, this.event, inflater, this.event.getRoom())) {

            // Fallback when no session buttons were added: the room name, or the location when the
            // room is empty.
            String s;
            if (TextUtils.isEmpty(this.event.getRoom())) {
                s = this.event.getLocation();
            } else {
                s = this.event.getRoom();
            }
            // A non-empty summary shows the contact and calendar buttons with the full description
            // instead of the room row.
            if (!TextUtils.isEmpty(this.event.buildSummary())) {
                this.contactButton.setText(this.event.getFullDescription());
                this.contactButton.setVisibility(View.VISIBLE);
                this.calendarButton.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(s)) {

                // The room row is a two-button layout where only the primary button is used; the
                // weights let it take the full width.
                final LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.button_row_add_title, (ViewGroup) null);
                final Button primaryButton = (Button) linearLayout.findViewById(R.id.primary_button);
                primaryButton.setVisibility(View.VISIBLE);

                // An event with a warning shows the room inside the warning text resource as HTML.
                if (this.event.hasWarning()) {
                    primaryButton.setText(Html.fromHtml(this.getString(R.string.talk_has_warning, s)));
                } else {
                    primaryButton.setText(s);
                }
                final Button secondaryButton = (Button) linearLayout.findViewById(R.id.secondary_button);
                primaryButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                secondaryButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
                secondaryButton.setVisibility(View.GONE);
                final String finalS = s;
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        Toast.makeText(EventDetailFragment.this.getActivity(), EventDetailFragment.this.getString(R.string.copy_to_clipboard), Toast.LENGTH_SHORT).show();
                        // Every tap shows the copy message; only text of more than two lines also
                        // opens the map dialog.
                        if (TextUtils.split(finalS, "\n").length > 2) {
                            EventDetailFragment.this.showMapDialog(finalS);
                        }
                    }
                });
                tableLayout.addView((View) linearLayout);
                tableLayout.setVisibility(View.VISIBLE);
            }

        }
        this.dateButton = (Button) this.rootView.findViewById(R.id.dateButton);
        this.dateDetailButton = (Button) this.rootView.findViewById(R.id.dateDetailButton);
        (this.addToCalendarButton = (Button) this.rootView.findViewById(R.id.votingButton)).setOnClickListener(this);
        this.locationButton = (Button) this.rootView.findViewById(R.id.locationButton);
        this.updateLocationButton();
        this.titleView = (TextView) this.rootView.findViewById(R.id.headerTextView);
        this.contentLayout = (LinearLayout) this.rootView.findViewById(R.id.content_layout);
        this.gallery = (EyeGuideCFGallery) this.rootView.findViewById(R.id.detailGallery);
        this.linkLayout = (LinearLayout) this.rootView.findViewById(R.id.galleryLayout);
        this.webView = (WebView) this.rootView.findViewById(R.id.descrWebView);
        this.webView.setOnClickListener(this);

        (this.shareButton = (Button) this.rootView.findViewById(R.id.shareButton)).setVisibility(View.GONE);
        this.shareButton.setOnClickListener(this);

        (this.linkView = this.rootView.findViewById(R.id.linkLayout)).setVisibility(View.GONE);
        this.linkView.setOnClickListener(this);
        this.dateButton.setOnClickListener(this);
        this.dateDetailButton.setOnClickListener(this);
        // Hides the keyboard once the views are attached.
        this.handler.post(this.hideKeyboardRunnable);
        this.headerTextView = (GradientTextView) this.rootView.findViewById(R.id.headerSubtitle);
        // Parsed last, so the ticket is ready when onPreload ends with reserveIfPending.
        this.parseRegistration(this.uri);

        return this.rootView;
    }

    @Override
    protected void addExtras(final LayoutInflater layoutInflater, final LinearLayout linearLayout, final Lecture lecture) {
        // Members of the lecture are loaded again each time this runs; an empty or null list
        // leaves the layout as it was.
        final List<Person> list = (List<Person>) new LectureMembers(lecture.getId(), true).load(ViewMode.LIST);

        if (list != null && list.size() > 0) {
            for (final Person person : list) {
                final Button button = (Button) layoutInflater.inflate(R.layout.button_row_open_appointment, (ViewGroup) linearLayout, false);
                button.setOnClickListener(view -> onSessionClicked(person, view));
                // The label is name and organization separated by a comma, or whichever of the two
                // is present.
                String s = person.getDisplayName();
                if (!TextUtils.isEmpty(person.getOrganization())) {
                    if (!TextUtils.isEmpty(s)) {
                        s = s + ", " + person.getOrganization();
                    } else {
                        s = person.getOrganization();
                    }
                }
                button.setText(s);
                linearLayout.addView(button);
            }
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isPreloadNeeded() {
        // Always requests the preload step, so preloadData and then onPreload run for every
        // screen.
        return true;
    }

    // Remplir la vue une fois les données chargées, ou signaler l'événement introuvable
    @Override
    protected void onPreload() {
        // A missing event shows a single alert; closing it asks the listener to refresh the
        // screen.
        if (this.event == null) {
            if (this.alertDialog == null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext())
                        .setMessage(this.getString(R.string.dialog_refresh_event))
                        .setNegativeButton(android.R.string.ok, (dialogInterface, n) -> dialogInterface.cancel()).setCancelable(true);
                builder.setOnDismissListener(dialogInterface -> listener.refreshScreen());
                this.alertDialog = builder.show();
            }
            return;
        }
        final LinearLayout linearLayout = (LinearLayout) this.rootView.findViewById(R.id.sectionsLayout);
        this.populateSections(linearLayout, app.model.AssignmentRepository.findSectionsOf(this.event.getId()), R.string.topic_plural, R.string.topic_singular);
        // organizer was filled by preloadData in exactly this case, so this branch depends on that
        // load having run first.
        if (this.event.hasParent()) {
            // The singular label of the organizer's topic group, with venue_name as a fallback,
            // prefixes the organizer's title; a tap opens the parent session.
            final TopicGroup topicGroup = TopicGroup.findOrCreate(this.organizer.getTypeId(), this.getString(R.string.venue_name), this.getString(R.string.venue_name));
            this.organizerButton.setText(topicGroup.getSingularText() + ": " + this.organizer.getTitle());
            this.organizerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    EventDetailFragment.this.listener.openUri(AppUris.sessionUri(EventDetailFragment.this.organizer.getKey()));
                }
            });
            this.organizerButton.setVisibility(View.VISIBLE);
        } else {
            this.organizerButton.setVisibility(View.GONE);
        }
        this.setTextButton(this.event.getTitle(), this.event, this);
        if (!TextUtils.isEmpty(this.event.getSubtitle())) {
            this.subtitleView.setText(this.event.getSubtitle());
            this.subtitleView.setVisibility(View.VISIBLE);
        }
        this.bindDetails();
        this.populateDownloads(this.inflater);
        this.populatePersonList(this.inflater, this.rootView, R.id.speakersView, this.speakers);
        this.bindTags(this.inflater, this.rootView);
        this.bindRelatedLinks(this.inflater, this.rootView);
        if (!TextUtils.isEmpty(this.event.getInfo())) {
            final String info = this.event.getInfo();
            this.showHtml(info, R.id.infoWebView);
            // When a search term q matches only the other-language text and not the shown info, a
            // toast says the match is in the other language.
            final String queryParameter = this.uri.getQueryParameter("q");
            // Le terme cherché ne figure que dans l'autre langue
            if (!TextUtils.isEmpty(this.event.getInfoLang()) && !TextUtils.isEmpty(queryParameter) && !info.contains(queryParameter) && this.event.getInfoLang()
                    .contains(queryParameter)) {
                Toast.makeText(this.getActivity(), this.getString(R.string.link_language_mismatch), Toast.LENGTH_SHORT).show();
            }
        }
        // Highlighted events get the highlighted date text, online-only events a fixed text with a
        // non-clickable button and no detail button, and the rest the plain range.
        final String formatDateRange = AppUtils.formatDateRange(this.event.getBeginDate(), this.event.getEndDate());
        if (!TextUtils.isEmpty(formatDateRange)) {
            if (this.event.isHighlighted()) {
                final String string = this.getString(R.string.date_highlighted_event, formatDateRange);
                this.dateButton.setText(Html.fromHtml(string));
            } else if (this.event.isOnlineOnly()) {
                this.dateButton.setText(Html.fromHtml(this.getString(R.string.datetime_online_only)));
                this.dateButton.setClickable(false);
            } else {
                this.dateButton.setText(formatDateRange);
            }
            this.dateButton.setVisibility(View.VISIBLE);
            if (!this.event.isOnlineOnly()) {
                this.dateDetailButton.setVisibility(View.VISIBLE);
            }
        }
        // The category header uses a gradient when at least two colours are given, otherwise the
        // single colour unless it is -1, which keeps the default background.
        if (!TextUtils.isEmpty(this.event.getCategory())) {
            this.headerTextView.setVisibility(View.VISIBLE);
            this.headerTextView.setText(this.event.getCategory());
            final int color = this.event.getColor();
            final int[] gradientColors = this.event.getColors();
            if (gradientColors != null && gradientColors.length > 1) {
                this.headerTextView.setBackgroundGradient(gradientColors);
            } else if (color != -1) {
                this.headerTextView.setBackgroundColor(color);
            }
        } else {
            this.headerTextView.setVisibility(View.GONE);
        }
        // Reviews are bound after the other sections; the gallery listener then shows its layout
        // only while it has items.
        this.bindReviewSection(this.inflater, this.rootView);
        this.gallery.setLongClickable(true);
        this.gallery.setOnItemClickListener(new GalleryItemClickListener());
        this.gallery.setOnDataChangedListener(new EyeGuideCFGallery.OnDataChangedListener() {
            public void onDataChanged() {
                if (EventDetailFragment.this.gallery.getAdapter()
                        .getCount() > 0) {
                    EventDetailFragment.this.linkLayout.setVisibility(View.VISIBLE);
                } else {
                    EventDetailFragment.this.linkLayout.setVisibility(View.GONE);
                }
            }
        });
        // Last step, so a registration from the URI is sent after the whole screen is filled.
        this.reserveIfPending();
    }

    // Clé de recherche : la salle de l'événement
    @Override
    protected String getLookupKey() {
        // The room is the lookup key; null when no event is loaded.
        String room;
        if (this.event != null) {
            room = this.event.getRoom();
        } else {
            room = null;
        }
        return room;
    }

    // Ajouter string à une uri et la passer au listener
    void openLink() {
        // Builds a data URI from the other-language text, the title and the current search term,
        // and lets the listener open it.
        String query = uri.getQueryParameter("q");
        Uri stringDataUri = AppUris.stringDataUri(event.getInfoLang(), event.getTitle(), query);
        listener.openUri(stringDataUri);
    }

    // Charger les données liées à l'événement
    @Override
    protected void preloadData() {
        // Everything below depends on the event; without one, onPreload only shows the not-found
        // alert.
        if (this.event == null) {
            return;
        }
        if (EyeGuideCFApp.getInstance().isSpeakersEnabled()) {
            this.speakers = app.model.AssignmentRepository.findSpeakers(this.event.getId());
        }
        // For a company appointment the related link is its company's stand and the speaker is its
        // person; other events load stands by event id.
        if (this.event instanceof CompanyAppointment) {
            final CompanyAppointment companyAppointment = (CompanyAppointment) this.event;
            if (!TextUtils.isEmpty(companyAppointment.getCompanyId())) {
                Stand stand = app.db.DatabaseHolder.INSTANCE.findById(companyAppointment.getCompanyId());
                if (stand != null) {
                    (this.relatedLinks = new ArrayList<>()).add(stand);
                }
            }
            if (companyAppointment.getPerson() != null) {
                (this.speakers = new ArrayList<>()).add(companyAppointment.getPerson());
            }
        } else {
            this.relatedLinks = app.db.DatabaseHolder.INSTANCE.findByEvent(this.event.getId());
        }
        if (EyeGuideCFApp.getInstance().isRatingsEnabled()) {
            this.ratingQuestions = new RatingLoader(this.event.getId()).load(ViewMode.LIST);
        }
        // Choices are loaded per question, and only non-empty lists are kept, which later selects
        // check boxes or radio buttons instead of the scale.
        if (this.ratingQuestions != null && !this.ratingQuestions.isEmpty()) {
            final Iterator iterator = this.ratingQuestions.iterator();
            while (iterator.hasNext()) {
                final BaseEntity rating = (Rating) iterator.next();
                final List list = new RatingChoiceLoader(rating.getId()).load(ViewMode.LIST);
                if (!list.isEmpty()) {
                    if (this.answersByQuestion == null) {
                        this.answersByQuestion = new HashMap();
                    }
                    this.answersByQuestion.put(rating.getId(), list);
                }
            }
        }
        if (this.event.hasParent()) {
            this.organizer = app.model.AssignmentRepository.findByKey(this.event.getParentId());
        }
        if (EyeGuideCFApp.getInstance()
                .isDownloadsEnabled()) {
            this.downloadList = app.model.AssignmentRepository.findDownloads(this.event.getId());
        }
        // Reservation status is checked last, after every other field is loaded.
        if (FeatureConfig.hasEventRegistrationUrl()) {
            this.checkReservationStatus();
        }
    }

    @Override
    public void onResume() {
        // The pulse only runs when event registration has a URL, the same condition that shows the
        // reservation area.
        super.onResume();
        if (FeatureConfig.hasEventRegistrationUrl()) {
            this.startPulseAnimation();
        }
    }

    // Nom du fichier image : hôte, clé de l'événement et date
    @Override
    protected String getResourceFileName() {
        // Built as host, event key and the current formatted time joined by underscores, ending in
        // .jpg.
        return this.uri.getHost() + "_" + this.event.getKey() + "_" + AppUtils.formatNow() + ".jpg";
    }

    // Cancel active task
    @Override
    public void onStop() {
        // Stops the endless pulse and cancels a running reservation request; an already cancelled
        // or absent task is left alone.
        super.onStop();
        if (pulseAnimator != null) {
            pulseAnimator.end();
        }
        if (activeTask == null || activeTask.isCancelled()) {
            return;
        }
        AppLog.logInfo("cancel active task " + instanceId);
        activeTask.cancel(true);
    }

    @Override
    protected Spanned toSpanned(Stand entry, String description) {
        // Events with a warning wrap the description in the warning text resource as HTML.
        if (this.event.hasWarning()) {
            return Html.fromHtml(getString(R.string.talk_has_warning, description));
        }

        return super.toSpanned(entry, description);
    }

    @Override
    public void onClick(View view) {
        // The parent handles the click first; then the view decides the action.
        super.onClick(view);
        // Toggling the favourite saves the event; when the event has position flag 8, talk
        // reminders are on and the hint was not shown before, dialog 28 is requested.
        if (view.equals(this.favButton)) {
            this.setFavoriteStatus((FlaggedEntity) this.event, this.event.save());

            // 8 : l'événement propose un rappel ; dialogue 28 : indication des rappels
            if (BitUtils.hasFlag(this.event.getPosition(), 8)
                    && SyncManager.getInstance().isTalkRemindersEnabled()
                    && !EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("reminderHintShown", Boolean.FALSE)) {
                this.requestDialog(28);
                return;
            }
        } else if (view.equals(this.contactButton)) {
            // The contact button shows the full description in the map dialog.
            this.showMapDialog(this.event.getFullDescription());
            return;
        } else if (view.equals(this.calendarButton)) {
            // The calendar button builds a contact insert intent from the event and records an
            // export.
            final Intent contactInsertIntentFromEvent = IntentFactory.createContactInsertIntentFromEvent(this.event);
            AnalyticsTracker.getInstance().trackExport(this.event);
            this.startIntentSafely(contactInsertIntentFromEvent);
            return;
        } else if (!view.equals(this.dateButton) && !view.equals(this.dateDetailButton)) {
            if (view.equals(this.addToCalendarButton)) {
                // Voting opens only on the event's start day, compared by year and day of year in
                // the device time zone; on any other day a notice appears.
                final Calendar instance = Calendar.getInstance();
                instance.setTime(new Date());
                final Calendar instance2 = Calendar.getInstance();
                instance2.setTime(this.event.getBeginDate());

                // Le vote n'est ouvert que le jour de l'événement
                if (instance.get(Calendar.YEAR) == instance2.get(Calendar.YEAR) && instance.get(Calendar.DAY_OF_YEAR) == instance2.get(Calendar.DAY_OF_YEAR)) {
                    final String votingLink = FeatureConfig.getVotingLink(this.event);
                    this.listener.openUri(AppUris.votingUri(votingLink));
                    return;
                }
                new AlertDialog.Builder(this.getContext())
                        .setMessage(R.string.voting_not_available)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, n) -> {

                        }).create().show();
                return;
            } else if ((view.equals(this.shareButton) || view.equals(this.linkView)) && this.event.getInfoLang() != null && !TextUtils.isEmpty(this.event.getInfoLang())) {
                // Share and link views open the other-language text, but only when it is
                // non-empty.
                this.openLink();
                return;
            } else if (view.equals(this.reserveButton)) {
                this.onReservationClicked();
                return;
            }
        } else {
            // Both date buttons export the event to the device calendar.
            IntentFactory.exportEventToCalendar(this.getActivity(), this.event);
            return;
        }
    }

    @Override
    protected boolean shouldPreload() {
        // A new preload is allowed only while none is loading.
        return !this.loading;
    }
}
