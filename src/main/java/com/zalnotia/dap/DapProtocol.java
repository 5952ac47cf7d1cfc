/*
 * Reads and writes messages framed as header lines, a blank line, and then a JSON body of the
 * announced byte length. readFrame takes header lines one byte at a time through readAsciiLine, so
 * no body bytes are consumed early. It then reads exactly Content-Length bytes and parses them
 * with Json. writeFrame serializes with Json and writes header and body while holding the stream's
 * lock, so concurrent writers cannot interleave their frames.
 */
package com.zalnotia.dap;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Framing helpers for DAP wire messages.
 *
 * Header parsing supports both LF and CRLF terminators and is case-insensitive
 * on the Content-Length key.
 */
public final class DapProtocol {
    /**
     * Caps the body at 64 MiB and is checked before the body array is allocated.
     */
    private static final int MAX_FRAME_BYTES = 64 * 1024 * 1024;
    /**
     * Caps one header line at 8192 bytes, so a stream with no newline cannot grow the line buffer
     * without limit.
     */
    private static final int MAX_HEADER_LINE_BYTES = 8 * 1024;

    private DapProtocol() {}

    /**
     * Read one DAP frame from {@code in}; returns null on clean EOF before any header bytes.
     */
    public static Map<String, Object> readFrame( final InputStream in ) throws IOException {
        int contentLength = -1;
        while( true ) {
            String line = readAsciiLine( in );
            // Also reached when the stream ends between header lines, so an incomplete header
            // block yields null as well.
            if( line == null ) return null;
            if( line.isEmpty() ) break;

            // The prefix test ignores case, so "content-length: 12" is accepted. If the header
            // repeats, the last value wins.
            if( line.regionMatches(true, 0, "content-length:", 0, "content-length:".length()) ) {
                String val = line.substring("content-length:".length()).trim();
                try {
                    contentLength = Integer.parseInt(val);
                } catch( NumberFormatException nfe ) {
                    throw new IOException("Malformed Content-Length header: " + val, nfe);
                }
            }

            // ignore unknown headers
        }

        // A missing header leaves -1 and fails here, and so does a zero length.
        if( contentLength <= 0 || contentLength > MAX_FRAME_BYTES ) {
            throw new IOException("Invalid or out-of-bounds Content-Length header: " + contentLength);
        }

        byte[] body = new byte[ contentLength ];
        int read = 0;
        while( read < contentLength ) {
            // read may return fewer bytes than requested, so the loop continues until the whole
            // body has arrived.
            int n = in.read( body, read, contentLength - read );
            if( n < 0 ) throw new EOFException("Unexpected EOF while reading body");
            read += n;
        }

        Object parsed = Json.parse( new String(body, StandardCharsets.UTF_8) );
        // If Json.parse returns anything other than a Map, such as for a top-level JSON array, the
        // cast fails with ClassCastException where the result is used.
        @SuppressWarnings("unchecked")
        Map<String,Object> message = (Map<String,Object>)parsed;
        return message;
    }

    /**
     * Write a DAP message with a Content-Length header.
     */
    public static void writeFrame( final OutputStream out, final Map<String,Object> message ) throws IOException {
        byte[] body = Json.stringify( message ).getBytes( StandardCharsets.UTF_8 );
        // The length counts UTF-8 bytes, not characters; "é" counts as 2. The double CRLF ends the
        // header block.
        byte[] header = ("Content-Length: " + body.length + "\r\n\r\n").getBytes( StandardCharsets.US_ASCII );
        // Locks the stream object itself, so every writer sharing this stream is serialized
        // through it.
        synchronized( out ) {
            out.write( header );
            out.write( body );
            out.flush();
        }
    }

    /**
     * Reads a strict ASCII line without buffering beyond the line terminator.
     * Supports LF and CRLF termination.
     */
    private static String readAsciiLine( final InputStream in ) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while( true ) {
            int value = in.read();
            if( value == -1 ) {
                // Telling an empty buffer apart lets readFrame treat EOF at a line start as end of
                // stream.
                if( line.size() == 0 ) return null;
                return new String(line.toByteArray(), StandardCharsets.US_ASCII);
            }
            if( value == '\n' ) {
                byte[] data = line.toByteArray();
                int len = data.length;
                // Dropping a trailing CR makes "Content-Length: 5\r\n" and "Content-Length: 5\n"
                // parse the same way.
                if( len > 0 && data[ len - 1 ] == '\r' ) {
                    return new String(data, 0, len - 1, StandardCharsets.US_ASCII);
                }
                return new String(data, 0, len, StandardCharsets.US_ASCII);
            }
            // The check runs before each write, so a line may hold exactly 8192 bytes; one more
            // non-newline byte throws.
            if( line.size() >= MAX_HEADER_LINE_BYTES ) {
                throw new IOException("DAP header line exceeds maximum length (" + MAX_HEADER_LINE_BYTES + " bytes)");
            }
            line.write( value );
        }
    }
}
