package com.pelroza.utils.ui;

/**
 * Blur helper held by ContactDetailsFragmentActivity. Despite its name it is a plain object, not
 * an Activity: it is created with new, and nothing calls it yet, so it has no members.
 */
public class BlurActivity {
}
