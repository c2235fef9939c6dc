/*
 * Checked exception with an optional message; it adds no fields or behaviour beyond Exception.
 */
package com.telvator.bfglib.bfgpurchase;

public class Base64DecoderException extends Exception
{
    private static final long SERIAL_VERSION_UID = 1L;

    public Base64DecoderException()
    {
        super();
    }

    public Base64DecoderException( String s )
    {
        super( s );
    }
}
