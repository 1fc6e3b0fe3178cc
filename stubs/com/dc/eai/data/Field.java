/*
 * Stand-in for the DC ESB data class of this name (stubs/): one value with its attributes.
 */
package com.dc.eai.data;

public class Field {

    private FieldAttr attr;

    private String value;

    public Field( FieldAttr attr ) {
        this.attr = attr;
    }

    public void setValue( String value ) {
        this.value = value;
    }

    public String strValue() {
        return value;
    }
}
