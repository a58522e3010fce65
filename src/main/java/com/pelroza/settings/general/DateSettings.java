/*
 * A fixed US locale keeps formatted month names and digits independent of the device's default
 * locale.
 */
package com.pelroza.settings.general;

import java.util.Locale;

/**
 * Date settings. Stored and sent dates use the pattern "yyyy-MM-dd HH:mm:ss.SSSSSS" in this
 * locale, so they read back the same whatever the device language is.
 */
public class DateSettings {

    public static final Locale LOCALE = Locale.US;
}
