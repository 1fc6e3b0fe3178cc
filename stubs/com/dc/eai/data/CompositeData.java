/*
 * Stand-in for the DC ESB data class of this name (stubs/): named fields and named structs in
 * the order they were added.
 */
package com.dc.eai.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompositeData {

    private Map items = new LinkedHashMap();

    public CompositeData getStruct( String name ) {
        Object item = items.get( name );
        return item instanceof CompositeData ? (CompositeData)item : null;
    }

    public Field getField( String name ) {
        Object item = items.get( name );
        return item instanceof Field ? (Field)item : null;
    }

    public void addField( String name, Field field ) {
        items.put( name, field );
    }

    public void addStruct( String name, CompositeData struct ) {
        items.put( name, struct );
    }

    /**
     * Fields and structs by name, in insertion order; read by PackUtil.
     */
    public Map getItems() {
        return items;
    }
}
