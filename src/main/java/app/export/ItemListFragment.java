/*
 * Lists catalog entries of one kind, chosen by the type query parameter of the fragment's URI, and
 * adds behaviour per kind on top of SearchableListFragment. Lectures get a calendar button that
 * asks for calendar permission and then opens an insert-event screen. Persons link to device
 * contacts: a contact insert is launched and the returned lookup key is saved on the item.
 * Companies get a round-trip button, books an ISBN search button, and downloads can be zipped and
 * shared. The empty state switches between a help view and a no-results text depending on whether
 * a search query is active.
 */
package app.export;

import app.agenda.Lecture;
import app.agenda.PrivateTalk;
import app.browse.Page;
import app.browse.ViewControllerFactory;
import contacts.LookupPerson;
import app.db.query.CatalogItem;
import app.db.query.ItemLoader;
import app.db.query.NodesByTypeQuery;
import app.dialog.RoundTripDialog;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.help.EmptyStateView;
import app.model.CursorRepository;
import app.model.ViewMode;
import app.oauth.NavigationManager;
import app.oauth.StatusListener;
import app.oauth.SyncManager;
import app.route.RoundTripCalculator;
import app.route.RouteNode;
import app.ui.list.SearchableListFragment;
import app.util.AppUris;
import app.util.IntentFactory;
import app.util.PermissionHelper;
import matchmaking.MatchmakingManager;
import matchmaking.RefreshListener;
import app.list.SectionAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.io.File;
import java.util.ArrayList;

public class ItemListFragment extends SearchableListFragment implements RoundTripDialog.RoundTripListener, RefreshListener {
	
	/**
	 * The person whose contact insert is in flight; the result callback writes the returned lookup
	 * key to it.
	 */
	LookupPerson pendingItem2;
	ActivityResultLauncher pickFileLauncher;	
	
	@Override
	protected View createWebView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) throws Exception {
		View v = super.createWebView(inflater, rootView, savedInstanceState);
		if(isBooksType()) {
			this.listView.setSelector(R.color.transparent);
		}
		
		// The callback stores a lookup key only when it is non-empty and a pending person exists,
		// then resets the filter so the list reflects the saved item.
		this.pickFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				if(result.getResultCode() == Activity.RESULT_OK) {
					Intent data = result.getData();
					String uri = IntentFactory.extractContactLookupKey(ItemListFragment.this.getActivity(), data);
					if(!TextUtils.isEmpty(uri) && ItemListFragment.this.pendingItem2 != null) {
						ItemListFragment.this.pendingItem2.setLookupId(uri);
						ItemListFragment.this.pendingItem2.saveToDatabase();
						ItemListFragment.this.getController().resetFilter();
					}
				}
			}
		});
		return v;
	}

	@Override
	public int getLayoutResId() {
		return R.menu.menu_item_list;
	}
	
	@Override
	protected void setEmptyText(String text) {
		// Empty text hides both empty views; non-empty text only updates the label and leaves
		// visibility to getEmptyView.
		if(text.isEmpty()) {
			this.emptyText.setVisibility(View.GONE);
			this.helpView.setVisibility(View.GONE);
		} else {
			this.emptyText.setText(text);
		}
	}
	
	@Override
	public void onRefresh() {		
		// Posted through the Handler instead of run directly, so the list state is saved on the
		// thread that created that Handler.
		this.handler.post(() -> ItemListFragment.this.saveListState());
	}
	
	@Override
	protected void addEmptyView(LayoutInflater inflater, RelativeLayout container) {
		LinearLayout buttonContainer = (LinearLayout) container.findViewById(R.id.listButtonContainer);
		
		if(isLecturesType()) {	
			Button calendarButton = (Button) inflater.inflate(R.layout.bt_1line, null);
			buttonContainer.addView(calendarButton);
			calendarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Request code 2 ties the result to onPermissionGranted and onPermissionDenied
					// below, where a grant opens the insert-event screen.
					PermissionHelper.requestCalendarPermissions(ItemListFragment.this, 2, R.string.message_permission_rationale_calendar);				
				}
			});		
			// do not show this button in kiosk mode
			if(!FeatureConfig.isKioskTimeoutSet()) {
				calendarButton.setVisibility(View.VISIBLE);
			} else {
				calendarButton.setVisibility(View.GONE);
			}
		} 
		if(FeatureConfig.isPersonFavoritesFromQRCodeEnabled() && isPersonsType()) {
			Button qrCodeButton = (Button) inflater.inflate(R.layout.bt_1line_qr, null);
			buttonContainer.addView(qrCodeButton);
			qrCodeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {					
					listener.openUri(AppUris.modeUri("badge"));
				}
			});		
			qrCodeButton.setVisibility(View.VISIBLE);
		}
		if(isCompaniesType() && FeatureConfig.isMapRoundTripEnabled()) {
			Button summaryButton = (Button) inflater.inflate(R.layout.bt_1line_summary, null);			 
			// Starts hidden; onDataChanged shows it only when the list has sections and the
			// favourites list has items.
			summaryButton.setVisibility(View.GONE);
			buttonContainer.addView(summaryButton);
			summaryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// With stored alternatives the user can start a new route or replay the stored
					// one; without them the type chooser opens directly.
					if(NavigationManager.getInstance().getAlternatives() != null) {
						AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
						b.setTitle(getString(R.string.scene_roundTrip))
							.setPositiveButton(R.string.action_newRoundTripRoute, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									ItemListFragment.showTypeChooser(getActivity(), ItemListFragment.this);
								}
							})
							.setNegativeButton(R.string.replay_roundTrip, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									handleRoundTrip(NavigationManager.getInstance().getAlternatives());
								}
							})
							.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
						AlertDialog alert = b.create();
						alert.show();		
					} else {
						showTypeChooser(getActivity(), ItemListFragment.this);
					}
				}
			});
			// Kept so onDataChanged can toggle its visibility; for other types it stays null and
			// that step is skipped.
			this.companiesButton = summaryButton;
		}
		
		this.helpView = new EmptyStateView(getActivity());
		this.helpView.setVisibility(View.GONE);
		this.helpView.setHelpText(this.uri);
		RelativeLayout.LayoutParams packParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Placed under the button container, so that container needs an id for the BELOW rule to
		// work.
		packParams.addRule(RelativeLayout.BELOW, buttonContainer.getId());
		container.addView(this.helpView, packParams);

		this.emptyText = (TextView) inflater.inflate(R.layout.text_empty, null);
		this.emptyText.setVisibility(View.GONE);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, which centres the text in the container.
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		container.addView(this.emptyText, textParams);
					
		if(isBooksType()) {
			View.OnClickListener onClickListener = view -> ItemListFragment.this.openIsbnSearch(view);
			createFab(inflater, container, R.id.action_isbnSearch, onClickListener);
		}
	}
	
	@Override
	protected Page createListController(Uri uri) throws Exception {
		return ViewControllerFactory.getInstance().createController(uri, this);
	}

	private void startDataExport() {
		// The event is pre-filled to start now and end one hour later, with three empty text
		// arguments.
		long startTime = System.currentTimeMillis();
		long endTime = startTime + DateUtils.HOUR_IN_MILLIS;
		long calendarId = SyncManager.getInstance().nextCalendarId();
		// nextCalendarId returns -1 when no calendar is available, which shows a toast instead of
		// opening the editor.
		if(calendarId != -1) {
			Intent calIntent = IntentFactory.createInsertEventIntent("", "", "", startTime, endTime, calendarId);	
			
			// store way to identify last added event
			SyncManager.getInstance().setState(calendarId + "", PrivateTalk.class, "");
			
			// start insert event intent 
			try {
				// Any exception from launching, such as no app handling the intent, is logged and
				// reported with a toast.
				startActivity(calIntent);
			} catch(Exception e) {
				Toast.makeText(getContext(), R.string.message_no_calendar_app, Toast.LENGTH_SHORT).show();
				AppLog.logUnknownThrowable(e);
			}
		} else {
			Toast.makeText(getContext(), R.string.message_no_calendar_in, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void exportAsZipTask() {
		// getExportFile must return a non-null File because exists() is called on it directly.
		File exportFile = SyncManager.getInstance().getExportFile();
		if (exportFile.exists()) {
			exportFile.delete();
		}

		DataExportTask exportTask = new DataExportTask(this.getContext());
		exportTask.setDialogMessage(getString(R.string.label_exportingFavourites));
		exportTask.execute(new Void[0]);		
	}
	
	private boolean isBooksType() {
		// equals on the literal returns false when the parameter is absent, so a URI without a
		// type matches none of these checks.
		return "books".equals(this.uri.getQueryParameter("type"));
	}
	
	private boolean isCompaniesType() {
		return "companies".equals(this.uri.getQueryParameter("type"));
	}
	
	private boolean isDownloadsType() {
		return "downloads".equals(this.uri.getQueryParameter("type"));
	}
	
	private boolean isPersonsType() {
		return "persons".equals(this.uri.getQueryParameter("type"));
	}
	
	private boolean isLecturesType() {
		return "lectures".equals(this.uri.getQueryParameter("type"));
	}

	private void saveListState() {
		// The scroll state is captured from the list as it stood before resetFilter runs.
		this.listState = getListView().onSaveInstanceState();
		
		getController().resetFilter();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId == R.id.action_exportDownloads) {
			exportAsZipTask();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
    }
	}

	private void openIsbnSearch(View view) {
		listener.openUri(AppUris.modeUri("isbn"));
	}
	
	@Override
	public void onDataChanged() {
		super.onDataChanged();
		// The search field is hidden when there are neither sections nor an active query, and
		// nothing here shows it again when they appear.
		if((this.getController().getSortHelper() == null || this.getController().getSortHelper().isEmpty())
				&& (this.getController().getQuery() == null || this.getController().getQuery().isEmpty())) {
			searchField.setVisibility(View.GONE);
		}
		if(this.companiesButton != null) {
			SectionAdapter helper = this.getController().getSortHelper();
			// For example, three sections and one favourite make the button visible, while no
			// favourites hide it.
			this.companiesButton.setVisibility(helper != null && !helper.isEmpty()
				&& NavigationManager.getInstance().hasItems(NavigationManager.ListKind.FAVOURITES) ? View.VISIBLE : View.GONE);
		}
	}
	
	private void handleRoundTrip(ArrayList<RouteNode> result) {
		// Stores the routes so the summary button can offer a replay; result must hold at least
		// one node because get(0) is read.
		NavigationManager.getInstance().setAlternatives(result);
		// show the first round trip
		RouteNode start = result.get(0);
		listener.openUri(AppUris.idTitleUri(start.getNode().getId(), (EyeGuideCFApp.getInstance().getString(R.string.scene_roundTrip))));
	}

	@Override
	public void configureMenu(Menu menu) {
		MenuItem exportItem = menu.findItem(R.id.action_exportDownloads);
		// Only the downloads list controls the export entry, showing it when the adapter has at
		// least one row; other types leave it as the menu resource defines it.
		if(isDownloadsType()) {
			Adapter adapter = getListView().getAdapter();
			exportItem.setVisible(adapter != null && adapter.getCount() > 0);
		}
		super.configureMenu(menu);
	}

	@Override
	public void onRoundTripFinished(RoundTripDialog dialog, Object result) {
		dialog.dismiss();
		// A null result shows a validation dialog, a list of route nodes opens the trip, an
		// exception is only logged, and any other type is ignored.
		if(result == null) {
			AlertDialog.Builder b = new AlertDialog.Builder(this.getContext());
			b.setTitle(getString(R.string.scene_roundTrip))
				.setMessage(getString(R.string.message_validation_saveTheTripesNeeded))
				.setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			AlertDialog alert = b.create();
			alert.show();		
		} else if (result instanceof ArrayList) {
			@SuppressWarnings("unchecked")
			ArrayList<RouteNode> all = (ArrayList<RouteNode>) result;
			handleRoundTrip(all);
		} else if (result instanceof Exception) {
			AppLog.logWarningWithCause("Round-trip couldn't be calculated", (Exception) result);
		}
	}
	
	private static void showTypeChooser(final FragmentActivity activity, final RoundTripDialog.RoundTripListener listener) {
		final ArrayList<CatalogItem> catalogItems = new NodesByTypeQuery(96).load(ViewMode.LIST);
		ArrayList<CharSequence> cs = new ArrayList<>();
		// Names are added in the same order as catalogItems, so the chooser's which index selects
		// the matching item.
		for(CatalogItem item:  catalogItems) {
			cs.add(item.getName());
		}
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		CharSequence[] charSequences = cs.toArray(new CharSequence[cs.size()]);
		b.setTitle(activity.getString(R.string.trip_emptyListActionTitle))
			.setItems(charSequences, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	               // The 'which' argument contains the index position
	               // of the selected item
	               dialog.dismiss();
								
					CursorRepository loader = new ItemLoader();
					// The calculator gets every list item plus the chosen catalog item; the dialog
					// reports back through the listener's onRoundTripFinished.
					final RoundTripCalculator calculation = new RoundTripCalculator(loader.load(ViewMode.LIST), catalogItems.get(which));
					final RoundTripDialog d = new RoundTripDialog();
					d.setCalculation(calculation);
					d.setListener(listener);
					
	       	// With an unfinished trip a notice comes first, and the round-trip dialog opens only
	       	// after it is confirmed.
	       	if(calculation.hasUnfinishedTrip()) {
	       		AlertDialog.Builder b = new AlertDialog.Builder(activity);
	    			b.setTitle(activity.getString(R.string.scene_roundTrip))
	    				.setMessage(activity.getString(R.string.dialog_continueRoundTripInstead))
	    				.setNegativeButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int id) {
	    						dialog.dismiss();
	    						d.show(activity.getFragmentManager(), "show");
	    					}
	    				});
	    			AlertDialog alert = b.create();
	    			alert.show();		
	       	} else {
	       		d.show(activity.getFragmentManager(), "show");
	       	}
	    	 }
		}).setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = b.create();
		alert.show();	
	
	}

	@Override
	protected View getEmptyView() {
		// A non-empty query means the search found nothing, so the plain text is shown; otherwise
		// the help view explains the empty list.
		if(this.getController().getQuery() != null && !this.getController().getQuery().isEmpty()) {
			this.emptyText.setVisibility(View.VISIBLE);
			return this.emptyText;
		} else {
			this.helpView.setVisibility(View.VISIBLE);
			return this.helpView;
		}
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {		
		if (isLecturesType()) {
			// Private talks in the lectures list open their calendar event; every other row falls
			// back to the default click.
			if (getListView().getAdapter().getItem(position) instanceof PrivateTalk) {
				IntentFactory.viewCalendarEvent(this, (PrivateTalk) getListView().getAdapter().getItem(position));
			} else {
				super.onItemClick(parent, view, position, id);
			}
		} else if (isPersonsType()) {
			if (getListView().getAdapter().getItem(position) instanceof LookupPerson) {
				LookupPerson item = (LookupPerson) getListView().getAdapter().getItem(position);
				// A person without a lookup id is offered a contact insert once read-contacts
				// permission exists; with an id, the stored contact opens.
				if(TextUtils.isEmpty(item.getLookupId())) {
					if(PermissionHelper.hasReadContacts(EyeGuideCFApp.getInstance().getApplicationContext())) {
						Intent i2 = IntentFactory.createContactInsertIntent(item);
						// Set before launch so the result callback knows which person to update.
						this.pendingItem2 = item;
						this.pickFileLauncher.launch(i2);
					} else {
						// Request code 3 goes to the parent's handlers, because
						// onPermissionGranted here handles only code 2.
						PermissionHelper.requestContactsPermissions(this, 3, R.string.message_permission_rationale_read_contacts);
					}
				} else {
					IntentFactory.viewContact(this, item);
				}
			} else {
				super.onItemClick(parent, view, position, id);
			}
		} else {
			super.onItemClick(parent, view, position, id);
		}
	}

	@Override
	public void onPermissionGranted(int requestCode) {
		// Code 2 comes from the calendar button; granting it opens the insert-event screen.
		if(requestCode == 2) {
			startDataExport();
		} else {
			super.onPermissionGranted(requestCode);
		}
	}

	@Override
	public void onPermissionDenied(int requestCode) {
		if(requestCode == 2) {			
			Toast.makeText(getContext(), R.string.message_denied_calendar, Toast.LENGTH_LONG).show();
		} else {
			super.onPermissionDenied(requestCode);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only lecture lists observe matchmaking changes, which arrive through onRefresh; onStop
		// removes the same observer.
		if(this.getController().getItemClass() == Lecture.class) {
			MatchmakingManager.getInstance().addObserver(this);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(this.getController().getItemClass() == Lecture.class) {
			MatchmakingManager.getInstance().removeObserver(this);
		}
	}
	
	private final class DataExportTask extends BaseExportTask {
		DataExportTask(Context context) {
			super(context);
		}
		
		@Override
		File buildFile(StatusListener cb) {
			// Passes this task as listener, so progress updates reach its own dialog.
			return SyncManager.getInstance().createExportZip(this);
		}

		@Override
		void onFileReady(File file) {
			// A null file shows the failure toast; otherwise the zip is shared with empty text and
			// a subject made of the data export title and the short app name.
			if (file == null) {
				Toast.makeText(ItemListFragment.this.getActivity(), ItemListFragment.this.getString(R.string.message_dataExportFailed), Toast.LENGTH_SHORT).show();
			} else {
				String subject = ItemListFragment.this.getString(R.string.title_dataExport) + " " + EyeGuideCFApp.getInstance().getString(R.string.app_nameShort);
				IntentFactory.shareZip(ItemListFragment.this, file, "", subject);
			}		
		}
	}
	
	private EmptyStateView helpView;
	private TextView emptyText;
	private Button companiesButton;
	
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler handler = new Handler();
}
