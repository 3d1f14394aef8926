/*
 * Compares two non-null strings character by character, ignoring case, but reads each pair of
 * digit runs as whole numbers, so "Halle 2" comes before "Halle 10".
 */
package app.sorting;

import java.util.Comparator;

/**
 * Compares codes such as stand or hall names in natural order: runs of digits by their value ("2" before "10"),
 * the rest without regard to case.
 */
public class SortingComparator implements Comparator<String> {

    @Override
    public int compare(String s1, String s2) {
        int i = 0;
        int j = 0;
        while (i < s1.length() && j < s2.length()) {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int end1 = i;
                while (end1 < s1.length() && Character.isDigit(s1.charAt(end1))) {
                    end1++;
                }
                int end2 = j;
                while (end2 < s2.length() && Character.isDigit(s2.charAt(end2))) {
                    end2++;
                }
                // Leading zeros are dropped while one digit is kept, so "007" becomes "7" and
                // "000" becomes "0"; "a07" and "a7" thus compare equal.
                String n1 = s1.substring(i, end1).replaceFirst("^0+(?=.)", "");
                String n2 = s2.substring(j, end2).replaceFirst("^0+(?=.)", "");
                // Without leading zeros a longer run is the larger number, so length decides
                // first, and runs of equal length compare digit by digit with no overflow.
                int cmp = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
                if (cmp != 0) {
                    return cmp;
                }
                i = end1;
                j = end2;
            } else {
                int cmp = Character.compare(Character.toLowerCase(c1), Character.toLowerCase(c2));
                if (cmp != 0) {
                    return cmp;
                }
                i++;
                j++;
            }
        }
        // When one string runs out, the one with more characters left sorts later: "ab" comes
        // before "abc".
        return (s1.length() - i) - (s2.length() - j);
    }
}
