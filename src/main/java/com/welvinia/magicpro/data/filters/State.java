/*
 * A State entry for a filter list: the list shows the full name, while getValue returns the
 * abbreviation and not an id.
 */
package com.welvinia.magicpro.data.filters;

import com.welvinia.magicpro.components.ListFilterAdapter;

public class State implements ListFilterAdapter.ListItemInterface {
    public String abbreviation;
    public String name;

    public State(String abbreviation, String name) {
        this.abbreviation = abbreviation;
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public Object getValue() {
        return this.abbreviation;
    }
}
