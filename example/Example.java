/*
 * Starts a message executor whose handler prints every message it is given and adds it to a
 * synchronized list. It then sends one byte message per command-line argument and one
 * CompositeData carrying a system head and a public head. The main thread polls the list every 100
 * ms until args.length + 1 messages have arrived or 30 seconds have passed. System.exit then ends
 * the JVM whatever executor threads are still running.
 */
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.pingan.isc.ISCMessageBroker;
import com.pingan.isc.core.MessageHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts a handler on RecvQueue_1, sends each argument and one CompositeData to the same queue,
 * prints what the handler receives and exits.
 */
public class Example {

    public static void main( String[] args ) throws Exception {
        // Handler threads add to this list while the main thread reads its size, so it is
        // synchronized.
        final List received = Collections.synchronizedList( new ArrayList() );
        ISCMessageBroker.MessageExecutor( 2, 4, 60, 100, new MessageHandler() {
            public void messageReceived( Object message ) {
                System.out.println( "received: " + message );
                received.add( message );
            }
        } );
        for ( int i = 0; i < args.length; i++ ) {
            // Each message gets its own third argument (APP0, APP1, ...) and carries the
            // argument's UTF-8 bytes as its body.
            ISCMessageBroker.send( "01", "DEMO1", "APP" + i, args[i].getBytes( "UTF-8" ) );
        }
        CompositeData sysHead = new CompositeData();
        sysHead.addField( "MAIN_TOPIC", field( "01" ) );
        sysHead.addField( "SUB_TOPIC", field( "DEMO1" ) );
        CompositeData pubHead = new CompositeData();
        pubHead.addField( "MSG_PRODUCER_ID", field( "EXAMPLE" ) );
        CompositeData data = new CompositeData();
        data.addStruct( "ISC_SYS_HEAD", sysHead );
        data.addStruct( "ISC_PUB_HEAD", pubHead );
        ISCMessageBroker.send( data );

        long end = System.currentTimeMillis() + 30000;
        // With two arguments the loop ends once 3 messages are in, the CompositeData counting as
        // one, or after 30 s, whichever comes first.
        while ( received.size() < args.length + 1 && System.currentTimeMillis() < end ) {
            Thread.sleep( 100 );
        }
        System.out.println( received.size() + " of " + ( args.length + 1 ) + " messages received" );
        System.exit( 0 );
    }

    /**
     * Builds the string Field used for every head value below.
     */
    private static Field field( String value ) {
        Field field = new Field( new FieldAttr( FieldType.FIELD_STRING, 42, 0 ) );
        field.setValue( value );
        return field;
    }
}
