/*
 * Declares an empty utility class with no fields or methods.
 */
package com.pelroza.utils.migration;

public class MigrationUtils {
}
