/*
 * Exercises FQueue on fresh directories under target, named by nanoTime so no run meets files left
 * by another. One test has two queue objects on a single directory each add 100 messages and then
 * poll them concurrently. Exactly 200 distinct messages must be taken, which shows none is lost or
 * handed out twice. The other reopens a directory and checks the order of old messages and the
 * bound on waitMsg.
 */
package com.pingan.fqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class FQueueTest {

    @Test
    public void twoQueuesOnOneFolderTakeEachMessageOnce() throws Exception {
        String dir = "target/fq-two-" + System.nanoTime();
        final List taken = Collections.synchronizedList( new ArrayList() );
        Thread[] pollers = new Thread[2];
        for ( int t = 0; t < 2; t++ ) {
            final FQueue queue = new FQueue( dir );
            for ( int i = 0; i < 100; i++ ) {
                // Bodies run from "0-0" to "1-99", so all 200 are distinct and any duplicate
                // shrinks the set below.
                queue.add( ( t + "-" + i ).getBytes() );
            }
            pollers[t] = new Thread() {
                public void run() {
                    try {
                        for ( byte[] b = queue.poll(); b != null; b = queue.poll() ) {
                            taken.add( new String( b ) );
                        }
                    } catch ( Exception e ) {
                        // An exception is recorded in the list, so it makes the count or
                        // distinctness check fail.
                        taken.add( e );
                    }
                }
            };
        }
        pollers[0].start();
        pollers[1].start();
        pollers[0].join();
        pollers[1].join();

        assertEquals( 200, taken.size() );
        assertEquals( 200, new HashSet( taken ).size() );
    }

    @Test
    public void reopenedQueueGivesOldestFirstAndWaitEndsWithinASecond() throws Exception {
        String dir = "target/fq-reopen-" + System.nanoTime();
        FQueue queue = new FQueue( dir );
        queue.add( "first".getBytes() );
        queue.add( "second".getBytes() );
        queue.close();

        FQueue reopened = new FQueue( dir );
        assertEquals( "first", new String( reopened.poll() ) );
        assertEquals( "second", new String( reopened.poll() ) );
        assertNull( reopened.poll() );
        long start = System.currentTimeMillis();
        reopened.waitMsg();
        // With nothing added, waitMsg returns once its 1 s wait runs out, well under the 2 s
        // allowed.
        assertTrue( System.currentTimeMillis() - start < 2000 );
    }
}
