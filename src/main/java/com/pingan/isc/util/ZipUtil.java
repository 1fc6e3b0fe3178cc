/*
 * Compresses and decompresses whole byte arrays in GZIP format in memory; the output of compress
 * is what uncompress accepts.
 */
package com.pingan.isc.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 消息体GZIP压缩与解压
 */
public class ZipUtil {

    public static byte[] compress( byte[] data ) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream( out );
        gzip.write( data );
        // close finishes the deflater and writes the GZIP trailer, so it must come before
        // toByteArray or the output is incomplete.
        gzip.close();
        return out.toByteArray();
    }

    public static byte[] uncompress( byte[] data ) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream( new ByteArrayInputStream( data ) );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len = 0;
        // read returns -1 at the end of the stream, which ends the loop; data that is not valid
        // GZIP raises an IOException.
        while ( ( len = gzip.read( buf ) ) > 0 ) {
            out.write( buf, 0, len );
        }
        gzip.close();
        return out.toByteArray();
    }
}
