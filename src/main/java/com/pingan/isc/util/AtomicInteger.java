/*
 * Holds an int value whose reads, writes and single-step changes all synchronize on the instance,
 * so concurrent increments and decrements are not lost.
 */
package com.pingan.isc.util;

public class AtomicInteger {

    private int i = 0;
    
    public AtomicInteger( int i ) {
        this.i = i;
    }

    public synchronized void set( int i ) {
        this.i = i;
    }

    public synchronized int get() {
        return i;
    }

    public synchronized int incrementAndGet() {
        this.i++;
        return i;
    }

    public synchronized int decrementAndGet() {
        this.i--;
        return i;
    }

}
