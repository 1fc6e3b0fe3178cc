/*
 * Stand-in for the DC ESB data class of this name (stubs/): a field's type, length and scale.
 */
package com.dc.eai.data;

public class FieldAttr {

    private FieldType type;

    private int length;

    private int scale;

    public FieldAttr( FieldType type, int length, int scale ) {
        this.type = type;
        this.length = length;
        this.scale = scale;
    }
}
