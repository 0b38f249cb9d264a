package com.quanetix.android.glimpse;

import java.util.Locale;

/**
 * Porter stemmer (M.F. Porter, "An algorithm for suffix stripping", 1980):
 * new Stemmer(word).toString() is the stem of the word, in lower case.
 */
public class Stemmer {
    private char[] b;
    private int k;      // end of the current stem
    private int j;      // end of the part before a matched suffix

    /**
     * Words of one or two letters are only lowercased. For example "relational" becomes "relat"
     * and "cats" becomes "cat".
     */
    public Stemmer(String word) {
        // Locale.US keeps the result independent of the device locale, e.g. the Turkish dotted and
        // dotless i.
        b = word.toLowerCase(Locale.US).toCharArray();
        k = b.length - 1;
        if (k > 1) {
            step1ab();
            step1c();
            step2();
            step3();
            step4();
            step5();
        }
    }

    @Override
    public String toString() {
        // Letters beyond k, left from removed suffixes, are not part of the stem.
        return new String(b, 0, k + 1);
    }

    /**
     * y is a consonant at the start or after a vowel, and a vowel after a consonant: consonant in
     * "toy", vowel in "syzygy" after s.
     */
    private boolean cons(int i) {
        switch (b[i]) {
            case 'a': case 'e': case 'i': case 'o': case 'u':
                return false;
            case 'y':
                return i == 0 || !cons(i - 1);
            default:
                return true;
        }
    }

    // number of vowel-consonant sequences in b[0..j]
    private int m() {
        // m() reads j, so j must be set, by ends() or directly, before each call. For example
        // "tree" gives 0, "trouble" 1 and "troubles" 2.
        int n = 0;
        int i = 0;
        while (true) {
            if (i > j) return n;
            if (!cons(i)) break;
            i++;
        }
        i++;
        while (true) {
            while (true) {
                if (i > j) return n;
                if (cons(i)) break;
                i++;
            }
            i++;
            n++;
            while (true) {
                if (i > j) return n;
                if (!cons(i)) break;
                i++;
            }
            i++;
        }
    }

    private boolean vowelInStem() {
        for (int i = 0; i <= j; i++)
            if (!cons(i)) return true;
        return false;
    }

    private boolean doubleC(int i) {
        // e.g. true at the end of "hopp", false at the end of "hope".
        return i >= 1 && b[i] == b[i - 1] && cons(i);
    }

    // consonant-vowel-consonant ending at i, the last not w, x or y
    private boolean cvc(int i) {
        // e.g. "hop" matches, "snow" does not (ends in w), "hoop" does not.
        if (i < 2 || !cons(i) || cons(i - 1) || !cons(i - 2)) return false;
        char ch = b[i];
        return ch != 'w' && ch != 'x' && ch != 'y';
    }

    /**
     * o below 0 means the suffix is longer than the word.
     */
    private boolean ends(String s) {
        int l = s.length();
        int o = k - l + 1;
        if (o < 0) return false;
        for (int i = 0; i < l; i++)
            if (b[o + i] != s.charAt(i)) return false;
        // j is set only on a match, and later m(), r() and setTo() rely on the last successful
        // ends().
        j = k - l;
        return true;
    }

    // replaces b[j+1..k] with s (never longer than the suffix it replaces plus the one stripped before)
    private void setTo(String s) {
        int l = s.length();
        for (int i = 0; i < l; i++)
            b[j + 1 + i] = s.charAt(i);
        // The stem now ends after the written text; with "" it ends at j.
        k = j + l;
    }

    /**
     * The replacement is made only when the part before the suffix has m > 0; otherwise the word
     * is left as it is.
     */
    private void r(String s) {
        if (m() > 0) setTo(s);
    }

    // plurals and -ed, -ing
    private void step1ab() {
        // b[k-1] can be read since the constructor only steps words of three or more letters.
        // "caresses" gives "caress", "ponies" "poni", "cats" "cat"; "caress" stays.
        if (b[k] == 's') {
            if (ends("sses")) k -= 2;
            else if (ends("ies")) setTo("i");
            else if (b[k - 1] != 's') k--;
        }
        // "agreed" becomes "agree" but "feed" stays (m = 0). -ed and -ing go only if a vowel is
        // left: "plastered" gives "plaster", "sing" stays.
        if (ends("eed")) {
            if (m() > 0) k--;
        } else if ((ends("ed") || ends("ing")) && vowelInStem()) {
            // The suffix is removed before the checks below, which look at the new end.
            k = j;
            // e.g. "conflated" gives "conflate", "troubled" "trouble", "sized" "size".
            if (ends("at")) setTo("ate");
            else if (ends("bl")) setTo("ble");
            else if (ends("iz")) setTo("ize");
            else if (doubleC(k)) {
                // A double consonant loses one letter ("hopping" gives "hop"), except l, s and z,
                // which are put back ("falling" stays "fall").
                k--;
                char ch = b[k];
                if (ch == 'l' || ch == 's' || ch == 'z') k++;
            } else {
                // m() and setTo() work on j, so it must mark the whole stem here; "filing" gives
                // "file".
                j = k;
                if (m() == 1 && cvc(k)) setTo("e");
            }
        }
    }

    // terminal y to i when there is another vowel in the stem
    private void step1c() {
        // "happy" gives "happi"; "sky" stays since the stem before y has no vowel.
        if (ends("y") && vowelInStem()) b[k] = 'i';
    }

    // double suffixes to single ones
    private void step2() {
        // The guard keeps b[k-1] in range; switching on the last but one letter narrows which
        // suffixes are tried.
        if (k == 0) return;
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
        }
    }

    // -ic-, -full, -ness etc.
    private void step3() {
        // Switches on the last letter, since each suffix here ends in one of these.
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
        }
    }

    // -ant, -ence etc. in context <c>vcvc<v>
    private void step4() {
        if (k == 0) return;
        boolean found;
        switch (b[k - 1]) {
            case 'a':
                found = ends("al");
                break;
            case 'c':
                found = ends("ance") || ends("ence");
                break;
            case 'e':
                found = ends("er");
                break;
            case 'i':
                found = ends("ic");
                break;
            case 'l':
                found = ends("able") || ends("ible");
                break;
            case 'n':
                found = ends("ant") || ends("ement") || ends("ment") || ends("ent");
                break;
            case 'o':
                // -ion goes only after s or t: "adoption" gives "adopt".
                found = (ends("ion") && j >= 0 && (b[j] == 's' || b[j] == 't')) || ends("ou");
                break;
            case 's':
                found = ends("ism");
                break;
            case 't':
                found = ends("ate") || ends("iti");
                break;
            case 'u':
                found = ends("ous");
                break;
            case 'v':
                found = ends("ive");
                break;
            case 'z':
                found = ends("ize");
                break;
            default:
                found = false;
        }
        // The suffix goes only when the part before it has m > 1: "allowance" gives "allow".
        if (found && m() > 1) k = j;
    }

    // final -e and -ll
    private void step5() {
        // j = k so m() measures the whole word, not the part before an earlier match.
        j = k;
        if (b[k] == 'e') {
            int a = m();
            // e.g. "probate" gives "probat" and "cease" gives "ceas", but "rate" stays (m = 1 and
            // cvc).
            if (a > 1 || a == 1 && !cvc(k - 1)) k--;
        }
        // "controll" gives "control"; "roll" stays since m is not above 1.
        if (b[k] == 'l' && doubleC(k) && m() > 1) k--;
    }
}
