/*
 * Pairs a label with arabic and roman flags, plus a row index for each.
 */
package com.belletro.clock;

public class Item {
    String label;
    boolean arabic;
    boolean roman;

    int romanRow;
    int arabicRow;

    public Item(String label, boolean arabic, boolean roman) {
        this.label = label;
        this.arabic = arabic;
        this.roman = roman;
    }
}
