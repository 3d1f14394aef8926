/*
 * Lays text out inside a rectangle for drawing with a Paint. wrapText splits the text into lines
 * that fit the width, stops when the height is used up and ends the last line with an ellipsis. It
 * returns a list of Pair objects, each holding a line and the PointF where that line is drawn.
 * fitLine finds how much of the remaining text fits on one line, and positionLine centers each
 * line horizontally and the block of lines vertically.
 */
package app.util;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public abstract class TextLayout {

    /**
     * Returns s unchanged when it fits. Otherwise it returns the longest prefix, found by binary
     * search, whose width is below the rectangle width, cut back to before its last space when
     * there is one. It returns null when not even one character fits.
     */
    private static String fitLine(String s, RectF maxRect, Paint paint) {
        if (paint.measureText(s) > maxRect.width()) {
            if (s.length() == 1) return null;
            int low = 0;
            int high = s.length();

            while (true) {
                int mid = (high + low) / 2;
                String part = s.substring(0, mid);
                if (paint.measureText(part) < maxRect.width()) {
                    if (mid + 1 < high) {
                        // s will fit into maxRect, but maybe more letters too
                        low = mid;
                    } else {
                        int i = part.lastIndexOf(" ");
                        if (i >= 0) {
                            part = s.substring(0, i);
                        }
                        return part;
                    }
                } else {
                    // s doesn't fit into maxRect. some letters must be stripped
                    if (part.length() > 1) {
                        high = mid;
                    } else {
                        return null;
                    }
                }
            }

        }
        return s;
    }

    private static Pair positionLine(String line, float linewidth, RectF rect, Paint paint, int i, int num_lines) {
        float textsize = paint.getTextSize();
        final PointF point = new PointF(
                rect.left + (rect.width() - linewidth) / 2,
                rect.top + rect.height() / 2 - num_lines * textsize / 2 + (i + 1) * textsize);
        return new Pair(line, point);
    }

    public static List wrapText(String text, RectF maxRect, Paint paint) {

        // Null means that not even one line at the current text size fits vertically.
        if (paint.getTextSize() > maxRect.height()) return null;
        float textWidth = paint.measureText(text);

        List lines = new ArrayList();
        // fits all into one line?
        if (textWidth <= maxRect.width()) {
            lines.add(positionLine(text, textWidth, maxRect, paint, 0, 1));
        } else {
            List descriptors = new ArrayList();

            // divide into lines
            while (true) {
                if (text.length() <= 0) {
                    break;
                }
                String line = fitLine(text, maxRect, paint);

                if (line == null) {
                    // If no character fits the width, the rest of the text is dropped without an
                    // ellipsis.
                    break;
                }

                descriptors.add(line);
                // crop line from text
                text = text.substring(line.length());
                // remove white spaces from left
                while (text.startsWith(" ")) {
                    text = text.substring(1);
                }
                // break if line space is used up but there is still text to print
                if (text.length() > 0 && paint.getTextSize() * (descriptors.size() + 1) > maxRect.height()) {
                    String line_ellipsis = (String)descriptors.get(descriptors.size() - 1) + "\u2026";
                    while (paint.measureText(line_ellipsis) > maxRect.width()) {
                        if (line_ellipsis.length() == 2) {
                            line_ellipsis = "";
                            break;
                        }
                        // remove a letter plus the ellipsis sign
                        line_ellipsis = line_ellipsis.substring(0, line_ellipsis.length() -2 ) + "\u2026";
                    }
                    descriptors.remove(descriptors.size() - 1);
                    descriptors.add(line_ellipsis);
                    break;
                }
            }
            // compute y positions
            for (int i = 0; i < descriptors.size(); ++i) {
                String s = (String)descriptors.get(i);
                lines.add(positionLine(s, paint.measureText(s), maxRect, paint, i, descriptors.size()));
            }
        }
        return lines;
    }
}
