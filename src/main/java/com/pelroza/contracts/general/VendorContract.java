/*
 * Empty holder class for vendor-related constants.
 */
package com.pelroza.contracts.general;

public class VendorContract {

}
