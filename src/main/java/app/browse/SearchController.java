/*
 * Shows everything linked to one Theme, subthemes plus companies, products, vehicles, lectures and
 * jobs, combined in one CompositeQuery. After a load, onPostLoad counts the query states whose
 * getFilters list is non-empty; when exactly one has any, the controller narrows itself to that
 * entity type by choosing its sort mode, load mode, offered sort orders and, from a size of 10, a
 * FilterState with column filters. The chosen type is written to and read from JSON extras, and
 * the filter builder feeds createDefaultFilter and isFilterEnabled.
 */
package app.browse;

import android.net.Uri;
import android.text.TextUtils;

import app.agenda.Lecture;
import app.agenda.LectureByThemeQuery;
import app.agenda.LectureIntersectionQuery;
import app.company.Company;
import app.company.CompaniesByThemeQuery;
import app.company.CompaniesByThemesQuery;
import app.company.CompanyThemeFilter;
import app.entity.Theme;
import app.entity.ThemeQuery;
import app.favourites.EntityType;
import app.featureconfig.FeatureConfig;
import app.filter.FilterState;
import app.job.JobByThemeQuery;
import app.model.ColumnFilter;
import app.model.Item;
import app.model.Repository;
import app.product.ProductEntity;
import app.product.ProductsByThemeQuery;
import app.query.CompositeQuery;
import app.query.QueryResult;
import app.query.QueryState;
import app.sorting.DateSectionComparator;
import app.sorting.LoadFlag;
import app.util.AppUris;
import app.vehicle.Vehicle;
import app.vehicle.VehicleThemeTable;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SearchController extends ItemListBase implements DataObserver, Highlightable {

	/**
	 * Returned by createDefaultFilter; null whenever the last load allowed no filtering, which
	 * also makes isFilterEnabled false.
	 */
	FilterState filterBuilder = null;
	/**
	 * Returned by getSortOrders; starts as just NONE and is replaced when a single Theme,
	 * ProductEntity, Company or Lecture type is selected.
	 */
	LoadFlag[] sortModes;

	/**
	 * Entity class chosen when one type remains; null means the mixed theme view, for which
	 * getItemClass reports Theme.
	 */
	Class singleEntityClass = null;
	/**
	 * Set once any loaded Lecture has a participant limit above zero and never reset here, so
	 * hasCounts stays true afterwards.
	 */
	private boolean hasMatchingItems;

	public SearchController(Theme item, Uri uri, ViewCallback listener) {
		// Starts at LoadFlag.NONE, which configureBrandFilters later swaps for the stand filter
		// default.
		super(item, null, uri, listener, LoadFlag.NONE);
		sortModes = new LoadFlag[] { LoadFlag.NONE };
	}

	/**
	 * Runs for every state on every load: Theme, Company and ProductEntity get the default order
	 * in flat mode, Lecture gets custom date sorting, and other classes keep their settings.
	 */
	private void configureEntityTypes(QueryState state) {
		if (Theme.class.equals(state.getSource().getEntityClass())) {
			state.setSortMode(FeatureConfig.DEFAULT_SORT_ORDER);
			state.setLoadMode(QueryResult.MODE_FLAT);
		} else if (Company.class.equals(state.getSource().getEntityClass())) {
			state.setSortMode(FeatureConfig.DEFAULT_SORT_ORDER);
			state.setLoadMode(QueryResult.MODE_FLAT);
		} else if (ProductEntity.class.equals(
				state.getSource().getEntityClass())) {
			state.setSortMode(FeatureConfig.DEFAULT_SORT_ORDER);
			state.setLoadMode(QueryResult.MODE_FLAT);
		} else if (Lecture.class.equals(state.getSource().getEntityClass())) {
			state.setSortMode(LoadFlag.CUSTOM);
			state.setLoadMode(QueryResult.MODE_FLAT);
			state.setComparator(new DateSectionComparator(false));
		}
	}

	/**
	 * Company-only case: Company becomes the single class and both the default order and
	 * HALL_AND_S_ORDER are offered, in sectioned mode.
	 */
	private void configureBrandFilters(QueryState state) {
		singleEntityClass = Company.class;
		// Keeps an order set on an earlier load; only NONE is replaced by the stand default.
		if (sortMode == LoadFlag.NONE) {
			sortMode = StandFilterPage.defaultSortOrder();
		}
		state.setSortMode(sortMode);
		state.setLoadMode(QueryResult.MODE_SECTIONED);
		sortModes = new LoadFlag[] { FeatureConfig.DEFAULT_SORT_ORDER,
				LoadFlag.HALL_AND_S_ORDER };

		// e.g. 12 filters build a builder with a city filter, plus a postcode filter when that
		// feature is on, and the theme UUID is set unless the item has flag 64; 3 filters from a
		// source other than CompaniesByThemesQuery clear the builder, while that query keeps the
		// builder from the previous load.
		if (state.getFilters().size() >= 10) {
			filterBuilder = new FilterState();
			if (!item.hasFlag(64))
				filterBuilder.setUuid(item.getUuid());
			filterBuilder.setItem(item);
			if (EyeGuideCFApp.getInstance().isPostcodeFilterEnabled()) {
				filterBuilder.addFilter(R.string.postcode, new ColumnFilter("FIRMEN", "PLZ", "", ColumnFilter.CompareType.PRAFIX));
			}
			filterBuilder.addFilter(R.string.city, new ColumnFilter("FIRMEN", "STADT", "", ColumnFilter.CompareType.INNER));
		} else if (!(state.getSource() instanceof CompaniesByThemesQuery)) {
			filterBuilder = null;
		}
	}

	/**
	 * Dispatches on the single remaining class; any other class leaves the state as
	 * configureEntityTypes set it and keeps filterBuilder, singleEntityClass and sortModes from
	 * before.
	 */
	private void configureSingleEntity(QueryState state) {
		if (Theme.class.equals(state.getSource().getEntityClass())) {
			LoadFlag sortOrder = FeatureConfig.DEFAULT_SORT_ORDER;
			state.setSortMode(sortOrder);
			state.setLoadMode(QueryResult.MODE_FLAT);
			filterBuilder = null;
			sortModes = new LoadFlag[] { sortOrder };
		} else if (ProductEntity.class.equals(
				state.getSource().getEntityClass())) {
			LoadFlag sortOrder = FeatureConfig.DEFAULT_SORT_ORDER;
			state.setSortMode(sortOrder);
			state.setLoadMode(QueryResult.MODE_SECTIONED);
			filterBuilder = null;
			sortModes = new LoadFlag[] { sortOrder };
		} else if (Company.class.equals(state.getSource().getEntityClass())) {
			configureBrandFilters(state);
		} else if (Lecture.class.equals(state.getSource().getEntityClass())) {
			configureLectureFilters(state);
		}
	}

	/**
	 * Lecture-only case: the sort is fixed to CUSTOM with the date comparator, so that is the only
	 * order offered.
	 */
	private void configureLectureFilters(QueryState state) {
		singleEntityClass = Lecture.class;
		LoadFlag sortOrder = LoadFlag.CUSTOM;
		state.setSortMode(sortOrder);
		state.setComparator(new DateSectionComparator(false));
		state.setLoadMode(QueryResult.MODE_SECTIONED);
		sortModes = new LoadFlag[] { sortOrder };

		// Same threshold of 10 as for companies but with a room filter, and the theme UUID is set
		// without a flag check; below it the builder is kept only for a LectureIntersectionQuery
		// source.
		if (state.getFilters().size() >= 10) {
			filterBuilder = new FilterState();
			filterBuilder.setUuid(item.getUuid());
			filterBuilder.setItem(item);
			filterBuilder.addFilter(R.string.room, new ColumnFilter("VORTRAEGE", "ORT", "", ColumnFilter.CompareType.INNER));
		} else if (!(state.getSource() instanceof LectureIntersectionQuery)) {
			filterBuilder = null;
		}
	}

	@Override
	public Class getItemClass() {
		return singleEntityClass == null ? Theme.class : singleEntityClass;
	}

	@Override
	public void onItemsLoaded(Repository query, List items) {
		// Theme results decide from the searchInAllThemes setting (default true) whether loadData
		// builds an alpha-filtered ThemeQuery over the resolved root; any other non-empty result
		// turns that off, and an empty one leaves it unchanged.
		if (query instanceof ThemeQuery) {
			useCustomAlphaFilter = EyeGuideCFApp.getInstance()
					.getSettings().getBoolean("searchInAllThemes", true);
		} else if (!items.isEmpty()) {
			useCustomAlphaFilter = false;
		}

		// Stops at the first Lecture with a positive participant limit; other items are skipped.
		for (Item entry : (List<Item>) items) {
			if (entry instanceof Lecture && ((Lecture) entry).getMaxParticipants() > 0) {
				hasMatchingItems = true;
				break;
			}
		}
	}

	@Override
	protected FilterState createDefaultFilter() {
		return filterBuilder;
	}

	@Override
	protected void writeExtras(JSONObject o) throws JSONException {
		super.writeExtras(o);
		// Only a selected single type is written, stored as its EntityType name.
		if (singleEntityClass != null) {
			o.put("singleEntity",
					EntityType.fromClass(singleEntityClass).toString());
		}
	}

	@Override
	protected void readExtras(JSONObject o) {
		super.readExtras(o);
		// optString with a null fallback returns null for a missing key, leaving singleEntityClass
		// as it was.
		String name = o.optString("singleEntity", null);
		if (name != null) {
			singleEntityClass = EntityType.fromName(name).getEntityClass();
		}
	}

	@Override
	protected QueryResult loadData(FilterState filters, LoadFlag sortOrder,
								   String alphaFilter) {
		CompositeQuery queries = new CompositeQuery(true, this);

		// With active filters only the filtered query is loaded, instead of the theme's whole
		// content.
		if (filters != null && !filters.isEmpty()) {
			// For a flag-64 theme filtered by company, the theme itself is loaded and the company
			// filter, cast to CompaniesByThemesQuery, is combined with the theme's companies in a
			// CompanyThemeFilter.
			if (item.hasFlag(64)
					&& filters.getEntityClass() == Company.class) {
				final CompaniesByThemesQuery filter = (CompaniesByThemesQuery) filters
						.getQuery(Company.class);
				final CompaniesByThemeQuery names = new CompaniesByThemeQuery(
						item.getId());

				queries.add(new ThemeQuery(item.getId()));
				queries.add(new CompanyThemeFilter(filter, names));
			} else {
				// Otherwise the query of the filter's own entity class is used alone.
				final Repository filter = filters.getQuery(filters
						.getEntityClass());
				queries.add(filter);
			}

		} else {
			// Typed text with the custom alpha filter on gives a text ThemeQuery over the resolved
			// root; without text, or with the option off, a ThemeQuery by this theme's id is used.
			if (useCustomAlphaFilter && !TextUtils.isEmpty(alphaFilter)) {
				queries.add(new ThemeQuery(null, null, alphaFilter, ThemeQuery
						.resolveRoot(item)));
			} else {
				queries.add(new ThemeQuery(item.getId()));
			}

			// Each content type is queried only when the theme reports having it, so a theme
			// without vehicles adds no vehicle query.
			if (item.hasCompanies()) {
				queries.add(new CompaniesByThemeQuery(item.getId()));
			}

			if (item.hasProducts()) {
				queries.add(new ProductsByThemeQuery(item.getId()));
			}

			if (item.hasVehicles()) {
				queries.add(new VehicleThemeTable(item.getId()));
			}

			if (item.hasLectures()) {
				queries.add(new LectureByThemeQuery(item.getId()));
			}

			if (item.hasJobs()) {
				queries.add(new JobByThemeQuery(item.getId()));
			}
		}

		return queries;
	}

	@Override
	public boolean isFilterEnabled() {
		// Needs both the filterEnabled setting (default false) and a builder left by the last
		// single-type load.
		return EyeGuideCFApp.getInstance().getSettings()
				.getBoolean("filterEnabled", false)
				&& filterBuilder != null;
	}

	@Override
	public boolean hasCounts() {
		return hasMatchingItems;
	}

	@Override
	public void onPostLoad(List states) {
		int filterable = 0;
		QueryState filteredState = null;

		for (final QueryState state : (List<QueryState>) states) {
			// A state counts as filterable when its getFilters list is non-empty.
			if (!state.getFilters().isEmpty()) {
				filterable++;
			}
			configureEntityTypes(state);
		}

		// Exactly one entity type has results: tailor sorting and filters to it.
		if (filterable == 1) {
			// filterable is 1, so exactly one state matches and filteredState is never null when
			// passed on.
			for (final QueryState state : (List<QueryState>) states) {
				if (!state.getFilters().isEmpty()) {
					filteredState = state;
					break;
				}
			}

			configureSingleEntity(filteredState);
		} else {
			// Zero or several filterable types fall back to the mixed theme view without a filter,
			// e.g. companies and lectures both filterable give 2 and clear both fields.
			filterBuilder = null;
			singleEntityClass = null;
		}
	}

	@Override
	public void onCacheLoaded(List states) {
	}

	@Override
	public LoadFlag[] getSortOrders() {
		return sortModes;
	}

	@Override
	public Uri getItemUri(Item item) {
		// Themes use getId here, while ThemesController builds the same kind of Uri from getUuid;
		// Company likewise uses getId rather than getUuid.
		if (item instanceof Theme) {
			final Theme theme = (Theme) item;
			return AppUris.lobbyUri(theme.getId(), theme.getTitleText());
		} else if (item instanceof Vehicle) {
			return AppUris.pollUri(item.getId());
		} else if (item instanceof ProductEntity) {
			return AppUris.exhibitorIdUri(item.getId());
		} else if (item instanceof Company) {
			return AppUris.eventUri(item.getId());
		} else if (item instanceof Lecture) {
			return AppUris.sessionUri(item.getId());
		}

		return null;
	}
}
