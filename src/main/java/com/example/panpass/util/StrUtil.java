package com.example.panpass.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StrUtil {

    /** Now, as the server and the saved codes write their times. */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}
