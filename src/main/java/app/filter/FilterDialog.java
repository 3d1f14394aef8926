/*
 * Shows a full-screen dialog where the user picks filter values and hands the result to a
 * FilterCallback. On start a FilterLoader reads the root themes on a background thread and fills
 * either a native list of group rows, text fields and toggles, or an HTML page in a WebView.
 * Tapping a group runs a SublistLoader that shows its children in a list view, and a navigation
 * stack tracks deeper levels. The state field records which of the progress, main and sublist
 * views is shown, and onClick reads it to decide what the confirm button does.
 */
package app.filter;

import app.util.AppUris;
import app.util.FontUtils;
import app.util.HtmlUtils;

import app.agenda.Lecture;
import app.entity.Theme;
import app.entity.TypedThemeQuery;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.help.ViewFinder;
import app.list.BaseItemFactory;
import app.list.BaseItemHolder;
import app.list.ItemFactory;
import app.model.ColumnFilter;
import app.model.Item;
import app.model.ViewMode;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.IndexableListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import app.list.SectionAdapter;

/**
 * Implements an easy to use dialog for selecting filter values.
 */
public final class FilterDialog extends Dialog implements View.OnClickListener, ItemFactory.ItemBoundListener, FilterCheckViewHolder.SelectionListener {

	/**
	 * Receives the FilterState built by buildResult when the dialog is confirmed; it is called
	 * after dismiss.
	 */
	public interface FilterCallback {
		
		void deliver(FilterState state);
	}
	
	/**
	 * Top-level groups built by FilterLoader, one per theme that has children; countSelected and
	 * buildResult walk them to read the pending selections.
	 */
	private ArrayList<FilterEntry> items;
	
	/**
	 * If set, the dialog only shows the sublist of this theme.
	 */
	private Theme rootItem;
	
	/**
	 * Theme passed along when loading children; it is left out of the HTML filter list.
	 */
	private Theme selectionBase;
	/**
	 * Kind of item the filter targets; configure takes it from the preset filter when that names
	 * one, and every loader passes it on.
	 */
	private Class<? extends Item> itemClass;
	/**
	 * Holders of the group rows, refreshed on each return to MAIN so their summaries show
	 * selections made in a sublist.
	 */
	private ArrayList<FilterClearViewHolder> holders;
	private ArrayList<TextFilterHolder> entryHolders;
	private ArrayList<ToggleFilterHolder> toggleHolders;
	private View progressView;
	private View mainView;
	private LinearLayout listContainer;
	private View sublistView;
	private View footer;
	private IndexableListView listView;
	private Button confirmButton;
	private Button cancelButton;
	private Button selectAllButton;
	/**
	 * Parents of the sublist now shown; pushed when a nested level is opened and popped by the
	 * confirm (Back) button.
	 */
	private Stack<FilterEntry> navigationStack = new Stack<FilterEntry>();
	
	private FilterCallback callback;
	/**
	 * Taken from the preset filter and passed to every theme query and children load; null without
	 * a preset.
	 */
	private List<String> preselectedIds;
	
	private FilterState presetFilter;
	
	/**
	 * Maximum total selections; zero or less turns the check off.
	 */
	private int limit;
	/**
	 * Minimum total selections needed before a rooted sublist can be confirmed; zero or less turns
	 * the check off.
	 */
	private int minSelection;
	private WebView webView;
	private boolean htmlMode = false;
	/**
	 * Maps entity ids to the element ids used in the generated HTML page.
	 */
	private Map themeIds; 
	
	/**
	 * Current view state; changed only through setState.
	 */
	private DialogState state;
	
	/**
	 * Thin separator added after each row of the main list.
	 */
	private void addSpacer(LayoutInflater inflater) {
		View spacer = inflater.inflate(R.layout.item_separator, null);
		listContainer.addView(spacer);
	}
	
	/**
	 * Binds a TextFilter for the key and value through the factory, then adds the row and a
	 * separator; the caller keeps the returned holder so buildResult can read the typed text.
	 */
	private TextFilterHolder addTextItem(FilterViewFactory factory, LayoutInflater inflater, String key, String value) {
		View textView = inflater.inflate(R.layout.filter_item_text, null);

		TextFilterHolder holder = (TextFilterHolder) factory.getView(new TextFilter(key, value), textView, null);
		applySelectableBackground(textView);
		listContainer.addView(textView);
		addSpacer(inflater);
		return holder;
	}
	
	/**
	 * Works like addTextItem, but for a checkbox row backed by a ToggleFilter.
	 */
	private ToggleFilterHolder addToggleItem(FilterViewFactory factory, LayoutInflater inflater, String key, boolean value) {
		View toggle = inflater.inflate(R.layout.filter_item_toggle, null);

		ToggleFilterHolder holder = (ToggleFilterHolder) factory.getView(new ToggleFilter(key, value), toggle, null);
		applySelectableBackground(toggle);
		listContainer.addView(toggle);
		addSpacer(inflater);
		return holder;
	}
	
	/**
	 * Adds a group row tagged with its entry; tapping it shows the progress view and loads that
	 * entry's children, which then appear as a sublist.
	 */
	private void addGroupItem(FilterViewFactory factory, LayoutInflater inflater, FilterEntry item) {
		View itemView = inflater.inflate(R.layout.filter_item_group, null);

		itemView.setTag(item);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setState(DialogState.PROGRESS);
				FilterEntry entry = (FilterEntry)v.getTag();
				new SublistLoader(entry, itemClass).execute();
			}
		});
		
		FilterClearViewHolder holder = (FilterClearViewHolder) factory.getView(item, itemView, null);
		holders.add(holder);
		applySelectableBackground(itemView);
		listContainer.addView(itemView);
		addSpacer(inflater);
	}
	
	/**
	 * Sums the pending ids of every group and adds the size of ids. For example, groups holding 2
	 * and 1 pending ids plus a list of 3 give 6, which is rejected when limit is 5.
	 */
	private int countSelected(List<String> ids) {
		int count = 0;
		for (FilterEntry item: items) {
			List<String> selectedIds = item.collectPendingIds();
			if (selectedIds != null) {
				if (selectedIds.size() > 0) {
					count += selectedIds.size();
				}
			}
		}
		count += ids.size();
		return count;
	}
	
	/**
	 * Picks the view that setState fades in; in MAIN this is the WebView in HTML mode and the
	 * native list otherwise.
	 */
	private View viewForState(DialogState state) {
		View view = null;
		switch (state) {
		case PROGRESS: {
			view = progressView;
		} break;
		case MAIN: {
			view = htmlMode ? webView : mainView;
		} break;
		case SUBLIST: {
			view = sublistView;
		} break;
		}
		return view;
	}
	
	/**
	 * Resolves the platform's selectable item background from the app theme so rows show touch
	 * feedback.
	 */
	private void applySelectableBackground(View view) {
		TypedValue value = new TypedValue();
		EyeGuideCFApp.getInstance().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
		view.setBackgroundResource(value.resourceId);
	}
	
	/**
	 * Hides every view the new state does not use, adjusts the buttons, then shows the state's own
	 * view. The view is looked up before the switch, and MAIN only hides whichever of mainView and
	 * webView it does not use, because the other one is made visible at the end.
	 */
	private void setState(DialogState state) {
		View view = viewForState(state);
		this.state = state;
		switch (state) {
		case PROGRESS: {
			mainView.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			footer.setVisibility(View.GONE);
			sublistView.setVisibility(View.GONE);
		} break;
		case MAIN: {
			// The dialog starts non-cancelable in onCreate; reaching MAIN lets the back key close
			// it.
			setCancelable(true);
			if (htmlMode) {
				mainView.setVisibility(View.GONE);
			} else {
				webView.setVisibility(View.GONE);
			}
			sublistView.setVisibility(View.GONE);
			footer.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
			// Group summaries may have changed while a sublist was open.
			for (FilterClearViewHolder holder: holders) {
			  holder.refresh();
			}
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText(EyeGuideCFApp.getInstance().getString(R.string.button_cancel));
			confirmButton.setText(EyeGuideCFApp.getInstance().getString(R.string.button_done));
			// Drops the sublist adapter when the main list is shown again.
			listView.setAdapter(null);
		} break;
		case SUBLIST: {
			mainView.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			footer.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
			// Inside a sublist the only way out is the confirm button, which acts as Back or Done.
			cancelButton.setVisibility(View.GONE);
			// If rootItem is set, this denotes that the dialog will close
			// after confirming this state.
			if (rootItem != null && navigationStack.isEmpty()) {
			  confirmButton.setText(EyeGuideCFApp.getInstance().getString(R.string.button_done));
			} else {
			  confirmButton.setText(EyeGuideCFApp.getInstance().getString(R.string.button_back));				
			}
		} break;
		}
		
		// Content states fade in over 500 ms; the progress view appears at once.
		if (this.state != DialogState.PROGRESS) {
		  view.setVisibility(View.VISIBLE);
		  view.setAlpha(0.0f);
		  view.animate().setDuration(500).alpha(1.0f);
		} else {
		  view.setVisibility(View.VISIBLE);
		}
	}
	
	private void showMaxToast() {
		// The limit is passed as the format argument of the message.
		String msg = getContext().getString(R.string.filter_toast_limit, limit);
		Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	private void showMinSelectionToast() {
		Resources res = getContext().getResources();
		// minSelection chooses the plural form and fills the message.
		String msg = res.getQuantityString(R.plurals.filter_toast_least_selected, minSelection, minSelection);
		Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Task that loads the root themes which have selectable children.
	 */
	private final class FilterLoader extends AsyncTask<Object, Object, Object> {
		/**
		 * Runs off the UI thread and reports failure by returning the exception instead of
		 * throwing it, so onPostExecute can log it on the UI thread; success returns Boolean.TRUE.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			try {
				items = new ArrayList<FilterEntry>();
				ArrayList<Item> themes = null;
				// With a root item only that theme is used; otherwise all themes of the item class
				// are queried with the preselected ids.
				if (rootItem != null) {
				  themes = new ArrayList<Item>();
				  themes.add(rootItem);
				} else {
				  themes = (ArrayList<Item>) new TypedThemeQuery(itemClass, preselectedIds).load(ViewMode.LIST);
				}
				if (themes != null && themes.size() > 0) {
					for (Item theme: themes) {
						Collection<String> selectedIds = null;
						String summary = null;
						// Preset selections and summary are looked up by the theme's title, the
						// same key buildResult writes them under.
						if (presetFilter != null) {						
						  selectedIds = presetFilter.getSelectedCollection(theme.getTitle());
						  summary = presetFilter.getSelectedSummary(theme.getTitle());
						}
						FilterEntry item = FilterEntry.fromTheme(theme, selectedIds, summary);
						// Themes for which populateChildren returns no entries are left out, so
						// they get no group row.
						if (item.populateChildren(preselectedIds, selectionBase, itemClass, false, !htmlMode).size() > 0) {
							items.add(item);
						}
					}
				}
			} catch(Exception e) {
				return e;
			}
			return Boolean.TRUE;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// On failure the progress view stays, but the footer and the back key are enabled so
			// the user can leave the dialog.
			if (result instanceof Exception) {
				AppLog.logSourceError(FilterDialog.class, (Exception)result);
				setCancelable(true);
				footer.setVisibility(View.VISIBLE);
				return;
			}
			if (result instanceof Boolean && result.equals(Boolean.TRUE)) {
				// Recreated on each load because every start rebuilds the rows.
				holders = new ArrayList<FilterClearViewHolder>();
				if (htmlMode) {
				  themeIds = new HashMap();				  
				  String template = FileStorage.INSTANCE.readStoredText("filter_template.html");
				  StringBuilder builder = new StringBuilder();
				  for (int i = 0; i < items.size(); i++) {
					Item theme = items.get(i);
					// Element ids follow the group index i and the child index k, so the second
					// group is "theme1" and its third child is "theme1_2"; themeIds maps the
					// entity ids to them for the confirm step.
					String rootId = "theme" + i;
					themeIds.put(theme.getId(), rootId);				  
					List<FilterEntry> entries = items.get(i).loadChildren(preselectedIds, selectionBase, itemClass);
					StringBuilder content = new StringBuilder();
					for (int k = 0; k < entries.size(); k++) {
						FilterEntry entry = entries.get(k);
						String themeId = "theme" + i + "_" + k;
						themeIds.put(entry.getId(), themeId);
						// The selection base still gets an element id but is not rendered.
						if (selectionBase != null && selectionBase.getId().equals(entry.getId())) {
							continue;
						}
						content.append("<li id=\"");
						content.append(themeId);
						content.append("\" class=\"filterItem");
						content.append(entry.selected ? " filterActiveItem" : "");
						content.append("\"><a class=\"filterToggle\" href=\"#toggle\">");
						content.append(entry.getTitle());
						content.append("</a></li>");
					}
					// Groups with no rendered children produce no heading or list.
					if (content.length() > 0) {
					  builder.append("<h4>");
					  builder.append(theme.getTitle());
					  builder.append("</h4>");
					  builder.append("<ul id=\"");
					  builder.append(rootId);
					  builder.append("\" class=\"filterList\">");
					  builder.append(content);
					  builder.append("</ul>");
					}
				  }
	
				  // The stored template's ${TITLE} and ${CONTENT} placeholders are replaced with
				  // the dialog title and the generated lists, and the page is loaded relative to
				  // the app's local URI.
				  webView.loadDataWithBaseURL(AppUris.localUri("").toString(), template.replaceAll("\\$\\{TITLE\\}", 
							EyeGuideCFApp.getInstance().getString(R.string.filter_title)).replaceAll("\\$\\{CONTENT\\}", builder.toString()),
							"text/html", "UTF-8", null);
				  setState(DialogState.MAIN);
				} else {
					FilterViewFactory factory = new FilterViewFactory();
					LayoutInflater inflater = (LayoutInflater) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// remove all previously added items
					listContainer.removeAllViews();
					
					// Rows go in a fixed order: group rows, then one text field per preset column
					// filter, then one checkbox per preset toggle.
					for (FilterEntry item: items) {
						addGroupItem(factory, inflater, item);
					}
					
					if (presetFilter != null) {
						for (Map.Entry<Integer, ColumnFilter> entry: presetFilter.getColumnFilters()) {
							TextFilterHolder holder = addTextItem(factory, inflater, EyeGuideCFApp.getInstance().getString(entry.getKey()), entry.getValue().getValue());
							// Binding the map entry lets buildResult write the typed text back
							// into its ColumnFilter and gives the field its autocomplete list.
							holder.bindEntry(entry);
							entryHolders.add(holder);
						}

						for (ToggleFilter toggleFilter: presetFilter.getToggleFilters()) {
							ToggleFilterHolder holder = addToggleItem(factory, inflater, toggleFilter.getId(), toggleFilter.isChecked());
							toggleHolders.add(holder);
						}					
					}
					
					// With a root item the main list is skipped and the first group's sublist
					// opens at once.
					if (rootItem != null) {
						setState(DialogState.PROGRESS);
						new SublistLoader(items.get(0), itemClass).execute();
					} else {
						setState(DialogState.MAIN);
					}
					FontUtils.applyFont(mainView);
				}
			}
		}	
	}
	
	/**
	 * Task that loads the sublist for the given item.
	 */
	private final class SublistLoader extends AsyncTask<Object, Object, List<FilterEntry>> {

		/**
		 * The entry whose children are shown; it is pushed onto the navigation stack when a nested
		 * level is opened from this list.
		 */
		private FilterEntry item;
		private Class<? extends Item> itemClass;
		
		SublistLoader(FilterEntry item, Class<? extends Item> itemClass) {
			this.item = item;
			this.itemClass = itemClass;
		}
		
		@Override
		protected List<FilterEntry> doInBackground(Object... params) {
			// Uses the dialog's shared preselected ids and selection base, so every level is
			// loaded the same way.
			return item.loadChildren(preselectedIds, selectionBase, itemClass);
		}
		
		/**
		 * Show the given items of the sublevel.
		 * @param items sublevel items
		 */
		protected void showSublist(List<FilterEntry> items) {
			// We simply store all items, we need them if 'Select all' is pressed anyway.
			selectAllButton.setTag(items);
			// The dialog listens for bound rows so that check rows made by this factory report
			// selection changes to onSelectionChanged.
			BaseItemFactory factory = new FilterViewFactory();
			factory.setItemBoundListener(FilterDialog.this);
			listView.setAdapter(new SectionAdapter(factory, items, 1));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Section rows need not be entries, so only FilterEntry items react to a tap.
					Object item = parent.getItemAtPosition(position);
					if (item instanceof FilterEntry) {
						FilterEntry filterEntry = (FilterEntry)parent.getItemAtPosition(position);
						// entries with this flag open a further sublevel
						if (filterEntry.getTheme().hasFlag(512)) {
							// The current entry is pushed before the child loads so that the Back
							// button can reload this level.
							setState(DialogState.PROGRESS);
							navigationStack.push(SublistLoader.this.item);
							new SublistLoader(filterEntry, itemClass).execute();
						} else {
							// Only a new selection is checked against the limit; deselecting
							// always passes. The ids of the entry's theme are counted on top of
							// all pending ids.
							if (!filterEntry.selected && limit > 0) {
								List<String> selected = FilterState.idsOf(filterEntry.getTheme());
								if (countSelected(selected) > limit) {
									showMaxToast();
									return;
								}
							}					
							// Flips the entry and redraws the list so the row shows its new state.
							filterEntry.selected = !filterEntry.selected;
	                        ((BaseAdapter)parent.getAdapter()).notifyDataSetChanged();
						}
					}
				}
			});
			FontUtils.applyFont(sublistView);
			setState(DialogState.SUBLIST);
		}
		
		@Override
		protected void onPostExecute(List<FilterEntry> result) {
			showSublist(result);
		}
	}

	/**
	 * Only stores the arguments; views are built in onCreate and data is loaded in onStart.
	 */
	public FilterDialog(Context context, Class<? extends Item> itemClass, FilterCallback callback, FilterState presetFilter) {
		super(context);
		configure(itemClass, callback, presetFilter);
	}
	
	/**
	 * Builds the result from the groups and holders: each group with pending ids adds a selection
	 * under its title and summary, each text field and toggle adds its value, and the preselected
	 * ids and the preset's search text are carried over.
	 */
	public FilterState buildResult() {
        FilterState state = new FilterState();
        // The item class might have been updated from the preset filter
        state.setItemClass(itemClass);
        for (FilterEntry item: items) {
        	List<String> ids = item.collectPendingIds();
        	// Groups without pending ids are left out of the result.
        	if (ids != null && ids.size() > 0) {
               state.addSelection(item.getTitle(), ids, item.getSummary());
        	}
        }
        
        for (TextFilterHolder holder: entryHolders) {
        	// The typed text is written into the ColumnFilter held by the bound entry, and that
        	// object is then added under the entry's key.
        	Map.Entry entry = holder.getEntry();
            ((ColumnFilter) entry.getValue()).setValue(holder.getItem().text);
        	state.addColumnFilter((Integer) entry.getKey(),(ColumnFilter) entry.getValue());
        }
        for (ToggleFilterHolder holder: toggleHolders) {
        	state.addToggleValue(holder.item.getId(), holder.item.isChecked());
        }
        if (preselectedIds != null) {
          for (String preselectedId: preselectedIds) {
        	state.addPreselectedId(preselectedId);
          }
        }
        if (presetFilter != null) {
        	state.setSearchText(presetFilter.getSearchText());
        }
        return state;
	}
	
	/**
	 * Resets the text and toggle holder lists, then stores the callback, the preset and the
	 * preset's preselected ids.
	 */
	public void configure(Class<? extends Item> itemClass, FilterCallback callback, FilterState presetFilter) {
        entryHolders = new ArrayList<TextFilterHolder>();
        toggleHolders = new ArrayList<ToggleFilterHolder>();
		// The item class can be overridden by the preset filter
		if (presetFilter != null && presetFilter.getItemClass() != null) {
			this.itemClass = presetFilter.getItemClass();
		} else {
          this.itemClass = itemClass;
		}
		this.callback = callback;
		this.presetFilter = presetFilter;
		this.preselectedIds = presetFilter != null ? presetFilter.getPreselectedIds() : null;
		if (itemClass == Lecture.class && !TextUtils.isEmpty("")) {
			htmlMode = true;
		}
	}

	/**
	 * Sets the theme that is passed along when loading the sublevels.
	 */
	public void setSelectionBase(Theme rootItem) {
		this.selectionBase = rootItem;
	}
	
	/**
	 * Checks that the given selection does not exceed the limit.
	 */
	@Override
	public boolean onSelectionChanged(FilterCheckViewHolder holder, List<String> ids) {
        // Returning false refuses the change. Example: with limit 4, three pending ids and two new
        // ids give 5, so a toast appears and the selection is refused.
        if (limit > 0 && ids != null) {
         if (countSelected(ids) > limit) {
        	showMaxToast();
        	return false;
          }
        }
        return true;
	}
	
	@Override
	public void onClick(final View v) {
		// What confirm does depends on the state: in MAIN it finishes the dialog; in SUBLIST it
		// goes back one level or, at the top of a rooted sublist, finishes.
		if (v.equals(confirmButton)) {
			switch (state) {
			case MAIN: {
				// In HTML mode the selections live in the page, so they are first read back
				// through JavaScript, one call per group.
				if (htmlMode && themeIds != null) {
				  for (int i = 0; i < items.size(); i++) {
					final FilterEntry entry = items.get(i);
					final boolean isLast = i == items.size() - 1;
					// Element id of the group's list, passed to the page's getAllSelectedIds
					// function.
					final String id = (String) themeIds.get(entry.getId());
					ValueCallback<String> cb = new ValueCallback<String>() {

						void applySelectedIds(String json) {
							String decodedJson = HtmlUtils.decode(json);
							// The returned value is decoded and split on spaces into element ids;
							// a null decode yields no ids, which leaves every child deselected.
							String[] ids = decodedJson != null ? decodedJson.split(" ") : new String[]{};
							// Each child ends up selected exactly when its element id is among the
							// returned ids.
							List<FilterEntry> children = entry.loadChildren(preselectedIds, selectionBase, itemClass);
							for (FilterEntry child: children) {
								String elemId = (String) themeIds.get(child.getId());
								boolean found = false;
								for (int j = 0; j < ids.length; j++) {
									if (elemId.equals(ids[j])) {
										found = true;
										break;
									}
								}
								child.selected = found;
							}
							// After the last group's callback, HTML mode is switched off and
							// confirm is clicked again from a posted runnable, so the second pass
							// takes the native branch, dismisses and delivers the result.
							if (isLast) {
								confirmButton.post(new Runnable() {
									@Override
									public void run() {
										htmlMode = false;
										confirmButton.callOnClick();
									}									
								});
							}
						}
						
						@Override
						public void onReceiveValue(String value) {
							applySelectedIds(value);
						}
					};
					
					webView.evaluateJavascript("getAllSelectedIds('" + id+ "')", cb);
				  }
				} else {
				  // Dismisses first, then delivers the result if a callback was given.
				  dismiss();
				  if (callback != null) {
				    callback.deliver(buildResult());
				  }
				}
			} break;
			case SUBLIST: {
		     // A non-empty stack means a nested level is open, so its parent is popped and
		     // reloaded.
		     if (!navigationStack.isEmpty()) {
					FilterEntry filterEntry = navigationStack.pop();
					new SublistLoader(filterEntry, itemClass).execute();
		     } else {
		      if (rootItem != null) {
		       // Ensure that a minimum of selected elements is maintained before submitting
			   if (minSelection > 0) {
			     // An empty list counts only the selections already pending in the groups.
			     int selectionCount = countSelected(new ArrayList<String>());
			     if (selectionCount < minSelection) {
			    	showMinSelectionToast();
			    	return;
			     }
			    }
			    dismiss();
			    if (callback != null) {
			      callback.deliver(buildResult());
			    }
			   } else {
			     // back
			     setState(DialogState.MAIN);
			   }
			 }
			} break;
			default: break;
			}
		} else if (v.equals(selectAllButton) && sublistView.getVisibility() == View.VISIBLE) {
			List<FilterEntry> items = (List<FilterEntry>) selectAllButton.getTag();
			for (FilterEntry item: items) {
				item.selected = true;
				((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
			}
		} else if (v.equals(cancelButton)) {
			// Closes the dialog without calling the callback.
			cancel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Inflates the layout, fills the window, finds every section and button, and registers the
		// dialog as click listener for select all, confirm and cancel.
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View root = inflater.inflate(R.layout.filter_dialog, null);
		setContentView(root);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
        // In kiosk mode the window goes fullscreen and immersive so the system bars stay hidden.
        if (FeatureConfig.isKioskTimeoutSet()) {
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
          getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_IMMERSIVE |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        	
        }
		progressView = findViewById(R.id.progressSection);
		FontUtils.applyFont(progressView);
		mainView = findViewById(R.id.mainSection);
		FontUtils.applyFont(mainView);
		listContainer = (LinearLayout) findViewById(R.id.listContainer);
		sublistView = ViewFinder.findView(root, R.id.sublistSection);
		FontUtils.applyFont(sublistView);
		listView = (IndexableListView) findViewById(R.id.listView);
		selectAllButton = ViewFinder.findButtonWithClickListener(root, R.id.sublistButtonSelectAll, this);
		webView = (WebView) findViewById(R.id.webView);
		HtmlUtils.configureWebView(webView);
		footer = findViewById(R.id.buttonBar);
		FontUtils.applyFont(footer);
		confirmButton = ViewFinder.findButtonWithClickListener(root, R.id.buttonOk, this);
		cancelButton = ViewFinder.findButtonWithClickListener(root, R.id.buttonCancel, this);
		// Neither the back key nor outside touches close the dialog while loading; reaching MAIN
		// enables the back key again.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setTitle(EyeGuideCFApp.getInstance().getString(R.string.filter_title));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each start shows the progress view and reloads the filter data through the app's task
		// executor.
		setState(DialogState.PROGRESS);		
		EyeGuideCFApp.getInstance().executeTask(new FilterLoader());
	}

	@Override
	public void onItemBound(BaseItemHolder holder, View view, Item item) {
		if (holder instanceof FilterCheckViewHolder) {
		  ((FilterCheckViewHolder)holder).setListener(FilterDialog.this);
		}
	}
	
	/**
	 * Which of the three views the dialog shows.
	 */
	private enum DialogState {
		PROGRESS,
		MAIN,
		SUBLIST
	}
}
