package de.teldatix.android.eyeguidecf.views;

import app.util.ColorUtils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.shape.MaterialShapeDrawable;

import widgets.R;

/**
 * This class supports multiple colors.
 * This is a mix of currently not provided by standard TextView:
 * <br>
 * <ul>
 *     <li>background to for TextView</li>
 *     <li>multiple colors for background</li>
 *     <li>text color depends on brightness of background colors</li>
 * </ul>
 *
 */
public class GradientTextView extends FrameLayout {

    /**
     * The card draws the background and the inner text view draws the text. Padding getters and
     * setters refer to the text view, not to this frame.
     */
    private MaterialCardView cardView;
    private TextView textView;
    /**
     * Copied into each background drawable when it is created. Only the XML attribute sets this
     * field; setCornerRadius does not.
     */
    private float cornerRadius = 0;

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public GradientTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initialize(context, attrs);
    }

    /**
     * The white default makes setBackgroundColor ignore a missing attribute, so the layout's own
     * background stays.
     */
    private void applyBackground(TypedArray attributes) {
        int backgroundColor = attributes.getColor(R.styleable.GradientTextView_backgroundColor, Color.WHITE);
        setBackgroundColor(backgroundColor);
    }

    private void applyCornerRadius(TypedArray attributes) {
        cornerRadius = attributes.getDimension(R.styleable.GradientTextView_cornerRadius, 0);
        setCornerRadius(cornerRadius);
    }

    private void applyEllipsize(TypedArray attributes) {
        if (attributes.hasValue(R.styleable.GradientTextView_ellipsize)) {
            // The XML value is used as an index into TruncateAt.values(), so the attribute's enum
            // values must follow that order.
            int value = attributes.getInt(R.styleable.GradientTextView_ellipsize, 0);
            if (value > TextUtils.TruncateAt.values().length) {
                value = 0;
            }
            setEllipsize(TextUtils.TruncateAt.values()[value]);
        }
    }

    private void applyPadding(TypedArray attrs) {
        // Only sides set in XML are applied; the others keep the inflated layout's padding.
        if (attrs.hasValue(R.styleable.GradientTextView_paddingTop)) {
            setPaddingTop((int)attrs.getDimension(R.styleable.GradientTextView_paddingTop, 0));
        }
        if (attrs.hasValue(R.styleable.GradientTextView_paddingBottom)) {
            setPaddingBottom((int)attrs.getDimension(R.styleable.GradientTextView_paddingBottom, 0));
        }
        if (attrs.hasValue(R.styleable.GradientTextView_paddingLeft)) {
            setPaddingLeft((int)attrs.getDimension(R.styleable.GradientTextView_paddingLeft, 0));
        }
        if (attrs.hasValue(R.styleable.GradientTextView_paddingRight)) {
            setPaddingRight((int)attrs.getDimension(R.styleable.GradientTextView_paddingRight, 0));
        }
    }

    private void applySingleLine(TypedArray attributes) {
        if (attributes.hasValue(R.styleable.GradientTextView_singleLine)) {
            setSingleLine(attributes.getBoolean(R.styleable.GradientTextView_singleLine, false));
        }
    }

    private void applyText(TypedArray attributes) {
        String text = attributes.getString(R.styleable.GradientTextView_text);
        setText(text);
    }

    private void applyTextSize(TypedArray attributes) {
        // A missing attribute gives 0, which setTextSize turns into 16 sp.
        float textSize = attributes.getDimension(R.styleable.GradientTextView_textSize, 0);
        setTextSize(textSize);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // Passing this as root attaches the layout, so the returned view is this frame.
        View view = View.inflate(context, R.layout.gradient_text_view, this);

        textView = view.findViewById(R.id.textView);
        cardView = view.findViewById(R.id.cardView);

        // Any exception while reading attributes is swallowed, and the view keeps the layout
        // defaults.
        try {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.GradientTextView);
            if (attributes != null) {
                applyText(attributes);
                applyBackground(attributes);
                applyCornerRadius(attributes);
                applyTextSize(attributes);
                applyPadding(attributes);
                applySingleLine(attributes);
                applyEllipsize(attributes);
            }
        } catch (Exception e) { }
    }

    /**
     * Determine the brightness of color an set Text Color.
     *
     * Should be called when the background color of TextView is set.
     *
     * @param backgroundColor {@link ColorInt}
     */
    private void setMatchingTextColor(@ColorInt int backgroundColor) {
        // Light backgrounds get black text and dark ones get white text.
        int textColor = ColorUtils.isLightColor(backgroundColor) ? Color.BLACK : Color.WHITE;
        textView.setTextColor(textColor);
        textView.invalidate();
    }

    /*
     ***************************************************************
     * Methods derived from TextView to resurface properties to
     * this class
     ***************************************************************
     */

    @Override
    public int getPaddingBottom() {
        return textView.getPaddingBottom();
    }

    @Override
    public int getPaddingLeft() {
        return textView.getPaddingLeft();
    }

    @Override
    public int getPaddingRight() {
        return textView.getPaddingRight();
    }

    @Override
    public int getPaddingTop() {
        return textView.getPaddingTop();
    }

    /*
     ***************************************************************
     * Public API
     ***************************************************************
     */

    /**
     * Set background color.
     *
     * This method does not support multiple colors. To support setting
     * multiple colors use method {@link #setBackgroundGradient(int[])} instead.
     *
     * @param color Background color of this view
     */
    @Override
    public void setBackgroundColor(@ColorInt int color) {
        // White counts as "no custom color" and is ignored. For example, after a red background,
        // setBackgroundColor(Color.WHITE) leaves the red background and the white text.
        if (color != Color.WHITE) {
            Drawable drawable = new MaterialShapeDrawable();
            ((MaterialShapeDrawable)drawable).setCornerSize(cornerRadius);
            ((MaterialShapeDrawable)drawable).setFillColor(ColorStateList.valueOf(color));

            cardView.setBackgroundDrawable(drawable);

            setMatchingTextColor(color);
        }
    }

    /**
     * Set background to multi color (gradient).
     *
     * @param colors int array of colors. Array should contain at least two values.
     */
    public void setBackgroundGradient(@ColorInt int[] colors) {
        // Fewer than two colors clears the card background but leaves the text color as it was.
        if (colors == null || colors.length <= 1) {
            cardView.setBackgroundDrawable(null);
        } else {
            Drawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            ((GradientDrawable)drawable).setCornerRadius(cornerRadius);

            cardView.setBackgroundDrawable(drawable);

            // Text color follows only the first color. A light-to-dark gradient therefore gets
            // black text throughout.
            setMatchingTextColor(colors[0]);
        }
    }

    /**
     * Set corner radius.
     *
     * @param radius corner radius
     */
    public void setCornerRadius(float radius) {
        // Only the card radius changes; backgrounds already built keep the radius they were
        // created with.
        cardView.setRadius(radius);
    }

    /**
     * Set ellipsize.
     *
     * @param value ellipsize
     */
    public void setEllipsize(TextUtils.TruncateAt value) {
        textView.setEllipsize(value);
        textView.invalidate();
    }

    /**
     * Set padding bottom.
     *
     * @param value padding bottom in pixel
     */
    public void setPaddingBottom(int value) {
        // The other three sides are read back so that they stay unchanged.
        textView.setPadding(textView.getPaddingLeft(),textView.getPaddingTop(), textView.getPaddingRight(), value);
        textView.invalidate();
    }

    /**
     * Set padding left.
     *
     * @param value padding left in pixel
     */
    public void setPaddingLeft(int value) {
        textView.setPadding(value,textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
        textView.invalidate();
    }

    /**
     * Set padding right.
     *
     * @param value padding right in pixel
     */
    public void setPaddingRight(int value) {
        textView.setPadding(textView.getPaddingLeft(),textView.getPaddingTop(), value, textView.getPaddingBottom());
        textView.invalidate();
    }

    /**
     * Set padding top.
     *
     * @param value padding top in pixel
     */
    public void setPaddingTop(int value) {
        textView.setPadding(textView.getPaddingLeft(),value, textView.getPaddingRight(), textView.getPaddingBottom());
        textView.invalidate();
    }

    /**
     * Set single line.
     *
     * @param value true for one line and false for multiple lines
     */
    public void setSingleLine(boolean value) {
        textView.setSingleLine(value);
        textView.invalidate();
    }

    /**
     * Set text.
     *
     * @param text text as String.
     */
    public void setText(String text) {
        textView.setText(text);
        textView.invalidate();
    }

    /**
     * Set text color.
     *
     * @param color color as @ColorInt
     */
    public void setTextColor(@ColorInt int color) {
        textView.setTextColor(color);
        textView.invalidate();
    }

    /**
     * Set text size.
     *
     * @param size if size is > 0 else size = 16f.
     */
    public void setTextSize(float size) {
        // Positive sizes are pixels, such as a 24px dimension. Zero or negative sizes fall back to
        // 16 in TextView's default unit, sp.
        if (size > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        } else {
            textView.setTextSize(16);
        }
        textView.invalidate();
    }
}
