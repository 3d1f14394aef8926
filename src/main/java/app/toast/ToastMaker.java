/*
 * Builds a toast with the given text and duration; the caller still has to show it.
 */
package app.toast;

import android.content.Context;
import android.widget.Toast;

public abstract class ToastMaker {

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
