/*
 * Binds a child FilterEntry to a list row that shows its theme icon, its title (bold when
 * selected), an optional hit count, an expand arrow and a check box. bind copies the entry's state
 * into the views. A user check change goes through onCheckedChanged to a SelectionListener, which
 * may veto it before the entry is updated. The suppressListener flag is raised around programmatic
 * setChecked calls in bind and in the veto rollback, so those changes are not treated as user
 * input.
 */
package app.filter;

import app.util.FontUtils;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

import app.help.ViewFinder;
import app.list.BaseItemHolder;
import app.list.ListItemUtils;
import app.model.Item;
import app.entity.Theme;


import app.widget.CheckBoxUtil;

import java.io.File;
import java.util.List;

final class FilterCheckViewHolder extends BaseItemHolder implements CompoundButton.OnCheckedChangeListener
{
    final TextView titleView;
    final CheckBox checkBox;
    final TextView countView;
    final ImageView expandView;
    final ImageView iconView;

    /**
     * The entry last passed to bind. onCheckedChanged and updateTypeface dereference it, so
     * neither may run before the first bind.
     */
    FilterEntry entry;

    private SelectionListener listener;

    private final int iconMargin;
    private final int endPadding;

    /**
     * True while the code itself changes the check box. In that state onCheckedChanged returns
     * without touching the entry or the listener.
     */
    private boolean suppressListener;

    interface SelectionListener
    {
        /**
         * Receives the row and the ids about to be selected, or null when the box was unchecked.
         * Returning false makes the row roll the check box back and leave the entry unchanged.
         */
        boolean onSelectionChanged(FilterCheckViewHolder v, List<String> selection);
    }
    
    public FilterCheckViewHolder(View v)
    {
        super(v, 2);

        iconView = (ImageView)v.findViewById(R.id.image_icon);
        titleView = ViewFinder.findTextView(v, R.id.text_title);
        checkBox = ViewFinder.findCheckBoxWithListener(v, R.id.checkbox, this);
        countView = ViewFinder.findTextView(v, R.id.text_count);
        expandView = ViewFinder.findImageView(v, R.id.image_expand);

        suppressListener = false;
        
        entry = null;

        Resources res = v.getResources();

        // Converts 10 and 5 density-independent pixels to device pixels, truncated to int, once
        // per holder.
        endPadding = (int)TypedValue.applyDimension(1, 10, res.getDisplayMetrics());
        iconMargin = (int)TypedValue.applyDimension(1, 5, res.getDisplayMetrics());
    }

    private File themeIconFile(Theme entity)
    {
        if (entity != null)
        {
            String path = entity.getLogo();
            File file = FileStorage.INSTANCE.getThemeFile(path);

            return file;
        }
        else
        {
            return null;
        }
    }

    private void updateTypeface()
    {
        Typeface typeface;

        // update typeface if item is selected
        if (entry.selected)
        {
            typeface = FontUtils.getBoldTypeface();
        }
        else
        {
            typeface = FontUtils.getRegularTypeface();
        }

        titleView.setTypeface(typeface);
    }

    /**
     * The item must be a Theme or the cast throws. bind passes the entry's theme, not the entry
     * itself, to loadImageAsync.
     */
    @Override
    protected void loadImage(Item e)
    {
        File file = themeIconFile((Theme)e);
        ListItemUtils.loadFileInto(file, iconView);
    }

    @Override
    public void bind(Item e)
    {
        entry = (FilterEntry)e;
        titleView.setText(entry.getTitle());

        updateTypeface();

        File file = themeIconFile(entry.getTheme());
        // A null file hides the icon. When the file cannot be loaded into the view at once,
        // loading falls back to loadImageAsync.
        if (file != null)
        {
            if (!ListItemUtils.loadFileInto(file, iconView))
            {
                loadImageAsync(file, entry.getTheme());
            }
        }
        else
        {
            iconView.setVisibility(View.GONE);
        }

        // Cleared first because the holder is reused across rows. A hitCount of -1 (not counted)
        // or 0 leaves the count blank, and the "filterHitCountEnabled" setting, which defaults to
        // true, can switch counts off.
        countView.setText("");
        if (EyeGuideCFApp.getInstance().getWebToursConfigPlist().getBoolean("filterHitCountEnabled", true))
        {
            if (entry.hitCount > 0)
            {
                countView.setText("" + entry.hitCount);
            }
        }

        boolean expanded = false;
        List selected = null;
        List pen = null;

        // Themes with flag 512 get the expand arrow and lose the end padding. For them, expanded
        // means the entry reports pending or child-selected ids.
        if (entry.getTheme().hasFlag(512))
        {
            selected = entry.collectPendingIds();
            expanded = (selected != null && !selected.isEmpty());
            if (expanded)
            {
                pen = FilterState.getThemeIds(entry.getTheme());
            }
            expandView.setVisibility(View.VISIBLE);
            checkBox.setPadding(0, 0, 0, 0);
        }
        else
        {
            expandView.setVisibility(View.GONE);
            checkBox.setPadding(0, 0, endPadding, 0);
        }

        suppressListener = true;
        // The box shows checked when either the entry itself or some id below it is selected.
        checkBox.setChecked(entry.selected || expanded);
        suppressListener = false;

        // Marks the box incomplete for flag-512 themes that are expanded without being selected,
        // or whose theme ids outnumber the collected ids by more than one. Example: 5 theme ids
        // and 3 collected gives 5 > 4, so incomplete; with 4 collected it is complete. When not
        // expanded, pen stays null, so such a row is always incomplete.
        if (entry.getTheme().hasFlag(512) && ((expanded && !entry.selected) || selected == null || pen == null || pen.size() > selected.size() + 1))
        {
            CheckBoxUtil.setComplete(this.checkBox, false);
        }
        else
        {
            CheckBoxUtil.setComplete(this.checkBox, true);
        }
    }

    public void setListener(SelectionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Goes through the normal change listener, so it gets the same veto logic as a tap unless
     * suppressListener is raised.
     */
    public void toggleCheckBox()
    {
        checkBox.setChecked(!checkBox.isChecked());
    }

    /**
     * Checking proposes every id FilterState gives for the theme. Unchecking passes null, which
     * makes applySelection unselect the entry and its loaded children. The typeface is refreshed
     * only after an accepted change.
     */
    @Override
    public void onCheckedChanged(CompoundButton v, boolean checked)
    {
        if (!suppressListener)
        {
            List ids = null;

            if (checked)
            {
                Theme p = entry.getTheme();
                ids = FilterState.getThemeIds(p);
            }

            boolean ok = true;
            if (listener != null)
            {
              // selection of new id's is changing due to check box
              ok = listener.onSelectionChanged(this, ids);
            }

            if (ok)
            {
                entry.applySelection(ids);

                if (checked)
                {
                    CheckBoxUtil.setComplete(this.checkBox, true);
                }

                updateTypeface();
            }
            else
            {
               // Reverts the vetoed change with the listener suppressed, so the revert does not
               // re-enter this method.
               suppressListener = true;
               toggleCheckBox();
               suppressListener = false;
            }
        }
    }

}
