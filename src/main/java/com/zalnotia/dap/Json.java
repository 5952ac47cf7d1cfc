/*
 * Reads and writes the JSON bodies of DAP frames. parse turns one JSON text into LinkedHashMap,
 * ArrayList, String, Long (whole numbers), Double (other numbers), Boolean or null, and throws on
 * malformed text. stringify writes the same kinds of values back, with any other Number as its
 * own text and a null value, also inside a map, as null.
 */
package com.zalnotia.dap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader and writer for DAP messages.
 */
public final class Json {
    /**
     * The whole JSON text being read; each parse call builds one reader and it is never reused.
     */
    private final String text;
    /**
     * Index of the next unread character; every read method advances it past what it consumed, and
     * error reports it as the offset.
     */
    private int pos;

    private Json( final String text ) {
        this.text = text;
    }

    /**
     * Parse one JSON text; anything but white space after the value is an error.
     */
    public static Object parse( final String text ) throws IOException {
        Json reader = new Json( text );
        Object value = reader.readValue();
        // readValue skips leading white space itself, so only trailing white space is consumed
        // here; "{} \n" passes, while "{} x" fails with pos at the x.
        reader.skipSpace();
        if( reader.pos != text.length() ) throw reader.error( "Unexpected trailing data" );
        return value;
    }

    /**
     * Serialize a value built from maps, lists, strings, numbers, booleans and null.
     */
    public static String stringify( final Object value ) {
        StringBuilder sb = new StringBuilder();
        write( sb, value );
        return sb.toString();
    }

    private static void write( final StringBuilder sb, final Object value ) {
        if( value == null ) {
            sb.append( "null" );
        } else if( value instanceof Map<?,?> map ) {
            sb.append( '{' );
            boolean first = true;
            for( Map.Entry<?,?> e : map.entrySet() ) {
                if( !first ) sb.append( ',' );
                first = false;
                // Keys go through String.valueOf, so a non-string key such as Integer 3 is written
                // as the string "3".
                writeString( sb, String.valueOf( e.getKey() ) );
                sb.append( ':' );
                write( sb, e.getValue() );
            }
            sb.append( '}' );
        } else if( value instanceof List<?> list ) {
            sb.append( '[' );
            for( int i = 0; i < list.size(); i++ ) {
                if( i > 0 ) sb.append( ',' );
                write( sb, list.get( i ) );
            }
            sb.append( ']' );
        } else if( value instanceof Number || value instanceof Boolean ) {
            // Numbers and booleans are appended by their toString, so Integer 7 gives 7, Double
            // 2.5 gives 2.5 and Boolean.TRUE gives true, all unquoted.
            sb.append( value );
        } else {
            // Any other object is written as a quoted string of its toString.
            writeString( sb, value.toString() );
        }
    }

    private static void writeString( final StringBuilder sb, final String s ) {
        sb.append( '"' );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            switch( c ) {
                case '"':  sb.append( "\\\"" ); break;
                case '\\': sb.append( "\\\\" ); break;
                case '\n': sb.append( "\\n" ); break;
                case '\r': sb.append( "\\r" ); break;
                case '\t': sb.append( "\\t" ); break;
                case '\b': sb.append( "\\b" ); break;
                case '\f': sb.append( "\\f" ); break;
                default:
                    if( c < 0x20 ) sb.append( String.format( "\\u%04x", (int)c ) );
                    else sb.append( c );
            }
        }
        sb.append( '"' );
    }

    private Object readValue() throws IOException {
        skipSpace();
        if( pos >= text.length() ) throw error( "Unexpected end of JSON" );
        char c = text.charAt( pos );
        switch( c ) {
            case '{': return readObject();
            case '[': return readArray();
            case '"': return readString();
            case 't': return readWord( "true", Boolean.TRUE );
            case 'f': return readWord( "false", Boolean.FALSE );
            case 'n': return readWord( "null", null );
            default:
                // Only '-' or a digit can start a number; a leading '+' or '.' falls through to
                // the error.
                if( c == '-' || (c >= '0' && c <= '9') ) return readNumber();
                throw error( "Unexpected character '" + c + "'" );
        }
    }

    private Map<String,Object> readObject() throws IOException {
        // LinkedHashMap keeps keys in the order read; a duplicate key replaces the earlier value
        // but keeps its first position.
        Map<String,Object> map = new LinkedHashMap<>();
        // Steps over the '{' that readValue has already seen.
        pos++;
        skipSpace();
        // peek returns '\0' at the end of the text, so a missing '}' reaches expect or the key
        // check and fails there instead of reading past the end.
        if( peek() == '}' ) { pos++; return map; }
        while( true ) {
            skipSpace();
            if( peek() != '"' ) throw error( "Expected a string key" );
            String key = readString();
            skipSpace();
            expect( ':' );
            map.put( key, readValue() );
            skipSpace();
            // After a comma the loop needs another quoted key, so a trailing comma as in {"a":1,}
            // fails with "Expected a string key".
            if( peek() == ',' ) { pos++; continue; }
            expect( '}' );
            return map;
        }
    }

    private List<Object> readArray() throws IOException {
        List<Object> list = new ArrayList<>();
        pos++;
        skipSpace();
        if( peek() == ']' ) { pos++; return list; }
        while( true ) {
            // A trailing comma as in [1,] reaches readValue at ']' and fails as an unexpected
            // character.
            list.add( readValue() );
            skipSpace();
            if( peek() == ',' ) { pos++; continue; }
            expect( ']' );
            return list;
        }
    }

    private String readString() throws IOException {
        StringBuilder sb = new StringBuilder();
        // Steps over the opening quote.
        pos++;
        while( true ) {
            if( pos >= text.length() ) throw error( "Unterminated string" );
            char c = text.charAt( pos++ );
            if( c == '"' ) return sb.toString();
            // Unescaped characters are copied as they are.
            if( c != '\\' ) { sb.append( c ); continue; }
            if( pos >= text.length() ) throw error( "Unterminated escape" );
            char e = text.charAt( pos++ );
            switch( e ) {
                // These three escapes stand for the character after the backslash itself.
                case '"': case '\\': case '/': sb.append( e ); break;
                case 'n': sb.append( '\n' ); break;
                case 'r': sb.append( '\r' ); break;
                case 't': sb.append( '\t' ); break;
                case 'b': sb.append( '\b' ); break;
                case 'f': sb.append( '\f' ); break;
                case 'u':
                    if( pos + 4 > text.length() ) throw error( "Truncated \\u escape" );
                    try {
                        sb.append( (char)Integer.parseInt( text.substring( pos, pos + 4 ), 16 ) );
                    } catch( NumberFormatException nfe ) {
                        throw error( "Malformed \\u escape" );
                    }
                    pos += 4;
                    break;
                default: throw error( "Unknown escape '\\" + e + "'" );
            }
        }
    }

    private Object readNumber() throws IOException {
        int start = pos;
        boolean whole = true;
        // The scan takes any run of digits, signs, '.', 'e' and 'E' and leaves checking to
        // Long.valueOf or Double.valueOf below.
        while( pos < text.length() ) {
            char c = text.charAt( pos );
            if( c == '.' || c == 'e' || c == 'E' ) whole = false;
            else if( !(c == '-' || c == '+' || (c >= '0' && c <= '9')) ) break;
            pos++;
        }
        String num = text.substring( start, pos );
        try {
            // "-2" stays whole and gives Long -2, while "1e3" sets whole to false and gives Double
            // 1000.0; "1-2" or a whole number beyond the long range throws NumberFormatException,
            // reported as "Malformed number".
            return whole ? (Object)Long.valueOf( num ) : (Object)Double.valueOf( num );
        } catch( NumberFormatException nfe ) {
            throw error( "Malformed number " + num );
        }
    }

    private Object readWord( final String word, final Object value ) throws IOException {
        // The word must match exactly, so "tru" fails; any letters after a full word are left for
        // the caller's next check to reject.
        if( !text.startsWith( word, pos ) ) throw error( "Unexpected token" );
        pos += word.length();
        return value;
    }

    private void expect( final char c ) throws IOException {
        if( peek() != c ) throw error( "Expected '" + c + "'" );
        pos++;
    }

    private char peek() {
        // '\0' stands for end of text, and no check in this class accepts it.
        return pos < text.length() ? text.charAt( pos ) : '\0';
    }

    private void skipSpace() {
        while( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) ) pos++;
    }

    private IOException error( final String message ) {
        // The offset is pos at the moment of failure, so the message points at the character that
        // could not be read.
        return new IOException( message + " at offset " + pos );
    }
}
