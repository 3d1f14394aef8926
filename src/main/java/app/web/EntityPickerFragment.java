/*
 * A searchable list that keeps one picked entity across state loss and can highlight the row tied
 * to a navigation point. Clicking a row pins it, stores it and serializes an [id, uri] JSON pair
 * into pickedEntityState. onSaveInstanceState writes that pair to the bundle, and createWebView
 * reads it back before the base view is built. When list data arrives, onDataChanged marks the
 * view ready, turns the saved id back into an entity, re-runs the highlight search and reports the
 * selection to the listener. The highlight search waits for that first data change;
 * clearHighlights skips clearing the list selection until then.
 */
package app.web;

import app.model.BaseEntity;
import app.company.Company;
import app.oauth.NavigationManager;
import app.ui.list.SearchableListFragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;

public class EntityPickerFragment extends SearchableListFragment {
	
	private NavigationManager.NavigationPoint highlightSource;
	private String pickedEntityState;
	private BaseEntity selectedEntity;
	private SelectionListener selectionListener;
	private boolean viewReady;
	
	/**
	 * Runs before the base view is created, so the restored pair is in place for the first
	 * onDataChanged.
	 */
	private void restoreRecoveryData(Bundle bundle2) {
		if(bundle2 != null && bundle2.containsKey("entityRecoveryData")) {
			try {
				this.pickedEntityState = bundle2.getString("entityRecoveryData");
			} catch(Exception exc) {
				// nothing to recover anyways
			}
		}
	}
	
	/**
	 * Gives back the saved id only if the state parses as a two-element array whose second element
	 * equals the current uri, ignoring case. For example, ["42", U] with U as the current uri
	 * yields "42". A parse error, another uri or a different length yields null.
	 */
	private String readRecoveryEntityId() {
		if(pickedEntityState != null) {
			try {
				JSONArray idUrlTuple = new JSONArray(pickedEntityState);
				if(getUri() != null && idUrlTuple.length() == 2 && idUrlTuple.getString(1).equalsIgnoreCase(getUri().toString())) {
					return idUrlTuple.getString(0);
				}
			} catch(Exception exc) {
				// nothing to recover anyways
			}
		}
		return null;
	}
	
	@Override
	public void onDataChanged() {
		super.onDataChanged();
		this.viewReady = true;
		if(pickedEntityState != null) {
			// A null id or a result that is not a BaseEntity leaves selectedEntity unchanged.
			Object obj = getController().getSortHelper().findById(readRecoveryEntityId());
			if(obj instanceof BaseEntity) {
				selectedEntity = (BaseEntity)obj;
			}
		}
		highlightSelectedEntry();
		// Redraws the rows only when selectEntity returns true; selectedEntity may be null here.
		if(getController().getSortHelper().selectEntity(selectedEntity)) {
			getListView().invalidateViews();
		}
		if(selectionListener != null) {
			selectionListener.onEntityChanged(this, selectedEntity);
		}
	}
	
	/**
	 * Needs loaded data (viewReady), a point with a POI that has an id, and at least one row;
	 * otherwise it does nothing.
	 */
	protected void highlightSelectedEntry() {
		if(this.viewReady && this.highlightSource != null && this.highlightSource.getPoi() != null && this.highlightSource.getPoi().getId() != null && getController().getSortHelper().getCount() > 0) {
			
			BaseEntity itemTo = this.highlightSource.getItem();
			BaseEntity poiTo = this.highlightSource.getPoi();
			
			// find the first entry matching the item's stand, the stand alone or the POI itself
			int selectedIndex = 0;
			int i = 0;
			while(true) {
				Object obj = getController().getSortHelper().getItem(i);
				// Each row is tested in turn, and the first row that meets any test wins. The
				// tests are: a Company with the item's id and the POI's id as its stand, a Company
				// whose stand id is the POI's id, or any BaseEntity whose id is the POI's id.
				if(!(obj instanceof Company) || itemTo == null || !(itemTo instanceof Company) || (itemTo.getId().compareTo(((Company)obj).getId()) != 0) || (poiTo.getId().compareTo(((Company)obj).getStandId()) != 0)) {
					if(!(obj instanceof Company) || poiTo.getId().compareTo(((Company)obj).getStandId()) != 0) {
						if(!(obj instanceof BaseEntity) || poiTo.getId().compareTo(((BaseEntity)obj).getId()) != 0) {
							// At the last row with no match the loop ends, leaving selectedEntity
							// as it was and selectedIndex at 0.
							if(i >= (getController().getSortHelper().getCount() - 1)) {
								break;
							} else {
								i++;
								continue;
							}
						}
					}
				}
				this.selectedEntity = (BaseEntity)obj;
				selectedIndex = i;
				break;
			}
			
			// If no row matched but an earlier choice is still held, this scrolls to row 0.
			if(this.selectedEntity != null) {
				getListView().setSelection(selectedIndex);
			}
		}
	}
	
	@Override
	protected View createWebView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) throws Exception {
		this.restoreRecoveryData(savedInstanceState);
		return super.createWebView(inflater, parent, savedInstanceState);
	}
	
	/**
	 * The recovery pair is dropped even before the view is ready, and any exception is logged
	 * rather than thrown.
	 */
	public synchronized void clearHighlights() {
		try {
			if(this.viewReady) {
				getController().getSortHelper().clearSelection();
			}
			this.pickedEntityState = null;
		} catch(Exception exc) {
			Log.e("NavigationDialog", "error while disabling highlights: " + exc.getMessage());
		}
	}
	
	public void setHighlightSource(NavigationManager.NavigationPoint source2) {
		this.highlightSource = source2;
		highlightSelectedEntry();
	}
	
	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}
	
	public void setSelectedEntity(BaseEntity entity) {
		this.selectedEntity = entity;
		if(this.selectedEntity != null) {
			// A null entity leaves the previous pair in place.
			this.pickedEntityState = new JSONArray().put(this.selectedEntity.getId()).put(getUri()).toString();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(this.viewReady) {
			getListView().invalidateViews();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// May store null when nothing has been picked.
		bundle.putString("entityRecoveryData", this.pickedEntityState);
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		try {
			// Clears the old selection and recovery pair before the new pick is stored. The
			// listener gets the raw row object even when it is not a BaseEntity.
			clearHighlights();
			Object obj = getController().getSortHelper().getItem(position);
			if(obj instanceof BaseEntity) {
				((BaseEntity)obj).setPinned(true);
				setSelectedEntity((BaseEntity)obj);
			}
			if(this.selectionListener != null) {
				this.selectionListener.onItemSelected(this, position, getController().getSortHelper().getItem(position));
			}
			getListView().invalidateViews();
		} catch(Exception exc) {
			exc.printStackTrace();
			Log.e("NavigationDialog", "error item click: " + exc.getMessage());
		}
	}
	
	public static interface SelectionListener {
		
		void onEntityChanged(Fragment picker, BaseEntity entity);
		void onItemSelected(Fragment picker, int index, Object item);
		
	}
	
}
