/*
 * Parcelable snapshot of a display mode and a stack of page states, so the pair can be written
 * into a Parcel and rebuilt by CREATOR in the same bottom-to-top order.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import app.exhibit.HomeEntry;

import java.util.Stack;

public final class HistoryState implements Parcelable
{
  Stack history;
  final HomeEntry.EntryType mode;
  
  public HistoryState(HomeEntry.EntryType mode, Stack history)
  {
    this.mode = mode;
    this.history = history;
  }
  
  public Stack getHistory()
  {
    return history;
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }
  
  public HomeEntry.EntryType getMode()
  {
    return mode;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    PageState[] stackElems;
    dest.writeInt(mode.ordinal());
    stackElems = new PageState[history.size()]; 
    // Every element of history must be a PageState for this typed array; Stack.toArray lists the
    // bottom element first, which is the order the Parcel constructor reads back.
    dest.writeTypedArray((PageState[])history.toArray(stackElems), flags);
  }
  public static final Parcelable.Creator<HistoryState> CREATOR
          = new Parcelable.Creator<HistoryState>()
  {
    public HistoryState createFromParcel(Parcel in)
    {
      return new HistoryState(in);
    }
    
    public HistoryState[] newArray(int size)
    {
      return new HistoryState[size];
    }
  };
  protected HistoryState(Parcel in)
  {
    // Caution: add enum value at the end only
    // to keep the original values valid
    mode = HomeEntry.EntryType.values()[in.readInt()];
    PageState[] historyElems = in.createTypedArray(PageState.CREATOR);
    history = new Stack();
    // Pushing in array order puts the former top element back on top.
    for(PageState elem:historyElems)
    {
      history.push(elem);
    }
  }
}
