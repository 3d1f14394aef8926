/*
 * Hosts a searchable, sectioned list page inside the web-fragment framework. createWebView builds
 * the views and gets a Page controller from ControllerFactory, and the controller reports back
 * through callbacks such as onDataChanged, onModeChanged and onResponse. onDataChanged binds the
 * controller's SectionAdapter to the list, restores the saved scroll state or the controller's
 * selected index, shows or hides the filter preview, and runs any action the menu queued. Typed
 * text goes through afterTextChanged to the controller, and the suppressSearch flag swallows the
 * one text change caused by the fragment's own setText calls. Filters from FilterDialog (dialog id
 * 28), the side filter panel or the preview all end in controller.applyFilter.
 */
package app.ui.list;

import app.util.AppUris;
import app.util.AppUtils;
import app.util.IntentFactory;
import app.util.PermissionHelper;

import app.filter.FilterState;

import app.sorting.LoadFlag;

import app.ui.CachedFileImageView;
import app.ui.FilterView;
import app.ui.SideFilterPanel;

import app.oauth.DownloadsDatabase;
import app.oauth.RequestCallback;
import app.oauth.SyncManager;

import app.reservation.ReservationManager;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import app.model.Item;

import app.company.Company;

import app.entity.Theme;

import app.model.AssignmentRepository;

import app.download.FileItem;

import app.browse.ControllerFactory;
import app.browse.Highlightable;
import app.browse.ItemListBase;
import app.browse.Page;
import app.browse.ViewCallback;

import app.filter.FilterDialog;

import app.exhibit.BannerRequest;

import app.touch.TouchAdapter;

import app.net.ResponseCallback;

import app.help.ViewFinder;

import app.web.BaseWebFragment;

import app.list.SectionAdapter;

import app.imaging.ImageAlign;

import api.UserApi;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.guide2015.view.FilterPreview;
import de.teldatix.android.eyeguidecf.views.IndexableListView;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchableListFragment

		extends BaseWebFragment

		implements FilterPreview.FilterPreviewActionHandler, FilterDialog.FilterCallback, ViewCallback, TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, RequestCallback
{

	/**
	 * Bound in createWebView with this fragment as its TextWatcher and editor-action listener, so
	 * edits reach afterTextChanged and onEditorAction.
	 */
	protected EditText searchField;

	protected IndexableListView listView;

	private DrawerLayout drawerLayout;

	private TextView emptyView;

	protected CachedFileImageView backgroundView;

	protected FilterPreview filterPreview;

	protected Page controller;

	/**
	 * Work queued until the next onDataChanged, which runs it once and clears it; the quick-search
	 * menu uses it to enter search mode only after the controller has reloaded.
	 */
	private Runnable pendingAction = null;

	/**
	 * When true, the next afterTextChanged skips searching and sets this back to false, so it must
	 * be set right before each programmatic setText that should not start a query.
	 */
	protected boolean suppressSearch;

	/**
	 * True while drag sorting is on and the search field is disabled; only enterSearchMode and
	 * exitSearchMode change it.
	 */
	protected boolean searchMode = false;

	/**
	 * Controller subtitle saved in onSaveInstanceState and read back in createWebView; onResume
	 * passes it to setSearchText, and onDataChanged clears it after refilling the search field
	 * from the controller's query.
	 */
	protected String recoveryData;

	/**
	 * Saved list scroll state, applied by the next onDataChanged that has items and then set to
	 * null.
	 */
	protected Parcelable listState;

	/**
	 * Filter removed through onRemove; while non-null, the filter dialog starts from it instead of
	 * the controller's filter spec, and deliver clears it.
	 */
	protected FilterState themeFilter;

	/**
	 * Kept so onStop can cancel a running reservation status refresh.
	 */
	private AsyncTask reservationTask;

	private SideFilterPanel sideFilter;

	/**
	 * File item clicked while the storage permission is requested; onPermissionGranted reads it
	 * and clears it.
	 */
	private FileItem pendingItem;

	/**
	 * Minimum trimmed length before typed text reaches the controller; with the default 0 every
	 * edit qualifies, including clearing the field.
	 */
	protected int getMinQueryLength()
	{
		return 0;
	}

	/**
	 * With a non-empty adapter, the list is bound, the scroll position is restored and filter
	 * visibility follows filterVisible; otherwise the empty message is shown and the preview is
	 * hidden unless the controller can still load more.
	 */
	@Override
	public void onDataChanged()
	{
		AppLog.logInfo( "onDataLoadSuccess" );

		dismissRequest();

		boolean filterEnabled = getController().isFilterEnabled();
		// The preview starts visible when the controller allows filtering or a filter is already
		// shown; an active filter spec below also forces it visible.
		Boolean filterVisible = filterEnabled || filterPreview.getCurrentFilter() != null;

		// After a restore, the search field is synced with the controller's query, and
		// suppressSearch keeps that setText from starting a new search.
		if( recoveryData != null )
		{
			suppressSearch = true;
			getSearchField().setText( !TextUtils.isEmpty( getController().getQuery() ) ? getController().getQuery() : "" );
			recoveryData = null;
		}

		FilterState filter = getController().getFilterSpec();
		if( filter != null )
		{
			filterPreview.showFilter( filter );
			filterVisible = true;
		}

		SectionAdapter adapter = getController().getSortHelper();
		if( adapter != null && !adapter.isEmpty() )
		{
			setEmptyText( "" );
			getListView().setEmptyView( null );
			getListView().setAdapter( adapter );
			// The helper needs non-null sections and itemCount / 2 >= 10, so at least 20 items;
			// with 19 items integer division gives 9 and fast scroll stays off.
			getListView().setFastScrollEnabled( FastScrollHelper.isFastScrollEnabled( adapter ) );
			
			// A saved scroll position takes precedence over the controller's selected index and is
			// used only once.
			if( listState != null )
			{
				getListView().onRestoreInstanceState( listState );
				listState = null;
			}
			else
			{
				int selectedIndex = getController().getSelectedIndex();
				// The bounds check skips -1 and stale indexes, for example index 30 on an adapter
				// of 25 items.
				if( selectedIndex >= 0 && selectedIndex < adapter.getCount() )
				{
					getListView().setSelection( selectedIndex );
				}
			}
			setFilterVisible( filterVisible );
		}
		else
		{
			setEmptyText( getController().getEmptyMessage() );
			getListView().setAdapter( null );
			getListView().setEmptyView( getEmptyView() );
			// With no items, the preview keeps the computed visibility only while more can be
			// loaded.
			filterVisible = !getController().canLoadMore() ? false : filterVisible;
			setFilterVisible( filterVisible );
		}

		getSearchField().setHint( getController().getCategory() );
		refreshList();

		// Runs after the adapter is bound, so a queued enterSearchMode checks the new adapter's
		// type.
		if( pendingAction != null )
		{
			pendingAction.run();
			pendingAction = null;
		}

		onListLoaded();

		// Reservation updates are subscribed only for Highlightable controllers that have counts,
		// and only when an event registration URL is configured.
		boolean hasCounts = controller instanceof Highlightable && ((Highlightable) controller).hasCounts();
		if( FeatureConfig.hasEventRegistrationUrl() && hasCounts )
		{
			subscribeReservationUpdates();
		}
	}

	/**
	 * Starts a reservation status refresh when the network is available. On a successful response
	 * the list's current SectionAdapter is told its data changed so the rows redraw; HTTP and
	 * other errors are ignored.
	 */
	private void subscribeReservationUpdates()
	{
		ResponseCallback callback = new ResponseCallback()
		{

			@Override
			public void onResponse( String data )
			{
				// The adapter is read when the response arrives, because the list may have been
				// rebound or cleared in the meantime.
				ListAdapter adapter = getListView().getAdapter();
				if( adapter instanceof SectionAdapter )
				{
					((SectionAdapter) adapter).notifyDataSetChanged();
					AppLog.logInfo( "reservation update adapter" );
				}
			}

			@Override
			public void onHttpError( int statusCode, String data )
			{
			}

			@Override
			public void onError( Exception ex )
			{
			}
		};

		if( EyeGuideCFApp.getInstance().isNetworkAvailable() )
		{
			reservationTask = ReservationManager.refreshStatusWithCallback( getContext(), callback );
		}
	}

	/**
	 * Builds a banner from the controller only when the base class returns none. The footer is the
	 * banner and the header the splash; an empty value or "-1" turns either off. For an
	 * ItemListBase without a header, the theme counts as different when the parent theme is
	 * missing or its key differs from the item's. For example, with an empty header, parent key
	 * "a" and item key "b", isDifferentTheme is true.
	 */
	@Override
	protected BannerRequest parseBanner( Uri uri )
	{
		BannerRequest action = super.parseBanner( uri );
		if( action == null && getController() != null )
		{
			String path = getController().getHeader();
			String banner = getController().getFooter();
			String searchHint = getController().getSearchHint();

			if( !TextUtils.isEmpty( banner ) && !"-1".equals( banner ) )
			{
				boolean isHeaderVisible = !TextUtils.isEmpty( path ) && !"-1".equals( path );
				boolean isDifferentTheme = isHeaderVisible;

				String itemId = null;
				if( getController() instanceof ItemListBase )
				{
					ItemListBase itemList = (ItemListBase) getController();
					itemId = itemList.getItem().getId();
					if( !isDifferentTheme )
					{
						Theme assignedTheme = AssignmentRepository.findTheme( itemList.getItem().getParentId() );
						if( assignedTheme != null )
						{
							Object currentThemeKey = itemList.getItem().getThemeKey();
							isDifferentTheme = !assignedTheme.getThemeKey().equals( currentThemeKey );
						}
						else
						{
							isDifferentTheme = true;
						}
					}
				}

				{
					// The last flag is true only when noSplash is false and either a header is
					// visible or the theme differs.
					action = new BannerRequest( banner, searchHint, instanceId, itemId, isHeaderVisible, !noSplash && (isDifferentTheme || isHeaderVisible)
							? true
							: false );
				}
			}
		}
		return action;
	}

	/**
	 * Id 28 is the filter dialog, seeded with a pending themeFilter or else the controller's
	 * filter spec; other ids go to the base class.
	 */
	@Override
	public Dialog onCreateDialog( int id, Bundle args )
	{
		if( id == 28 )
		{
			hideKeyboard2();
			return new FilterDialog( getActivity(), getController().getItemClass(), this, themeFilter != null
					? themeFilter
					: getController().getFilterSpec() );
		}
		return super.onCreateDialog( id, args );
	}

	/**
	 * Inflates the empty-message layout hidden and keeps its text view; onDataChanged and onError
	 * hand it to the list through setEmptyView.
	 */
	protected void addEmptyView( LayoutInflater inflater, RelativeLayout container )
	{
		View emptyMessage = inflater.inflate( R.layout.search_content_empty, null );
		emptyMessage.setVisibility( View.GONE );
		emptyView = (TextView) emptyMessage.findViewById( R.id.textView1 );
		container.addView( emptyMessage, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
	}

	/**
	 * The controller gets this fragment as its callback; its load call is skipped when noTracking
	 * is set.
	 */
	protected Page createListController( Uri uri ) throws Exception
	{
		Page controller = ControllerFactory.getInstance().createController( uri, this );
		if( !noTracking )
		{
			controller.load();
		}
		return controller;
	}

	/**
	 * By default this only rebuilds the options menu, which configureMenu fills from controller
	 * state and searchMode.
	 */
	protected void refreshList()
	{
		refreshMenu();
	}

	// called once the list shows the loaded items; for subclasses
	protected void onListLoaded()
	{
	}

	/**
	 * Receives the filter chosen in the dialog. It clears themeFilter, shows the filter in the
	 * preview, applies it to the controller and empties the search field without starting a
	 * search.
	 */
	@Override
	public void deliver( FilterState filter )
	{
		themeFilter = null;
		dismissRequest();

		filterPreview.showFilter( filter );
		getController().applyFilter( filter );

		suppressSearch = true;
		getSearchField().setText( "" );
	}

	/**
	 * Falls back to the controller's header when the base class gives no splash id.
	 */
	@Override
	protected String getSplashId()
	{
		String splashId = super.getSplashId();
		return TextUtils.isEmpty( splashId ) ? getController().getHeader() : splashId;
	}

	protected void setEmptyText( String text )
	{
		emptyView.setText( text );
	}

	@Override
	public int getLayoutResId()
	{
		return R.menu.menu_search_list;
	}

	/**
	 * The preview is never shown while the side filter panel is enabled.
	 */
	protected void setFilterVisible( boolean visible )
	{
		visible = (visible && !FeatureConfig.isSideFilterEnabled());
		filterPreview.setVisibility( visible ? View.VISIBLE : View.GONE );
	}

	/**
	 * When the uri carries companyHeaderId and that company's key visual file decodes, the header
	 * image becomes a list header view and scrolls with the items, and the banner is hidden. If
	 * any step finds nothing, the layout stays unchanged.
	 */
	protected void applyCompanyHeader( View rootView )
	{
		String companyId = uri.getQueryParameter( "companyHeaderId" );
		if( !TextUtils.isEmpty( companyId ) )
		{
			Company company = AssignmentRepository.findCompany( companyId );
			if( company != null && !TextUtils.isEmpty( company.getKeyVisual() ) )
			{
				File imageFile = FileStorage.INSTANCE.getKeyVisualFile( company.getKeyVisual() );
				if( imageFile != null )
				{
					Bitmap header = AppUtils.decodeCachedBitmap( imageFile, null );
					if( header != null )
					{
						ImageView headerLayout = (ImageView) rootView.findViewById( R.id.listHeader );
						if( headerLayout != null )
						{
							headerLayout.setImageBitmap( header );
							headerLayout.setVisibility( View.VISIBLE );
							((ViewGroup) headerLayout.getParent()).removeView( headerLayout );
							// Android throws when a view that already has a parent is added
							// elsewhere, which is why it is removed from its parent first.
							listView.addHeaderView( headerLayout );

							// the header image replaces the banner
							View banner = rootView.findViewById( R.id.content_header_banner_advanced );
							banner.setVisibility( View.GONE );
						}
					}
				}
			}
		}
	}

	/**
	 * Leaves search mode and unregisters from SyncManager, undoing the addListener in
	 * createWebView.
	 */
	@Override
	public void onDestroyView()
	{
		exitSearchMode();

		SyncManager.getInstance().removeListener( this );

		super.onDestroyView();
	}

	/**
	 * The update item clears the list and calls the controller's onStop; the quick-search item
	 * toggles search mode; the filter item opens the end drawer; any other id is mapped by the
	 * controller to a uri that goes to the listener.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if( item != null )
		{
			if( item.getItemId() == R.id.menu_search_content_list_update )
			{
				getListView().setEmptyView( null );
				getListView().setAdapter( null );

				getController().onStop();
				return true;
			}
			else if( item.getItemId() == R.id.menu_search_quicksearch )
			{
				hideKeyboard2();
				if( !searchMode )
				{
					if( getController() != null )
					{
						// With an active query, the controller restarts first, and search mode is
						// entered through pendingAction once onDataChanged has bound the reloaded
						// adapter.
						if( !TextUtils.isEmpty( getController().getQuery() ) )
						{
							pendingAction = new Runnable()
							{
								public void run()
								{
									enterSearchMode();
								}

							};
							getController().onStart();
						}
						else
						{
							enterSearchMode();
						}
					}
				}
				else
				{
					leaveSearchMode( false );
				}
			}
			else if( item.getItemId() == R.id.menu_search_content_list_filter )
			{
				if( !drawerLayout.isDrawerOpen( GravityCompat.END ) )
				{
					drawerLayout.openDrawer( GravityCompat.END );
				}
				return true;
			}
			else if( getController() != null )
			{
				Uri uri = getController().getMenuUri( item.getItemId() );
				if( uri != null )
				{
					listener.onCallRequested( uri );
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds the views in order: the background image at index 0 behind everything, the empty
	 * view, the list, the search field and the preview, then the controller. The title, side
	 * filter and menu code need the controller, so a null one aborts with an exception. The saved
	 * bundle then supplies recoveryData and listState.
	 */
	@Override
	protected View createWebView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) throws Exception
	{
		View rootView_ = inflater.inflate( R.layout.fragment_search_list, container, false );
		RelativeLayout mainView = (RelativeLayout) rootView_.findViewById( R.id.search_content_list_container );

		if( !TextUtils.isEmpty( "listenbackground.png" ) )
		{
			backgroundView = new CachedFileImageView( getActivity(), "listenbackground.png" );
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
			backgroundView.setAlignmentY( ImageAlign.START_Y );
			backgroundView.setLayoutParams( params );
			if( mainView != null )
			{
				mainView.addView( backgroundView, 0 );
			}
		}

		addEmptyView( inflater, mainView );

		listView = (IndexableListView) rootView_.findViewById( R.id.search_content_list );
		getListView().setOnItemClickListener( this );

		searchField = ViewFinder.findEditTextWithWatcher( rootView_, R.id.search_quicksearch_text_field, this );
		getSearchField().setOnEditorActionListener( this );

		filterPreview = (FilterPreview) rootView_.findViewById( R.id.filter_results_box );
		filterPreview.setFilterPreviewActionHandler( this );

		controller = createListController( uri );
		if( this.getController() == null )
		{
			throw new Exception( "List controller can't be null" );
		}

		if( title == null )
		{
			title = getController().getTitle();
		}

		drawerLayout = (DrawerLayout) rootView_.findViewById( R.id.drawer_layout );

		if( FeatureConfig.isSideFilterEnabled() )
		{
			FrameLayout filterContainer = (FrameLayout) rootView_.findViewById( R.id.container_filter );
			sideFilter = new SideFilterPanel( getContext() );
			filterContainer.addView( sideFilter );
			sideFilter.setFilterChangedListener( new FilterView.FilterChangedListener()
			{
				@Override
				public void onFilterChanged( FilterState filterState, boolean delayed )
				{
					getController().applyFilter( filterState );
				}

				@Override
				public void onSortOrderChanged( UserApi.SortOrder sortOrder )
				{

				}
			} );
		}
		else
		{
			// Without the side filter, the drawer is locked closed so it cannot be swiped open.
			drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
		}

		// Set before any text is restored, so the first text change does not count as a search.
		suppressSearch = true;
		themeFilter = null;

		searchMode = false;

		if( savedInstanceState != null )
		{
			if( savedInstanceState.containsKey( "recoveryData" ) )
			{
				recoveryData = savedInstanceState.getString( "recoveryData" );
			}
			listState = savedInstanceState.getParcelable( "listPos" );
		}
		else
		{
			recoveryData = null;
			listState = null;
		}

		SyncManager.getInstance().addListener( this );

		applyCompanyHeader( rootView_ );

		return rootView_;
	}

	/**
	 * Preloading runs only with the side filter, which preloadData fills.
	 */
	@Override
	protected boolean isPreloadNeeded()
	{
		return FeatureConfig.isSideFilterEnabled();
	}

	/**
	 * Logs the error, drops recoveryData and shows the empty view in place of any items.
	 */
	@Override
	public void onError( Exception ex )
	{
		AppLog.logThrowable( SearchableListFragment.class, ex );

		dismissRequest();

		if( recoveryData != null )
		{
			recoveryData = null;
		}
		getListView().setEmptyView( getEmptyView() );
		getListView().setAdapter( null );
	}

	/**
	 * With a side filter, the panel is refreshed and the menu rebuilt, because the filter item's
	 * visibility depends on the panel's count.
	 */
	@Override
	protected void onPostRefresh()
	{
		super.onPostRefresh();

		if( sideFilter != null )
		{
			sideFilter.refresh();
			refreshList();
		}
	}

	/**
	 * For id 28, resets the FilterDialog to the same starting filter onCreateDialog uses and, for
	 * ItemListBase controllers, sets the list's item as the selection base; other dialogs go to
	 * the base class.
	 */
	@Override
	public void onDialogDismissed( int id, Dialog dialog )
	{
		hideKeyboard2();

		if( id == 28 && dialog instanceof FilterDialog )
		{
			FilterDialog fDialog = (FilterDialog) dialog;
			fDialog.configure( getController().getItemClass(), this, themeFilter != null
					? themeFilter
					: getController().getFilterSpec() );

			if( getController() instanceof ItemListBase )
			{
				fDialog.setSelectionBase( ((ItemListBase) getController()).getItem() );
			}
		}
		else
		{
			super.onDialogDismissed( id, dialog );
		}
	}

	/**
	 * The preview's apply action reopens the filter dialog.
	 */
	@Override
	public void onApply( FilterState filter )
	{
		requestDialog( 28 );
	}

	/**
	 * Gives the side panel the controller's filter spec, tagged with the item class, and the item
	 * of an ItemListBase controller (null otherwise) as its theme, then rebuilds it.
	 */
	@Override
	protected void preloadData() throws Exception
	{
		super.preloadData();

		if( sideFilter != null && FeatureConfig.isSideFilterEnabled() )
		{
			Theme theme = null;
			if( getController() instanceof ItemListBase )
			{
				theme = ((ItemListBase) getController()).getItem();
			}
			FilterState filter = getController().getFilterSpec();
			if( filter != null )
			{
				filter.setItemClass( getController().getItemClass());
			}
			sideFilter.setCurrentThemeFilter( filter );
			sideFilter.setTheme( theme );
			sideFilter.rebuild();
		}
	}

	/**
	 * Sends the trimmed text to the controller when it meets getMinQueryLength and either the text
	 * or the current query is non-empty, so clearing an already empty search does nothing. For
	 * example, with query "ab" and the field cleared, the text is empty but the query is not, so
	 * setFilterText("") runs.
	 */
	@Override
	public void afterTextChanged( Editable s )
	{
		hideKeyboard2();
		
		if( !suppressSearch )
		{
			String text = getSearchField().getText().toString().trim();
			if( text.length() >= getMinQueryLength() )
			{
				if( !TextUtils.isEmpty( text ) || !TextUtils.isEmpty( getController().getQuery() ) )
				{
					cancelPreload();
					getController().setFilterText( text );
				}
			}
		}
		else
		{
			suppressSearch = false;
		}
	}

	/**
	 * Unless sorting by hall is enabled, both hall orders are dropped, and an empty remainder
	 * counts as no orders. With one order the update item is hidden and quick search shows only
	 * for MANUAL. With several, the update item shows the default order's title. For example,
	 * [HALL_AND_BOOTH, MANUAL] becomes [MANUAL], so quick search is visible.
	 */
	@Override
	public void configureMenu( Menu menu )
	{
		MenuItem setting0 = menu.findItem( R.id.menu_search_content_list_update );
		MenuItem mode = menu.findItem( R.id.menu_search_quicksearch );
		MenuItem drawerAction = menu.findItem( R.id.menu_search_content_list_filter );

		if( getController() != null )
		{
			LoadFlag[] orders = getController().getSortOrders();
			if( orders != null && !FeatureConfig.isSortByHallEnabled() )
			{
				List<LoadFlag> sortOrders = new ArrayList<LoadFlag>();
				for( int i = 0; i < orders.length; ++i )
				{
					LoadFlag order = orders[i];
					if( order != LoadFlag.HALL_AND_BOOTH && order != LoadFlag.HALL_AND_S_ORDER )
					{
						sortOrders.add( order );
					}
				}

				if( sortOrders.size() > 0 )
				{
					orders = sortOrders.toArray( new LoadFlag[sortOrders.size()] );
				}
				else
				{
					orders = null;
				}
			}
			if( orders != null && orders.length > 0 )
			{
				if( orders.length == 1 )
				{
					// "quicksearch"
					setting0.setVisible( false );
					mode.setVisible( orders[0] == LoadFlag.MANUAL );
					mode.setTitle( !searchMode
							? R.string.search_quicksearch_mode
							: R.string.search_quicksearch_mode_list );
				}
				else
				{
					mode.setVisible( false );

					// "sort mode"
					int stringId = titleResFor( getController().getDefaultSortOrder() );
					// titleResFor returns -1 for orders without a title, which hides the item.
					if( stringId > 0 )
					{
						setting0.setVisible( true );
						setting0.setTitle( stringId );
					}
					else
					{
						setting0.setVisible( false );
					}
				}
			}
			else
			{
				setting0.setVisible( false );
				mode.setVisible( false );
			}

			if( drawerAction != null )
			{
				boolean filterContent = false;
				// The drawer item shows only when the controller allows filtering, the side filter
				// is enabled and the panel has entries.
				if( getController().isFilterEnabled() && FeatureConfig.isSideFilterEnabled() )
				{
					filterContent = sideFilter != null && sideFilter.getCount() > 0;
				}

				drawerAction.setVisible( filterContent );
			}

			getController().createMenu( menu );
		}
	}

	@Override
	public void beforeTextChanged( CharSequence s, int start, int count, int after )
	{
	}

	/**
	 * Saves the controller subtitle as recoveryData only when it is non-empty, plus the list
	 * scroll state; createWebView reads both keys back.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		String header = getController().getSubtitle();
		if( !TextUtils.isEmpty( header ) )
		{
			recoveryData = header;
			outState.putString( "recoveryData", header );
		}
		listState = getListView().onSaveInstanceState();
		outState.putParcelable( "listPos", listState );
	}

	/**
	 * Turns searching back on, then either restores the saved search text or resets the
	 * controller's filter.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		suppressSearch = false;

		// restore previous list state
		if( !TextUtils.isEmpty( recoveryData ) )
		{
			getController().setSearchText( recoveryData );
		}
		else
		{
			getController().resetFilter();
		}
	}

	/**
	 * Blocks searching until onResume, calls the controller's onRefresh and cancels a reservation
	 * task that is still running.
	 */
	@Override
	public void onStop()
	{
		suppressSearch = true;
		dismissRequest();
		getController().onRefresh();

		hideKeyboard2();
		if( reservationTask != null && !reservationTask.isCancelled() )
		{
			AppLog.logInfo( "cancel reservation status task " + instanceId );
			reservationTask.cancel( true );
		}
		super.onStop();
	}

	/**
	 * Opens the default dialog for any mode except ALPHA_FILTER, and only while attached to an
	 * activity.
	 */
	@Override
	public void onModeChanged( Page.SortMode mode )
	{
		AppLog.logInfo( "onBeforeDataLoad" );

		if( getActivity() != null && mode != Page.SortMode.ALPHA_FILTER )
		{
			requestDefaultDialog();
		}
	}

	/**
	 * Keeps the removed filter in themeFilter so the next filter dialog starts from it, then
	 * clears the controller's filter.
	 */
	@Override
	public void onRemove( FilterState filterState )
	{
		themeFilter = filterState;
		getController().applyFilter( null );
	}

	/**
	 * Consumes only the search IME action; the search itself already runs from afterTextChanged.
	 */
	@Override
	public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
	{
		boolean handled = false;
		if( actionId == EditorInfo.IME_ACTION_SEARCH )
		{
			hideKeyboard2();
			handled = true;
		}

		return handled;
	}

	/**
	 * A file item waits for the storage permission and opens in onPermissionGranted. An entry for
	 * which isNotBookmarkedEntry is false gets an error dialog. Any other item opens the
	 * controller's uri for it, with this page's searchPlaceholder added for Theme items, as a list
	 * dialog when the item is temporary.
	 */
	@Override
	public void onItemClick( AdapterView parent, View view, int position, long id )
	{
		Item item = (Item) getListView().getAdapter().getItem( position );
		if( item instanceof FileItem )
		{
			pendingItem = (FileItem) item;
			PermissionHelper.requestWriteStoragePermission( this, R.string.permission_action_download );

		}
		else if( !AppUris.isNotBookmarkedEntry( item ) )
		{
			showErrorDialog( item );
		}
		else
		{
			Uri uri = getController().getItemUri( item );
			if( uri != null )
			{
				String searchHint = this.uri.getQueryParameter( "searchPlaceholder" );
				if( searchHint != null && item instanceof Theme )
				{
					Uri.Builder builder = uri.buildUpon();
					builder.appendQueryParameter( "searchPlaceholder", searchHint );
					uri = builder.build();
				}

				if( item.isTemporary() )
				{
					listener.showListDialog( uri, getListView().getAdapter(), position );
				}
				else
				{
					listener.onCallRequested( uri );
				}
			}
		}
	}

	/**
	 * Both numeric orders share one title, as do both hall orders; any other order gives -1.
	 */
	private int titleResFor( LoadFlag order )
	{
		int title = -1;
		switch( order )
		{
		case COUNTRY:
			title = R.string.assign_order_country;
			break;
		case DATETIME:
			title = R.string.assign_order_datetime;
			break;
		case S_ORDER_NUMERICS_FIRST:
		case S_ORDER_NUMERICS_LAST:
			title = R.string.assign_order_numeric;
			break;
		case HALL_AND_BOOTH:
		case HALL_AND_S_ORDER:
			title = R.string.assign_order_hall_booth;
			break;
		default:
			break;
		}
		return title;
	}

	/**
	 * Empty here; subclasses can override it.
	 */
	protected void hideKeyboard2()
	{
	}

	/**
	 * Resets the list without checking searchMode, so onDestroyView can call it in any state.
	 */
	private void exitSearchMode()
	{
		getSearchField().setEnabled( true );
		getListView().disableDragSort();
		searchMode = false;
	}

	/**
	 * Acts only for a TouchAdapter list that is not already in search mode; the field is cleared
	 * without a search, then disabled while drag sorting is on.
	 */
	private void enterSearchMode()
	{
		if( !searchMode && getListView().getAdapter() instanceof TouchAdapter )
		{
			hideKeyboard();
			suppressSearch = true;
			getSearchField().setText( "" );
			getSearchField().setEnabled( false );
			getListView().enableDragSort();
			searchMode = true;

			refreshList();
		}
	}

	/**
	 * With resetFilter true the controller's filter is reset; otherwise the controller refreshes
	 * with its current filter.
	 */
	private void leaveSearchMode( boolean resetFilter )
	{
		if( searchMode && getListView().getAdapter() instanceof TouchAdapter )
		{
			exitSearchMode();
			refreshList();

			if( !resetFilter )
			{
				getController().refresh();
			}
			else
			{
				getController().resetFilter();
			}
		}
	}

	@Override
	public void onTextChanged( CharSequence s, int start, int before, int count )
	{
	}

	protected Page getController()
	{
		return controller;
	}

	protected IndexableListView getListView()
	{
		return listView;
	}

	protected EditText getSearchField()
	{
		return searchField;
	}

	protected View getEmptyView()
	{
		return emptyView;
	}

	@Override
	public BaseWebFragment.EgcfFragmentListener getDisplayHost()
	{
		return listener;
	}

	/**
	 * Redraws the visible rows without rebinding the adapter.
	 */
	@Override
	public void onFinish()
	{
		AbsListView listView = getListView();
		if( listView != null )
		{
			listView.invalidateViews();
		}
	}

	public boolean isModal()
	{
		return false;
	}

	@Override
	protected boolean shouldPreload()
	{
		return false;
	}

	/**
	 * Sync callback; redraws the rows and rebuilds the menu.
	 */
	@Override
	public void onResponse( String requestUri, Class type, Integer count )
	{
		AbsListView listView = getListView();
		if( listView != null )
		{
			listView.invalidateViews();
		}
		refreshMenu();
	}

	/**
	 * Code 7 is handled as the storage permission requested on a file click. pendingItem is
	 * cleared either way; a download that is missing or has no file shows a toast instead of
	 * opening.
	 */
	@Override
	public void onPermissionGranted( int aRequestCode )
	{
		if( aRequestCode == 7 )
		{
			File publicFile = pendingItem != null ? DownloadsDatabase.getInstance().findFile( pendingItem ) : null;
			pendingItem = null;
			if( publicFile != null && publicFile.exists() )
			{
				openFile( publicFile );
			}
			else
			{
				Toast.makeText( getContext(), R.string.general_file_update_error, Toast.LENGTH_LONG ).show();
			}
		}
	}

	/**
	 * Picks the viewer by lower-cased path: .pdf, .mp4 or an office file; any other file is not
	 * opened.
	 */
	private void openFile( File publicFile )
	{
		String filePath = publicFile.getPath().toLowerCase();
		if( filePath.endsWith( ".pdf" ) )
		{
			IntentFactory.openPdf( this, publicFile );
		}
		else if( filePath.endsWith( ".mp4" ) )
		{
			IntentFactory.openVideo( this, publicFile );
		}
		else if( isOfficeFile( publicFile ) )
		{
			IntentFactory.viewFile( this, publicFile );
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if( getController().isMarked( "fav_sort_changed" ) )
		{
			// update favorite list because of changed sort order
			leaveSearchMode( true );
			// leaveSearchMode(true) resets the filter only when search mode was on; this call
			// covers the case where it was off.
			getController().resetFilter();
		}
	}
}
