/*
 * Declares an empty public class with no fields or methods.
 */
package com.brarilia.common.constants;

public class PackageConstants {
}
