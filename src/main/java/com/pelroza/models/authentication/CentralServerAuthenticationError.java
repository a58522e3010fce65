/*
 * Two fields with no setters, so this class never fills them itself: a reflection-based parser
 * must set them, and any key missing from the body leaves its field null.
 */
package com.pelroza.models.authentication;

/**
 * The error body the server answers a refused authentication call with.
 */
public class CentralServerAuthenticationError {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
