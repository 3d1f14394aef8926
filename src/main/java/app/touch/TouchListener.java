/*
 * Callback that receives a view together with the MotionEvent on it.
 */
package app.touch;

import android.view.MotionEvent;
import android.view.View;

public interface TouchListener {

	public void onTouch(View view, MotionEvent event);
}
