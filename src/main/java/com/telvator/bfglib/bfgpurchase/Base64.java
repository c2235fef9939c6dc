package com.telvator.bfglib.bfgpurchase;

/**
 * Base64 in the URL- and filename-safe alphabet ('-' and '_' in place of '+' and '/').
 */
public class Base64
{
	/**
	 * Encodes bytes in the web-safe alphabet.
	 * @param source the bytes to encode
	 * @param doPadding whether to end the text with '=' padding
	 * @return the encoded text
	 */
	public static String encodeWebSafe(byte[] source, boolean doPadding)
	{
		java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
		return (doPadding ? encoder : encoder.withoutPadding()).encodeToString(source);
	}
}
