/*
 * ListAdapter that also accepts a TouchListener, can reset, and hit-tests coordinates.
 */
package app.touch;

import android.widget.ListAdapter;

public interface TouchAdapter extends ListAdapter {

	void setTouchListener(TouchListener listener);

	void reset();

	boolean hitTest(int x, int y);
}
