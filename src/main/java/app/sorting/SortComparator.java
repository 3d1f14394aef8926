package app.sorting;

import android.text.TextUtils;

import app.company.Company;
import app.model.Captioned;
import app.model.Item;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders items by their sort key (S_ORDER, else the title) in natural order; keys that don't start with a letter
 * come first or last.
 */
public class SortComparator implements Comparator {

    private final boolean numericsFirst;
    private final SortingComparator natural = new SortingComparator();

    public SortComparator(boolean numericsFirst) {
        this.numericsFirst = numericsFirst;
    }

    @Override
    public int compare(Object o1, Object o2) {
        String k1 = sortKeyOf((Item) o1);
        String k2 = sortKeyOf((Item) o2);
        boolean letter1 = startsWithLetter(k1);
        boolean letter2 = startsWithLetter(k2);
        if (letter1 != letter2) {
            return (letter1 ? 1 : -1) * (numericsFirst ? 1 : -1);
        }
        return natural.compare(k1, k2);
    }

    private static boolean startsWithLetter(String key) {
        return !key.isEmpty() && Character.isLetter(key.charAt(0));
    }

    /** The key an item is sorted by: its S_ORDER (of a company without the stand prefix), else its title. */
    public static String sortKeyOf(Item item) {
        String key = null;
        if (item instanceof Company) {
            key = ((Company) item).trimmedSortOrder();
        } else if (item instanceof Captioned) {
            key = ((Captioned) item).getCaption();
        }
        if (TextUtils.isEmpty(key)) {
            key = item.getTitle();
        }
        return key != null ? key.trim() : "";
    }

    /** The letter of the index section of a key; "#" for keys that don't start with a letter. */
    public static String initialOf(String key) {
        if (key == null || !startsWithLetter(key)) {
            return "#";
        }
        return key.substring(0, 1).toUpperCase(Locale.getDefault());
    }
}
