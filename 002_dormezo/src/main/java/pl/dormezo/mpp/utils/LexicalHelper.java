package pl.dormezo.mpp.utils;

import org.tordetra.engine.util.EngineUtil;

public abstract class LexicalHelper {

    /**
     * Chooses the grammatical form matching the given number (Polish plural rules).
     *
     * @param ddd number the form is chosen for
     */
    public static String sayEnding(int ddd, String form1, String form2, String form3) {
        if (ddd == 1) return form1;

        int dd = ddd % 100;
        int d = dd % 10;

        // Form2 is used for a last digit of 2–4, except in 12–14. For example, 22 gives form2,
        // while 12 and 25 give form3.
        if (d >= 2 && d <= 4 && (dd <= 9 || dd >= 20)) {
            return form2;
        }
        return form3;
    }

    /**
     * Returns triple forms for given string i.e. pancake/pancakes/pancakes.
     * Use as: getForms("pistachio/pumpkin") -> str[] {"pistachio", "pumpkin", "pumpkin"}
     */
    public static String[] getForms(String allForms) {
        // At most three tokens are used. A missing form repeats the one before it.
        String[] tokens = EngineUtil.split(allForms, '/', 3);
        String[] forms = new String[3];
        forms[0] = tokens.length >= 1 ? tokens[0] : "-";
        forms[1] = tokens.length >= 2 ? tokens[1] : forms[0];
        forms[2] = tokens.length >= 3 ? tokens[2] : forms[1];
        return forms;
    }
}
