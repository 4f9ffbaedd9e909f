package com.zenlator.cgmlib.utils;

public class StrValidate {

    /**
     * True when the text holds only ASCII letters and digits, and at least one of them.
     */
    public static boolean isLetterDigit(String text) {
        return text != null && text.matches("[a-zA-Z0-9]+");
    }
}
