/*
 * An empty class that declares no fields or methods.
 */
package com.pelroza.provider.authentication;

public class AuthenticationContentProviderRouter {
}
