package com.belletro.clock;

public class Item {
    String label;
    boolean visible;
    boolean enabled;

    /**
     * The constructor does not set these, so they start at 0.
     */
    int count;
    int index;

    public Item(String label, boolean visible, boolean enabled) {
        this.label = label;
        this.visible = visible;
        this.enabled = enabled;
    }
}
