/*
 * Declares a class that has no fields and no methods.
 */
package com.pelroza.backendtask;

public class GroupPull {
}
