/*
 * Button whose background tint and text color come from custom attributes read in the constructor,
 * and are reapplied whenever the enabled state changes. A disabled button uses gray instead of the
 * configured background color. A light background switches the text to the dark color. A fully
 * transparent background color means no colors are applied at all.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.ui.BlendFilters;
import app.ui.Placeholders;
import app.util.ColorUtils;

import de.teldatix.android.eyeguidecf.views.ButtonAttrs;

public class EyeButton extends AppCompatButton {
    /**
     * Null until a light background is seen; from then on it stays TRUE, so the text remains dark
     * even if the background later turns dark.
     */
    private Boolean darkText;
    private int darkTextColor;
    private int lightTextColor;
    private int backgroundColor;

    public EyeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.darkTextColor = 0xff000000;
        this.lightTextColor = 0xffffffff;
        this.backgroundColor = 0x00000000;

        this.readAttributes(context, attrs);
    }

    private void applyColors() {
        // Any exception thrown while colors are applied is caught and ignored.
        int valid = this.isEnabled() ? this.backgroundColor : Color.GRAY;

        if (this.darkText == null && this.isValidColor(valid) && ColorUtils.isLightColor(valid)) {
            this.darkText = Boolean.TRUE;
        }

        try {
            if (this.isValidColor(valid)) {
                // With a background drawable, the color multiplies its pixels and keeps its shape;
                // without one, the background becomes the flat color.
                if (this.getBackground() != null) {
                    setBackgroundColorFilter(valid);
                } else {
                    setBackgroundColor(valid);
                }

                if (this.darkText != null && this.darkText) {
                    this.setTextColor(this.darkTextColor);
                } else {
                    this.setTextColor(this.lightTextColor);
                }
            }
        } catch (Exception e) {
        }

    }

    private void readAttributes(Context context, AttributeSet attrs) {

        if (context != null && attrs != null) {
            try {
                Resources.Theme theme = context.getTheme();
                TypedArray styled = null;
                // Missing attributes fall back to white light text, black dark text and a
                // transparent background. A failure while reading keeps the constructor defaults,
                // and colors are applied in either case.
                styled = theme.obtainStyledAttributes(attrs, ButtonAttrs.STYLEABLE, 0, 0);
                try {
                    this.lightTextColor = styled.getColor(ButtonAttrs.LIGHT_TEXT_COLOR, 0xffffffff);
                    this.darkTextColor = styled.getColor(ButtonAttrs.DARK_TEXT_COLOR, 0xff000000);
                    this.backgroundColor = styled.getColor(ButtonAttrs.BACKGROUND_COLOR, 0x00000000);
                } finally {
                    styled.recycle();
                }
            } catch (Exception e) {
            }
        }

        this.applyColors();
    }

    /**
     * Both branches multiply the background by the color: API 29 and later use a
     * BlendModeColorFilter, older versions the PorterDuff form.
     */
    private void setBackgroundColorFilter(int color) {

        // backwards compatibility for Android 9
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // create filter for Q and up
            Placeholders.noOp();
            BlendModeColorFilter filterQ = BlendFilters.createFilter(color, BlendMode.MULTIPLY);

            this.getBackground().setColorFilter(filterQ);
        } else {
            this.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Only 0x00000000 counts as no color; a transparent white such as 0x00ffffff still counts as
     * valid.
     */
    protected boolean isValidColor(int color) {
        return (color != 0x00000000);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Reapplying the colors turns a disabled button gray and gives an enabled one back its
        // configured color.
        super.setEnabled(enabled);
        this.applyColors();
    }

}
