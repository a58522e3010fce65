/*
 * Empty marker type implemented by the server authentication class.
 */
package com.pelroza.authenticators;

public interface ServerAuthenticate {
    
}
