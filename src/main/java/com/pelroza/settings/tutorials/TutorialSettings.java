package com.pelroza.settings.tutorials;

/**
 * The library configuration settings related to Tutorial framework of the library.
 */
public class TutorialSettings {

    /**
     * The feature flag to enable or disable tutorials
     */
    public static final boolean ENABLE_TUTORIALS = false;

}
