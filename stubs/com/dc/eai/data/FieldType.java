/*
 * Stand-in for the DC ESB data class of this name (stubs/): only the string type is used.
 */
package com.dc.eai.data;

public class FieldType {

    public static final FieldType FIELD_STRING = new FieldType();
}
