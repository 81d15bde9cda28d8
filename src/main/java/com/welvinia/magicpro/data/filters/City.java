/*
 * A City entry for a filter list: the name is what the list shows, and the id is what getValue
 * returns.
 */
package com.welvinia.magicpro.data.filters;

import com.welvinia.magicpro.components.ListFilterAdapter;

public class City implements ListFilterAdapter.ListItemInterface {
    public String id;
    public String name;

    public City(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public Object getValue() {
        return this.id;
    }
}
