package app.ui.list;

import app.list.SectionAdapter;

public abstract class FastScrollHelper
{

	public static boolean isFastScrollEnabled( SectionAdapter adapter )
	{
		// fast scrolling only for sectioned lists with at least 20 entries
		final int itemCount = adapter.getCount();
		// Integer division: 19 entries give 9 and fail, 20 give 10 and pass.
		return adapter.getSections() != null && adapter.getSections().length >= 0 && itemCount / 2 >= 10;
	}

}
