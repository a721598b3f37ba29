/*
 * Reports whether the default locale's three-letter country code is USA.
 */
package com.cyretor.nightscreen;

import java.util.Locale;

public class EnviromentHelper {



    public static boolean isUs(){
        return Locale.getDefault().getISO3Country().equals("USA");
    }
}
