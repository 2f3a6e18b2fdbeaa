/*
 * Pairs a result string with a boxed detection flag that may be null, both package-private.
 */
package com.talretor.securebrowser.model;

public class ScanResult {

    String result;

    Boolean detected;
}
