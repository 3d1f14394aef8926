/*
 * Pages through a list of UriRequest objects, creating each page's fragment from the request's URI
 * through DeepLinkRouter and titling it from the request. Created fragments are remembered by
 * position through weak references. Picker fragments report selections back here and receive the
 * shared current entity, while action fragments report through onAction. A selection in one picker
 * clears highlights in the others, and the PagerListener hears about readiness, selections and
 * entity changes.
 */
package app.cursorlist;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.model.BaseEntity;
import app.transfer.UriRequest;
import app.util.DeepLinkRouter;
import app.util.PageState;
import app.web.ActionButtonFragment;
import app.web.EntityPickerFragment;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.lang.ref.WeakReference;
import java.util.List;

public class PagedFragmentAdapter extends FragmentStatePagerAdapter implements EntityPickerFragment.SelectionListener, ActionButtonFragment.ClickCallback {

	private List pages;
	private PagerListener listener;
	private BaseEntity current;
	private SparseArray fragments;

	public PagedFragmentAdapter(FragmentManager fm, List pages) {
		// Behaviour flag 1 lets only the current fragment reach the resumed state.
		super(fm, 1);
		this.pages = pages;
		fragments = new SparseArray();
	}

	public BaseEntity getCurrent() {
		return current;
	}

	public PagedFragmentAdapter setListener(PagerListener listener) {
		this.listener = listener;
		return this;
	}

	public void setCurrent(BaseEntity entity) {
		current = entity;
	}

	@Override
	public int getCount() {
		return (pages != null) ? pages.size() : 0;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titleAt(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		// Weak references let destroyed fragments be collected. Entries are overwritten per
		// position but never removed, so a stored reference may later return null.
		fragments.put(position, new WeakReference(fragment));
		// super may hand back a restored fragment without calling getItem, so listeners and the
		// current entity are wired on every instantiation.
		if (fragment != null) {
			if (fragment instanceof EntityPickerFragment) {
				((EntityPickerFragment) fragment).setSelectionListener(this);
				((EntityPickerFragment) fragment).setSelectedEntity(current);
				((EntityPickerFragment) fragment).setHighlightSource(((UriRequest) pages.get(position)).getCallback());
			} else if (fragment instanceof ActionButtonFragment) {
				((ActionButtonFragment) fragment).setListener(this);
			}
		}
		return fragment;
	}

	@Override
	public Fragment getItem(int position) {
		return DeepLinkRouter.createFragmentForRequest(new PageState(((UriRequest) pages.get(position)).getUri(), null));
	}

	@Override
	public void onAction() {
		if (listener != null) {
			listener.onPagerReady(this);
		}
	}

	@Override
	public void onItemSelected(Fragment fragment, int position, Object item) {
		if (item instanceof BaseEntity && fragment instanceof EntityPickerFragment) {
			current = (BaseEntity) item;
			for (int i = 0; i < fragments.size(); i++) {
				// A cleared reference yields null, which fails the instanceof test and is skipped.
				Fragment cFragment = (Fragment) ((WeakReference) fragments.valueAt(i)).get();
				if (cFragment != fragment && cFragment instanceof EntityPickerFragment) {
					((EntityPickerFragment) cFragment).clearHighlights();
				}
			}
			if (listener != null) {
				listener.onPageSelected(this, position, current);
			}
		}
	}

	@Override
	public void onEntityChanged(Fragment fragment, BaseEntity entity) {
		if (entity != null) {
			current = entity;
		}
		// Without an entity the reported position is 0; with one, it is the fragment's page, or -1
		// if the fragment is not tracked.
		int position = 0;
		if (entity != null) {
			position = indexOf(fragment);
		}
		if (listener != null) {
			listener.onPageChanged(this, position, entity);
		}
	}

	public int indexOf(Fragment fragment) {
		for (int i = 0; i < fragments.size(); i++) {
			if (fragment == ((WeakReference) fragments.valueAt(i)).get()) {
				// Returns the page position stored as the key, not the index within the sparse
				// array.
				return fragments.keyAt(i);
			}
		}
		return -1;
	}

	/**
	 * Uses the label first, then the flags value as a string resource id, then the position. For
	 * example, no label and flags 0 at position 2 give "2".
	 */
	protected String titleAt(int position) {
		UriRequest res = (UriRequest) pages.get(position);
		if (res.getLabel() != null) {
			return res.getLabel();
		}
		if (res.getFlags() != 0) {
			return EyeGuideCFApp.getInstance().getString(res.getFlags());
		}
		return String.valueOf(position);
	}

	public interface PagerListener {
		void onPagerReady(PagedFragmentAdapter adapter);

		void onPageSelected(PagedFragmentAdapter adapter, int index, BaseEntity entity);

		void onPageChanged(PagedFragmentAdapter adapter, int index, BaseEntity entity);
	}
}
