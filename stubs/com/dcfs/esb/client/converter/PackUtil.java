/*
 * Stand-in for the DC ESB packer of this name (stubs/): writes a CompositeData tree as XML,
 * a struct as <struct name="..."> and a field as <field name="...">value</field>.
 */
package com.dcfs.esb.client.converter;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;

import java.util.Iterator;
import java.util.Map;

public class PackUtil {

    public static String packXmlStr( CompositeData data ) {
        StringBuffer buf = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>" );
        pack( data, buf );
        return buf.append( "</data>" ).toString();
    }

    private static void pack( CompositeData data, StringBuffer buf ) {
        Iterator it = data.getItems().entrySet().iterator();
        while ( it.hasNext() ) {
            Map.Entry entry = (Map.Entry)it.next();
            String name = escape( (String)entry.getKey() );
            if ( entry.getValue() instanceof CompositeData ) {
                buf.append( "<struct name=\"" ).append( name ).append( "\">" );
                pack( (CompositeData)entry.getValue(), buf );
                buf.append( "</struct>" );
            } else {
                String value = ( (Field)entry.getValue() ).strValue();
                buf.append( "<field name=\"" ).append( name ).append( "\">" );
                buf.append( value == null ? "" : escape( value ) ).append( "</field>" );
            }
        }
    }

    private static String escape( String text ) {
        return text.replaceAll( "&", "&amp;" ).replaceAll( "<", "&lt;" ).replaceAll( ">", "&gt;" )
                .replaceAll( "\"", "&quot;" ).replaceAll( "'", "&apos;" );
    }
}
