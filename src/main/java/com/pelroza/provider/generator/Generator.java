/*
 * Declares an empty class with no members that other classes in the program extend.
 */
package com.pelroza.provider.generator;

public class Generator {
}
