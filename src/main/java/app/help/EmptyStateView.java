/*
 * Shows a placeholder for an empty list, chosen by the "type" query parameter of a URI. The
 * constructor inflates the layout into this view, caches its five icons and two texts, and builds
 * two endless alpha animations that run in opposite directions. setHelpText reads the type, swaps
 * or hides icons, picks the title and subtitle strings and sets the animated flag.
 * onVisibilityChanged then uses that flag and the stored type either to start the cross-fade or to
 * restore the center and bottom icons, so setHelpText has to run before the view becomes visible.
 */
package app.help;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.R;

public final class EmptyStateView extends RelativeLayout {

	/**
	 * Type last read by setHelpText; it is null until then or when the URI has no type parameter,
	 * and onVisibilityChanged compares it to decide whether to restore icons.
	 */
	String type;
	private View rootView;

	/**
	 * Set true by setHelpText for the companies and lectures types; nothing in this class sets it
	 * back to false.
	 */
	private boolean animated = false;

	/**
	 * Each of these instances is started on three views at once, so the views in each group fade
	 * in step.
	 */
	private AlphaAnimation fadeOutAnimation;
	private AlphaAnimation fadeInAnimation;

	private ImageView leftIcon;
	private ImageView rightIcon;
	private ImageView centerIcon;
	private ImageView backgroundIcon;
	private ImageView bottomIcon;
	private TextView titleText;
	private TextView subtitleText;

	public EmptyStateView(Context context) {
		super(context);
		initViews(null, null);
	}

	/**
	 * Inflates R.layout.empty_state_view into root, which defaults to this view, and the inflater
	 * defaults to the system service; with a root given, inflate attaches to it and returns root,
	 * so the lookups below search the inflated children.
	 */
	protected void initViews(LayoutInflater li, ViewGroup root) {

		if (li == null) {
			li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		if (root == null) {
			root = this;
		}
		rootView = li.inflate(R.layout.empty_state_view, root);

		leftIcon = ((ImageView)rootView.findViewById(R.id.icon_left));
		rightIcon = ((ImageView)rootView.findViewById(R.id.icon_right));
		centerIcon = ((ImageView)rootView.findViewById(R.id.icon_center));
		backgroundIcon = ((ImageView)rootView.findViewById(R.id.icon_background));
		bottomIcon = ((ImageView)rootView.findViewById(R.id.icon_bottom));
		titleText = ((TextView) rootView.findViewById(R.id.title_text));
		subtitleText = ((TextView) rootView.findViewById(R.id.subtitle_text));

		// With REVERSE and INFINITE the fade-out goes 1 to 0, then 0 to 1, and so on forever,
		// while the fade-in does the opposite, so the two groups of views swap visibility.
		fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setRepeatMode(Animation.REVERSE);
		fadeOutAnimation.setRepeatCount(Animation.INFINITE);
		fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setRepeatMode(Animation.REVERSE);
		fadeInAnimation.setRepeatCount(Animation.INFINITE);

		// Each pass lasts 1000 ms, and both animations wait a 5000 ms start offset, so the static
		// layout shows first.
		fadeOutAnimation.setDuration(1000);
		fadeOutAnimation.setStartOffset(5000);
		fadeInAnimation.setDuration(1000);
		fadeInAnimation.setStartOffset(5000);
	}

	@Override
	protected void onVisibilityChanged(View v, int visibility) {
		// Only VISIBLE is handled; other values leave the animations and icons as they are.
		if (visibility == View.VISIBLE) {
			if (animated) {
				// The left icon, background and title fade out while the bottom icon, center icon
				// and subtitle fade in, giving a cross-fade between two layers.
				leftIcon.startAnimation(fadeOutAnimation);
				backgroundIcon.startAnimation(fadeOutAnimation);
				titleText.startAnimation(fadeOutAnimation);
				
				bottomIcon.startAnimation(fadeInAnimation);
				centerIcon.startAnimation(fadeInAnimation);
				subtitleText.startAnimation(fadeInAnimation);
			} else if (!"bookmarks".equals(type) && !"downloads".equals(type) && !"books".equals(type)) {
				// Show the icons again for types that do not hide them
				bottomIcon.setVisibility(View.VISIBLE);
				centerIcon.setVisibility(View.VISIBLE);
			}

		}
	}

	public void setHelpText(Uri uri) {
		// A null uri throws NullPointerException here; a missing parameter gives null, which
		// TextUtils.isEmpty treats as empty, so no branch runs.
		type = uri.getQueryParameter("type");

		// Zero means no string was chosen, and the checks at the end then keep the layout's
		// current text. For example, type=products sets only the title, while type=companies sets
		// both strings and turns on the animation.
		int titleTextResource = 0;
		int subtitleTextResource = 0;

		if (!TextUtils.isEmpty(type))
		{
			if (type.equals("companies")) {
				animated = true;

				titleTextResource = R.string.empty_state_companies_title;
				subtitleTextResource = R.string.empty_state_companies_subtitle;
			}
			else if (type.equals("lectures")) {
				animated = true;

				// Only the lectures type replaces the center icon image.
				centerIcon.setImageResource(R.drawable.ic_empty_state_lectures_gear);
				titleTextResource = R.string.empty_state_lectures_title;
				subtitleTextResource = R.string.empty_state_lectures_subtitle;
			}
			else if (type.equals("products") || type.equals("companieswithproducts")) {
				titleTextResource = R.string.empty_state_products_title;
			}
			else if (type.equals("vehicles")) {
				titleTextResource = R.string.empty_state_vehicles_title;
			}
			else if (type.equals("jobs")) {
				titleTextResource = R.string.empty_state_jobs_title;
			}
			else if (type.equals("persons")) {
				titleTextResource = R.string.empty_state_persons_title;
			}
			else if (type.equals("licenses")) {
				titleTextResource = R.string.empty_state_licences_title;
			}
			else if (type.equals("bookmarks")) {
				// The center and bottom icons hidden here stay hidden, because onVisibilityChanged
				// skips restoring them for bookmarks, downloads and books.
				leftIcon.setImageResource(R.drawable.ic_empty_state_bookmark_left);
				rightIcon.setImageResource(R.drawable.ic_empty_state_bookmark_right);
				centerIcon.setVisibility(View.GONE);
				bottomIcon.setVisibility(View.GONE);

				titleTextResource = R.string.empty_state_bookmarks_title;
			}
			else if (type.equals("brands")) {
				titleTextResource = R.string.empty_state_brands_title;
			}
			else if (type.equals("infos")) {
				titleTextResource = R.string.empty_state_info_title;
			}
			else if (type.equals("themes")) {
				titleTextResource = R.string.empty_state_themes_title;
			}
			else if (type.equals("downloads")) {
				// All five icons are hidden, leaving only the centered title.
				titleText.setGravity(Gravity.CENTER);
				leftIcon.setVisibility(View.GONE);
				rightIcon.setVisibility(View.GONE);
				centerIcon.setVisibility(View.GONE);
				backgroundIcon.setVisibility(View.GONE);
				bottomIcon.setVisibility(View.GONE);

				titleTextResource = R.string.empty_state_download_title;
			}
			else if (type.equals("books")) {
				titleText.setGravity(Gravity.CENTER);
				// Only the right icon stays, with its image replaced.
				rightIcon.setImageResource(R.drawable.ic_empty_state_read_more);
				leftIcon.setVisibility(View.GONE);
				centerIcon.setVisibility(View.GONE);
				backgroundIcon.setVisibility(View.GONE);
				bottomIcon.setVisibility(View.GONE);

				titleTextResource = R.string.empty_state_books_title;
			}
		}
		// Resource ids that were set are positive, so > 0 tells a chosen string from the initial
		// 0.
		if (titleTextResource > 0) {
			titleText.setText(titleTextResource);
		}
		if (subtitleTextResource > 0) {
			subtitleText.setText(subtitleTextResource);
		}

	}
}
