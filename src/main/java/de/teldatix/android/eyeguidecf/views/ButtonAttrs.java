/*
 * Gives EyeButton's styleable array and attribute indices short names, for reading its background
 * colour and its dark and light text colours.
 */
package de.teldatix.android.eyeguidecf.views;

import de.teldatix.android.eyeguidecf.R;

/**
 * The styleable attributes of {@link EyeButton}.
 */
public final class ButtonAttrs {

    public static final int[] STYLEABLE = R.styleable.EyeButton;
    public static final int BACKGROUND_COLOR = R.styleable.EyeButton_backgroundColor;
    public static final int DARK_TEXT_COLOR = R.styleable.EyeButton_darkTextColor;
    public static final int LIGHT_TEXT_COLOR = R.styleable.EyeButton_lightTextColor;

    private ButtonAttrs() {
    }
}
