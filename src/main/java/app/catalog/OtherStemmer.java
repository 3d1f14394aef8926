/*
 * Reduces an English word to its stem by stripping suffixes in five passes over a shared char
 * buffer. stem lowercases the word into b, sets k to the last index of the word and runs the steps
 * in a fixed order. ends matches a suffix and points j just before it, m counts the
 * vowel-consonant sequences in b[0..j], and setto or r overwrite the text after j. The result is
 * b[0..k], so a step shortens the word by lowering k or by rewriting the tail.
 */
package app.catalog;

import java.util.Locale;

/**
 * Stems English (and other non-German) words for the word search: the Porter stemming algorithm (M. F. Porter, 1980).
 */
public final class OtherStemmer {

    /**
     * setto may replace this with a longer array, so only b[0..k] is meaningful.
     */
    private char[] b;
    /**
     * Last index of the current word within b; each step shortens the word by lowering it.
     */
    private int k;
    /**
     * End of the stem before the last matched suffix; m, vowelInStem and setto read it, so ends
     * (or step5) must set it first.
     */
    private int j;

    public String stem(String word) {
        // Null and words of one or two letters are returned unchanged.
        if (word == null || word.length() <= 2) {
            return word;
        }
        b = word.toLowerCase(Locale.ENGLISH).toCharArray();
        k = b.length - 1;
        step1ab();
        // A stem cut down to a single letter skips the remaining steps.
        if (k > 0) {
            step1c();
            step2();
            step3();
            step4();
            step5();
        }
        return new String(b, 0, k + 1);
    }

    /** Whether b[i] is a consonant. */
    private boolean cons(int i) {
        switch (b[i]) {
            case 'a':
            case 'e':
            case 'i':
            case 'o':
            case 'u':
                return false;
            case 'y':
                // y is a consonant at the start or after a vowel and a vowel after a consonant: in
                // "toy" it is a consonant, in "syzygy" the first y is a vowel.
                return i == 0 || !cons(i - 1);
            default:
                return true;
        }
    }

    /** The number of consonant sequences between 0 and j: [C](VC){m}[V]. */
    private int m() {
        // Skips the leading consonants, then counts each vowel run that is followed by a consonant
        // run within 0..j; with j at the end, "trouble" gives 1 and "troubles" gives 2, and a word
        // of only consonants gives 0.
        int n = 0;
        int i = 0;
        while (true) {
            if (i > j) {
                return n;
            }
            if (!cons(i)) {
                break;
            }
            i++;
        }
        i++;
        while (true) {
            while (true) {
                if (i > j) {
                    return n;
                }
                if (cons(i)) {
                    break;
                }
                i++;
            }
            i++;
            n++;
            while (true) {
                if (i > j) {
                    return n;
                }
                if (!cons(i)) {
                    break;
                }
                i++;
            }
            i++;
        }
    }

    /** Whether 0..j contains a vowel. */
    private boolean vowelInStem() {
        for (int i = 0; i <= j; i++) {
            if (!cons(i)) {
                return true;
            }
        }
        return false;
    }

    /** Whether j, j-1 are the same consonant. */
    private boolean doublec(int j) {
        // The parameter shadows the field j; callers pass k.
        return j >= 1 && b[j] == b[j - 1] && cons(j);
    }

    /** Whether i-2, i-1, i are consonant-vowel-consonant and the last is not w, x or y. */
    private boolean cvc(int i) {
        // With i below 2 there is no room for three letters.
        if (i < 2 || !cons(i) || cons(i - 1) || !cons(i - 2)) {
            return false;
        }
        char ch = b[i];
        return ch != 'w' && ch != 'x' && ch != 'y';
    }

    /**
     * Only a match moves j, so after a failed test j still holds the previous match.
     */
    private boolean ends(String s) {
        int l = s.length();
        int o = k - l + 1;
        if (o < 0) {
            return false;
        }
        for (int i = 0; i < l; i++) {
            if (b[o + i] != s.charAt(i)) {
                return false;
            }
        }
        j = k - l;
        return true;
    }

    /** Sets j+1..k to s, readjusting k. */
    private void setto(String s) {
        int l = s.length();
        int o = j + 1;
        // Grows the array when the replacement would reach past its end.
        if (o + l > b.length) {
            char[] bigger = new char[o + l];
            System.arraycopy(b, 0, bigger, 0, b.length);
            b = bigger;
        }
        for (int i = 0; i < l; i++) {
            b[o + i] = s.charAt(i);
        }
        // The old tail beyond the new k stays in b but is no longer part of the word.
        k = j + l;
    }

    private void r(String s) {
        // "relational" becomes "relate" because "rel" has m 1, while "rational" stays, since "r"
        // has m 0.
        if (m() > 0) {
            setto(s);
        }
    }

    /** Plurals and -ed or -ing. */
    private void step1ab() {
        // "caresses" becomes "caress", "ponies" becomes "poni" and "cats" becomes "cat", while a
        // word ending in "ss" keeps it.
        if (b[k] == 's') {
            if (ends("sses")) {
                k -= 2;
            } else if (ends("ies")) {
                setto("i");
            } else if (b[k - 1] != 's') {
                k--;
            }
        }
        // "agreed" becomes "agree" because "agr" has m 1; "feed" stays because "f" has m 0.
        if (ends("eed")) {
            if (m() > 0) {
                k--;
            }
        } else if ((ends("ed") || ends("ing")) && vowelInStem()) {
            k = j;
            if (ends("at")) {
                setto("ate");
            } else if (ends("bl")) {
                setto("ble");
            } else if (ends("iz")) {
                setto("ize");
            } else if (doublec(k)) {
                k--;
                char ch = b[k];
                if (ch == 'l' || ch == 's' || ch == 'z') {
                    k++;
                }
            } else if (m() == 1 && cvc(k)) {
                setto("e");
            }
        }
    }

    /** Terminal y to i when there is another vowel in the stem. */
    private void step1c() {
        // "happy" becomes "happi"; "sky" stays because no vowel comes before the y.
        if (ends("y") && vowelInStem()) {
            b[k] = 'i';
        }
    }

    /** Double suffixes to single ones. */
    private void step2() {
        if (k == 0) {
            return;
        }
        // The next-to-last letter picks the group of suffixes to test. A match breaks out of the
        // group even when r declines to change the word, so the later suffixes in that group are
        // never tried.
        switch (b[k - 1]) {
            case 'a':
                if (ends("ational")) { r("ate"); break; }
                if (ends("tional")) { r("tion"); break; }
                break;
            case 'c':
                if (ends("enci")) { r("ence"); break; }
                if (ends("anci")) { r("ance"); break; }
                break;
            case 'e':
                if (ends("izer")) { r("ize"); break; }
                break;
            case 'l':
                if (ends("bli")) { r("ble"); break; }
                if (ends("alli")) { r("al"); break; }
                if (ends("entli")) { r("ent"); break; }
                if (ends("eli")) { r("e"); break; }
                if (ends("ousli")) { r("ous"); break; }
                break;
            case 'o':
                if (ends("ization")) { r("ize"); break; }
                if (ends("ation")) { r("ate"); break; }
                if (ends("ator")) { r("ate"); break; }
                break;
            case 's':
                if (ends("alism")) { r("al"); break; }
                if (ends("iveness")) { r("ive"); break; }
                if (ends("fulness")) { r("ful"); break; }
                if (ends("ousness")) { r("ous"); break; }
                break;
            case 't':
                if (ends("aliti")) { r("al"); break; }
                if (ends("iviti")) { r("ive"); break; }
                if (ends("biliti")) { r("ble"); break; }
                break;
            case 'g':
                if (ends("logi")) { r("log"); break; }
                break;
            default:
                break;
        }
    }

    /** -ic-, -full, -ness and the like. */
    private void step3() {
        // r("") deletes the suffix outright: "hopeful" becomes "hope".
        switch (b[k]) {
            case 'e':
                if (ends("icate")) { r("ic"); break; }
                if (ends("ative")) { r(""); break; }
                if (ends("alize")) { r("al"); break; }
                break;
            case 'i':
                if (ends("iciti")) { r("ic"); break; }
                break;
            case 'l':
                if (ends("ical")) { r("ic"); break; }
                if (ends("ful")) { r(""); break; }
                break;
            case 's':
                if (ends("ness")) { r(""); break; }
                break;
            default:
                break;
        }
    }

    /** -ant, -ence and the like, in context <c>vcvc<v>. */
    private void step4() {
        if (k == 0) {
            return;
        }
        // The cases only select a suffix and set j; the deletion after the switch happens only
        // when the stem before the suffix has m above 1, so "revival" becomes "reviv".
        switch (b[k - 1]) {
            case 'a':
                if (ends("al")) break;
                return;
            case 'c':
                if (ends("ance")) break;
                if (ends("ence")) break;
                return;
            case 'e':
                if (ends("er")) break;
                return;
            case 'i':
                if (ends("ic")) break;
                return;
            case 'l':
                if (ends("able")) break;
                if (ends("ible")) break;
                return;
            case 'n':
                if (ends("ant")) break;
                if (ends("ement")) break;
                if (ends("ment")) break;
                if (ends("ent")) break;
                return;
            case 'o':
                // -ion is removed only after s or t: "adoption" becomes "adopt".
                if (ends("ion") && j >= 0 && (b[j] == 's' || b[j] == 't')) break;
                if (ends("ou")) break;
                return;
            case 's':
                if (ends("ism")) break;
                return;
            case 't':
                if (ends("ate")) break;
                if (ends("iti")) break;
                return;
            case 'u':
                if (ends("ous")) break;
                return;
            case 'v':
                if (ends("ive")) break;
                return;
            case 'z':
                if (ends("ize")) break;
                return;
            default:
                return;
        }
        if (m() > 1) {
            k = j;
        }
    }

    /** A final -e when m() > 1, and -ll to -l when m() > 1. */
    private void step5() {
        // Setting j to k makes m count the whole word, and this j is kept for the -ll check below
        // even after an e is dropped.
        j = k;
        if (b[k] == 'e') {
            int a = m();
            // "probate" (m 2) loses its e; "rate" keeps it, because its m is 1 and "rat" ends
            // consonant-vowel-consonant.
            if (a > 1 || a == 1 && !cvc(k - 1)) {
                k--;
            }
        }
        // "controll" (m 2) becomes "control", while "roll" (m 1) stays.
        if (b[k] == 'l' && doublec(k) && m() > 1) {
            k--;
        }
    }
}
