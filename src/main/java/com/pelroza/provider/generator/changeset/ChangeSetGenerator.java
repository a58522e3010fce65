/*
 * Declares an empty subclass of Generator that adds no fields or methods of its own.
 */
package com.pelroza.provider.generator.changeset;

import com.pelroza.provider.generator.Generator;

public class ChangeSetGenerator extends Generator {


}
