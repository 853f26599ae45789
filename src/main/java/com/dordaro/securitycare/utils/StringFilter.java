/*
 * Builds a comparison key from a name by decomposing it to NFD and deleting combining marks, then
 * replacing ç and removing spaces; letter case and other punctuation are kept.
 */
package com.dordaro.securitycare.utils;

import java.text.Normalizer;
import java.util.regex.Pattern;

public class StringFilter {


    public static String filter(String nameRef) {

        nameRef = deAccent(nameRef);

        nameRef = nameRef.replaceAll("ç", "c");
        nameRef = nameRef.replaceAll(" ", "");

        return nameRef;
    }

    private static String deAccent(String str) {
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }
}
