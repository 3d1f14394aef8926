/*
 * Adds a row of day tabs to the searchable list when the controller is an EventsByDateList. After
 * each data change the tabs are rebuilt from the controller's day keys, and either the stored tab
 * or the position returned by addTimeLineGroupButtons is checked. Checking a tab selects that day
 * in the controller and reloads. The selected index is saved under "tabIndex" and cleared when a
 * filter is delivered or removed. Typed text switches the controller between NOW_NEXT and a CUSTOM
 * text search.
 */
package app.ui.list;

import app.filter.FilterState;

import app.sorting.LoadFlag;

import app.browse.EventsByDateList;

import app.calendar.TimelineCalendarFragment;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import de.teldatix.android.eyeguidecf.R;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class TabbedListFragment extends SearchableListFragment implements MaterialCardView.OnCheckedChangeListener
{

	private LinearLayout tabContainer;

	private LinearLayout secondaryTabBar;

	/**
	 * Null means no tab chosen; deliver and onRemove reset it so the default tab is picked again.
	 */
	private Integer selectedTabIndex;

	/**
	 * False while the tabs are rebuilt, so the check callbacks fired by setChecked there only
	 * record the index and do not reload the controller.
	 */
	private boolean tabsReady = false;

	private void hideSecondaryBar()
	{
		if( tabContainer != null && secondaryTabBar != null )
		{
			if( secondaryTabBar.getVisibility() == View.VISIBLE )
			{
				secondaryTabBar.setVisibility( View.GONE );
			}
		}
	}

	private void showSecondaryBar()
	{
		if( tabContainer != null && secondaryTabBar != null )
		{
			if( secondaryTabBar.getVisibility() == View.GONE )
			{
				secondaryTabBar.setVisibility( View.VISIBLE );
			}
		}
	}

	/**
	 * Runs after the base class binds the list. An exception while rebuilding the tabs is logged,
	 * and tabsReady becomes true regardless.
	 */
	@Override
	public void onDataChanged()
	{
		super.onDataChanged();

		if( tabContainer != null )
		{
			try
			{
				tabContainer.removeAllViews();
				tabsReady = false;
				if( getTabItems() != null && getTabItems().size() > 0 )
				{
					showSecondaryBar();
					int todayPosition = TimelineCalendarFragment.addTimeLineGroupButtons( getActivity(), getTabItems(), tabContainer, 0, this );
					// restore the selected tab or check the default one
					if( selectedTabIndex != null && selectedTabIndex != -1 )
					{
						// A stored index is checked again without reloading, since tabsReady is
						// still false.
						final MaterialCardView selectedDay = (MaterialCardView) tabContainer.getChildAt( selectedTabIndex );
						if( selectedDay != null )
						{
							selectedDay.setChecked( true );
						}
					}
					else if( (selectedTabIndex = todayPosition) > 0 && selectTab( selectedTabIndex ) )
					{
						((MaterialCardView) tabContainer.getChildAt( todayPosition )).setChecked( true );
						// Only a todayPosition above 0 selects that day and reloads; position 0 is
						// just checked.
						getController().resetFilter();
					}
					else
					{
						((MaterialCardView) tabContainer.getChildAt( todayPosition )).setChecked( true );
					}
				}
				else
				{
					hideSecondaryBar();
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
				AppLog.logError( "An exception occurred during onDataLoadSuccess in " + instanceId + " "
						+ e.getMessage() );
			}
			tabsReady = true;
		}
	}

	@Override
	public void deliver( FilterState filter )
	{
		super.deliver( filter );

		// reset selected tab when a filter gets applied
		selectedTabIndex = null;
	}

	protected LoadFlag getFilterMode()
	{
		return getController() != null
				? getController().getSortOrder()
				: null;
	}

	/**
	 * Day keys, or null when the controller is not an EventsByDateList, which hides the tab bar.
	 */
	protected List getTabItems()
	{
		return getController() != null && getController() instanceof EventsByDateList ?
				((EventsByDateList) getController()).getDayKeys() : null;
	}

	@Override
	protected View createWebView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
			throws Exception
	{
		// Read before super creates the controller, so the stored day can be selected on it right
		// away.
		if( savedInstanceState != null && savedInstanceState.containsKey( "tabIndex" ) )
		{
			selectedTabIndex = savedInstanceState.getInt( "tabIndex" );
		}

		View view = super.createWebView( inflater, container, savedInstanceState );
		if( selectedTabIndex != null )
		{
			selectTab( selectedTabIndex );
		}
		tabContainer = (LinearLayout) view.findViewById( R.id.tabsContainer );
		secondaryTabBar = (LinearLayout) view.findViewById( R.id.secondary_bar );
		showSecondaryBar();

		if( !FeatureConfig.isDefaultTalkListDividerEnabled() )
		{
			getListView().setDivider( null );
		}


		int dividerHeightToApply = FeatureConfig.getTalkListDividerHeight();
		// The value is in dp and converted to pixels, so 2 on a screen with density 2 gives 4 px.
		if( dividerHeightToApply != 0 )
		{
			try
			{
				Resources r = view.getResources();
				int height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dividerHeightToApply,
						r.getDisplayMetrics() );
				getListView().setDividerHeight( height );
			}
			catch( Exception e )
			{
				e.printStackTrace();
				AppLog.logError( "Error while applying list divider height: " + e.getMessage() );
			}
		}

		return view;
	}

	protected void setSearchText( String text )
	{
		if( getController() != null && getController() instanceof EventsByDateList )
		{
			((EventsByDateList) getController()).setFilterText2( text );
		}
	}

	protected boolean selectTab( int selectedDay )
	{
		if( getController() != null && getController() instanceof EventsByDateList )
		{
			((EventsByDateList) getController()).selectDay( selectedDay );
			return true;
		}
		return false;
	}

	protected void setSortMode( LoadFlag mode )
	{
		if( getController() != null && getController() instanceof EventsByDateList )
		{
			((EventsByDateList) getController()).setMode( mode );
		}
	}

	/**
	 * Unlike the base class, empty or too-short text always resets to NOW_NEXT with no search text
	 * and reloads. Valid text in NOW_NEXT mode switches to CUSTOM with that text; in any other
	 * mode it goes to setFilterText.
	 */
	@Override
	public void afterTextChanged( Editable s )
	{
		hideKeyboard2();
		if( !suppressSearch )
		{
			String text = getSearchField().getText().toString().trim();
			final boolean isValidContent = !TextUtils.isEmpty( text ) && text.length() >= getMinQueryLength() ? true
					: false;

			if( isValidContent )
			{
				if( LoadFlag.NOW_NEXT == getFilterMode() )
				{
					setSortMode( LoadFlag.CUSTOM );
					setSearchText( text );
					getController().resetFilter();
				}
				else
				{
					getController().setFilterText( text );
				}
			}
			else
			{
				setSearchText( "" );
				setSortMode( LoadFlag.NOW_NEXT );
				getController().resetFilter();
			}
		}
		else
		{
			suppressSearch = false;
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if( outState != null && selectedTabIndex != null )
		{
			outState.putInt( "tabIndex", selectedTabIndex );
		}
	}

	@Override
	public void onCheckedChanged( MaterialCardView btn, boolean checked )
	{
		if( checked )
		{
			// The tag holds the tab's index. It is always stored, but the day is selected and
			// reloaded only once tabsReady is true.
			Integer tabIndex = (Integer) btn.getTag();
			selectedTabIndex = tabIndex;
			if( tabsReady && selectTab( tabIndex ) )
			{
				getController().resetFilter();
			}
		}
	}

	@Override
	public void onRemove( FilterState filterState )
	{
		super.onRemove( filterState );
		selectedTabIndex = null;
	}
}
