/*
 * Empty abstract root of the GCM contract classes.
 */
package com.pelroza.contracts.gcm;

public abstract class GCMBaseAbstractContracts {

}
