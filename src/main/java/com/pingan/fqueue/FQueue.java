/*
 * Persists byte messages as one file per message in a directory, named by a sequence number so
 * that sorted names give the order of writing. add writes under a temporary name, renames the file
 * to its .msg name and then wakes waiters on a lock shared by every FQueue in the process. poll
 * reads the lowest-named .msg file and takes the message only if its own delete succeeds;
 * otherwise it moves on to the next name. waitMsg blocks on the same lock for up to a second, and
 * close wakes everyone waiting.
 */
package com.pingan.fqueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * 本地文件队列：目录中每条消息一个文件，文件名按写入顺序递增，重启后仍在。
 * 同一目录可由多个FQueue对象共用：读出文件后删除成功者才取得该消息，所以消息既不丢失也不重复。
 */
public class FQueue {

    private static final String SUFFIX = ".msg";

    // 同一进程内所有队列共用，add时唤醒waitMsg
    private static final Object lock = new Object();

    /**
     * Last name handed out in this process; read and written only under lock.
     */
    private static long lastSeq = 0;

    private File dir;

    public FQueue( String dir ) throws IOException {
        this.dir = new File( dir );
        if ( !this.dir.isDirectory() && !this.dir.mkdirs() ) {
            throw new IOException( "创建文件队列目录失败[" + dir + "]" );
        }
    }

    public void add( byte[] data ) throws IOException {
        String name = null;
        synchronized ( lock ) {
            // Taking the larger of lastSeq + 1 and the time in ms times 1000 keeps names rising
            // within the process. For example, two adds in the same millisecond at 5 ms give 5000
            // and then 5001.
            lastSeq = Math.max( lastSeq + 1, System.currentTimeMillis() * 1000 );
            name = String.valueOf( lastSeq );
        }
        // 先写临时文件再改名，poll不会读到写了一半的消息
        File tmp = new File( dir, name + ".tmp" );
        FileOutputStream out = new FileOutputStream( tmp );
        try {
            out.write( data );
        } finally {
            out.close();
        }
        // If the rename fails, the .tmp file stays in the directory; poll skips it because it
        // lacks the suffix.
        if ( !tmp.renameTo( new File( dir, name + SUFFIX ) ) ) {
            throw new IOException( "保存消息文件失败[" + tmp + "]" );
        }
        synchronized ( lock ) {
            // Notifying only after the rename means a woken waiter can already find the .msg file.
            lock.notifyAll();
        }
    }

    /**
     * 取出最早的一条消息，队列为空时返回null
     */
    public byte[] poll() throws IOException {
        String[] names = dir.list();
        // list gives null when the directory cannot be read, and that case is treated as an empty
        // queue.
        if ( names == null ) {
            return null;
        }
        // Names are compared as strings, which matches numeric order only while they have the same
        // number of digits.
        Arrays.sort( names );
        for ( int i = 0; i < names.length; i++ ) {
            if ( !names[i].endsWith( SUFFIX ) ) {
                continue;
            }
            File file = new File( dir, names[i] );
            byte[] data = null;
            try {
                data = Files.readAllBytes( file.toPath() );
            } catch ( IOException e ) {
                //已被其他队列对象取走
                continue;
            }
            // Two pollers may read the same file, but only the one whose delete succeeds returns
            // it; the other drops its copy and tries the next name.
            if ( file.delete() ) {
                return data;
            }
        }
        return null;
    }

    /**
     * 等待新消息，最多约1秒
     */
    public void waitMsg() throws InterruptedException {
        synchronized ( lock ) {
            // Returns on any notify, on timeout or spuriously, so the caller must poll again
            // rather than assume a message is there.
            lock.wait( 1000 );
        }
    }

    /**
     * Only wakes waiters; the directory and its files are left as they are.
     */
    public void close() {
        synchronized ( lock ) {
            lock.notifyAll();
        }
    }
}
