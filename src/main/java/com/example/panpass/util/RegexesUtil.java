/*
 * Reports whether the whole string is local@domain whose final dot-separated label has two or more
 * letters.
 */
package com.example.panpass.util;

import java.util.regex.Pattern;

public class RegexesUtil {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    public static boolean checkEmail(String email) {
        return EMAIL.matcher(email).matches();
    }
}
