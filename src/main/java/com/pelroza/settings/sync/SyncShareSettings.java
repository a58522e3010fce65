/*
 * Declares a class with no members in the sync settings package.
 */
package com.pelroza.settings.sync;

public class SyncShareSettings {
}
