package app.catalog;

import java.util.Locale;

/**
 * Stems German words for the word search: the CISTEM algorithm (Weissweiler and Fraser, 2017).
 * Umlauts and ß are folded, a leading "ge" is dropped from long words, then the endings -em, -er, -nd,
 * -t (only for words not written with a capital), -e, -s and -n are removed while the word is longer than three letters.
 */
public final class GermanStemmer {

    public String stem(String word) {
        if (word == null || word.isEmpty()) {
            return word;
        }
        boolean upper = Character.isUpperCase(word.charAt(0));
        String w = word.toLowerCase(Locale.GERMAN)
                .replace("ü", "u").replace("ö", "o").replace("ä", "a").replace("ß", "ss");
        w = w.replaceFirst("^ge(.{4,})", "$1");
        w = w.replace("sch", "$").replace("ei", "%").replace("ie", "&");
        w = w.replaceAll("(.)\\1", "$1*");

        while (w.length() > 3) {
            if (w.length() > 5 && (w.endsWith("em") || w.endsWith("er") || w.endsWith("nd"))) {
                w = w.substring(0, w.length() - 2);
            } else if (!upper && w.endsWith("t")) {
                w = w.substring(0, w.length() - 1);
            } else if (w.endsWith("e") || w.endsWith("s") || w.endsWith("n")) {
                w = w.substring(0, w.length() - 1);
            } else {
                break;
            }
        }

        w = w.replaceAll("(.)\\*", "$1$1");
        return w.replace("&", "ie").replace("%", "ei").replace("$", "sch");
    }
}
