/*
 * Holds what is needed to restore one page (its URI, arguments, saved fragment state, title and
 * optional page numbers) and moves it through a Parcel. writeToParcel and the Parcel constructor
 * must keep the same field order. copyWithoutSplash builds a copy with extra flags without
 * changing the source.
 */
package app.util;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import app.featureconfig.AppLog;

/**
 * Parcelable page state.
 *
 */
public class PageState implements Parcelable
{

	public static final Parcelable.Creator<PageState> CREATOR = new Parcelable.Creator<PageState>()
	{
		@Override
		public PageState createFromParcel(Parcel in)
		{
			return new PageState(in);
		}

		@Override
		public PageState[] newArray(int size)
		{
			return new PageState[size];
		}
	};
	String title;
	private Uri uri;
	private Bundle args;
	private Fragment.SavedState savedState;
	private int[] pages; //if more pages defined

	public PageState(Uri uri, Bundle args)
	{


		// The incoming URI is converted by AppUris.toLocalUri and then by identityUri before it is
		// stored; setUri skips this step.
		this.uri = AppUris.identityUri(AppUris.toLocalUri(uri));
		this.args = args;
		this.pages = null;
	}

	private PageState(PageState other)
	{

		this.uri = other.uri;
		if (other.args != null) {
			// The Bundle is copied so that copyWithoutSplash can add keys without touching the
			// source's arguments; savedState and the pages array are shared by reference.
			this.args = new Bundle(other.args);
		}
		else {
			this.args = null;
		}
		if (other.savedState != null) {
			this.savedState = other.savedState;
		}
		this.title = other.title;
		this.pages = other.pages;
	}

	private PageState(Parcel in)
	{

		uri = in.readParcelable(null);
		args = in.readParcelable(null);
		// Saved fragment state is read with the Fragment class loader, while uri and args use the
		// default one.
		savedState = in.readParcelable(Fragment.class.getClassLoader());
		title = in.readString();
		pages = in.createIntArray();

	}

	public String getTitle() {
		return title;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public Bundle getArgs()
	{
		return args;
	}

	public PageState copyWithoutSplash()
	{
		PageState pageState = new PageState(this);
		if (pageState.args == null) {
			pageState.args = new Bundle();
		}
		// Both flags are stored as the string "true", not as booleans, so readers must use
		// getString.
		pageState.args.putString("noSplash", "true");
		pageState.args.putString("noTracking", "true");
		return pageState;
	}

	public int[] getPages() {
		return pages;
	}

	public Fragment.SavedState getSavedState()
	{
		return savedState;
	}

	public Uri getUri()
	{
		return uri;
	}

	public void saveState(Fragment fragment)
	{
		if (fragment.getActivity() != null) {
			// State is captured only while the fragment is attached to an activity; otherwise the
			// previous savedState stays.
			this.savedState = fragment.getFragmentManager().saveFragmentInstanceState(fragment);
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPages(int[] pages) {
		this.pages = pages;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(uri, flags);
		dest.writeParcelable(args, flags);
		dest.writeParcelable(savedState, flags);
		dest.writeString(title);
		dest.writeIntArray(pages);
		AppLog.logInfo("writeToParcel "+uri+" data size: "+dest.dataSize());
	}
}
