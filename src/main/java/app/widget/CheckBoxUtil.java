package app.widget;

import android.graphics.drawable.Drawable;
import android.widget.CheckBox;

import androidx.core.widget.CompoundButtonCompat;

/**
 * A check box that stands for a group shows whether all of the group is selected:
 * its mark is faded while only a part is.
 */
public abstract class CheckBoxUtil {

    public static void setDeterminate(CheckBox checkBox, boolean determinate) {
        Drawable button = CompoundButtonCompat.getButtonDrawable(checkBox);
        if (button != null) {
            button.mutate().setAlpha(determinate ? 255 : 128);
        }
    }

    public static void setComplete(CheckBox checkBox, boolean complete) {
        setDeterminate(checkBox, complete);
    }
}
