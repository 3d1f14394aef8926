/*
 * Lists BookInfo entries from a BookInfoQuery and adds an edit mode in which each row's thumbnail
 * becomes a delete button. The menu entry flips the flag, rebuilds the cached menu so its title
 * matches, and calls resetFilter so rows are bound again. onItemBound then shows or hides each
 * thumbnail and wires its click to a confirmation dialog that removes the entry through
 * DownloadsManager. Rows resolve to no Uri, because getItemUri returns null for every item.
 */
package app.browse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.list.SectionAdapter;
import app.book.BookInfo;
import app.book.BookInfoQuery;
import app.filter.FilterState;
import app.model.Item;
import app.oauth.DownloadsManager;
import app.list.BaseItemHolder;
import app.list.ItemFactory;
import app.list.AbstractTreeAdapter;
import app.list.FileItemHolder;
import app.query.QueryBuilder;
import app.query.QueryResult;
import app.sorting.LoadFlag;

import app.bookmark.Bookmark;

import de.teldatix.android.eyeguidecf.R;

public class BooksController extends FavoritesFragment implements ItemFactory.ItemBoundListener {

	/**
	 * Read by onItemBound at bind time and by createMenu for the entry title; within this class
	 * only toggleEditMode changes it.
	 */
	private boolean editMode;
	/**
	 * Last menu given to createMenu, kept so getMenuUri can rebuild it after a toggle; null until
	 * createMenu has run.
	 */
	private Menu menu;

	BooksController(Uri uri, ViewCallback listener) {
		super(uri, listener);
	}

	/**
	 * The dialog is built on the host activity; confirming removes the entry and then calls
	 * resetFilter so the list reloads without it, while cancel only dismisses.
	 */
	private void showDeleteConfirmDialog(final BookInfo item) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(DisplayHost.getInstance().getActivity());
		builder.setTitle(R.string.tab_downloads);
		builder.setMessage(R.string.downloads_confirm_delete_single);
		builder.setPositiveButton(R.string.tab_downloads,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadsManager.getInstance().removeEntry(item);
						dialog.dismiss();
						resetFilter();
					}
				});

		builder.setNeutralButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void toggleEditMode() {
		editMode = !editMode;
	}

	@Override
	public void onItemBound(final BaseItemHolder holder, View item,
                            final Item data) {
		// Only FileItemHolder rows carry a thumbnail to repurpose; other holders are left as
		// bound.
		if (holder instanceof FileItemHolder) {
			FileItemHolder thumbHolder = (FileItemHolder) holder;
			// The listener is replaced on every bind, so a recycled row deletes the item it
			// currently shows, not an earlier one.
			thumbHolder.getThumbnail().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The cast requires that this adapter binds only BookInfo data to
							// FileItemHolder rows.
							showDeleteConfirmDialog(((BookInfo) data));
						}
					});
			thumbHolder.getThumbnail().setVisibility(
					editMode ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public Class getItemClass() {
		return Bookmark.class;
	}

	@Override
	protected ItemFactory createItemFactory() {
		final ItemFactory factory = new AbstractTreeAdapter();
		// Registering this controller routes every bound row through onItemBound.
		factory.setItemBoundListener(this);
		return factory;
	}

	@Override
	protected QueryResult loadData(FilterState filters,
                                   LoadFlag sortOrder, String alphaFilter) throws Exception {
		final BookInfoQuery group = new BookInfoQuery();
		// Filters, sortOrder and alphaFilter are not used; the query is built with
		// LoadFlag.MANUAL.
		return new QueryBuilder(false)
				.build(group, LoadFlag.MANUAL, true);
	}

	@Override
	public Uri getMenuUri(int itemId) {
		// Consumes the edit entry: flips the mode, refreshes the stored menu, then reloads so
		// onItemBound re-applies thumbnail visibility; null is returned instead of a target Uri.
		if (itemId == R.id.downloads_edit) {
			toggleEditMode();
			createMenu(menu);
			resetFilter();
			return null;
		}

		return super.getMenuUri(itemId);
	}

	@Override
	public LoadFlag[] getSortOrders() {
		// Only LoadFlag.NONE is offered as a sort order.
		return new LoadFlag[] { LoadFlag.NONE };
	}

	@Override
	public Uri getItemUri(Item item) {
		return null;
	}

	@Override
	public void createMenu(Menu menu) {
		super.createMenu(menu);
		this.menu = menu;

		// setVisible below has no null check, so the menu filled by super.createMenu must contain
		// downloads_edit.
		MenuItem editMode = menu.findItem(R.id.downloads_edit);
		SectionAdapter adapter = getSortHelper();
		// Shown only when an adapter exists and has rows; before the first load the adapter may be
		// null, which hides it.
		editMode.setVisible(adapter != null && !adapter.isEmpty());
		editMode.setTitle(this.editMode ? R.string.downloads_edit_finish
                :R.string.downloads_edit);

		final MenuItem search = menu.findItem(R.id.menuSearch);
		// Search is hidden for this list; the check tolerates menus that have no search entry.
		if (search != null) {
			search.setVisible(false);
		}
	}
}
