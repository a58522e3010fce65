/*
 * Holds a single compile-time false flag for contact-import settings.
 */
package com.pelroza.settings.importing;

public class ImportSettings {

    public static class ContactImportSettings {

        public static final boolean IGNORE_VISIBILITY = false;

    }

}
