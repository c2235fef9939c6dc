/*
 * Static helpers for password-based AES-256 encryption and decryption through JNCryptor, hex
 * formatting of bytes, and native methods supplied by the bfgCrypto library. The crypto helpers
 * return null instead of throwing when the cryptor fails, so callers must check the result.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.bfgutils.bfgLog;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.InvalidHMACException;
import org.cryptonode.jncryptor.JNCryptor;

public class bfgCrypto
{
	private static final String TAG = "bfgCrypto";
	
	static
	{
		// Runs once when the class is first used; the native methods below cannot link unless this
		// library is loaded.
		System.loadLibrary("bfgCrypto");
	}
	
	public static byte[] encryptData(byte[] data, char[] password)
	{
		byte[] encryptedData = null;
		
		try
		{
			JNCryptor cryptor = new AES256JNCryptor();
			// decryptData must use the same iteration count, because the key derived from the
			// password depends on it.
			cryptor.setPBKDFIterations(1);
			encryptedData = cryptor.encryptData(data, password);
		}
		catch (InvalidHMACException ihe)
		{
			bfgLog.debug(TAG, "invalid format");
		}
		catch (CryptorException ex)
		{
			bfgLog.debug(TAG, "cryption issue");
		}
		
		return encryptedData;
	}
	
	public static byte[] decryptData(byte[] data, char[] password)
	{
		byte[] decryptedData = null;
		
		try
		{
			JNCryptor cryptor = new AES256JNCryptor();
			cryptor.setPBKDFIterations(1);
			decryptedData = cryptor.decryptData(data, password);
		}
		catch (InvalidHMACException ihe)
		{
			bfgLog.debug(TAG, "invalid format");
		}
		catch (IllegalArgumentException iae)
		{
			// Also caught so that malformed input yields null rather than an exception.
			bfgLog.debug(TAG, "cannot decrypt: " + iae.getMessage());
		}
		catch (CryptorException ex)
		{
			bfgLog.debug(TAG, "cryption issue");
		}
		
		return decryptedData;
	}
	
	public static String cleanseBytes( byte[] data )
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
		{
			// Each byte becomes two lowercase hex digits, negatives via their unsigned value:
			// {0x0A, -1} gives "0aff", and an empty array gives "".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
	
   /**
    * Instance methods, so callers need a bfgCrypto object; their results come from the native
    * library.
    */
   public native String  stringFromJNI();
   public native byte[]  genServerOne(byte[] bytes, byte[] asset1dNum, byte[] asset1dName);
   public native byte[]  genServerTwo(byte[] bytes, byte[] asset1dNum, byte[] asset1dName);
   public native byte[]  genServerThree(byte[] bytes, byte[] asset1dNum, byte[] asset1dName);
   public native byte[]  genServerFour(byte[] bytes, byte[] asset1dNum, byte[] asset1dName);
   public native byte[]  genVmodeOne(byte[] bytes, byte[] asset1dNum, byte[] asset1dName);
   public native byte[]  genVmodeTwo(byte[] bytes, byte[] asset1dNum, byte[] asset1dName);
   public native byte[]  genVmodeThree(byte[] bytes, byte[] asset1dNum, byte[] asset1dName);
   public native byte[]  genVmodeFour(byte[] bytes, byte[] asset1dNum, byte[] asset1dName);
   public native byte[]  genPublicKey( byte[] bytes, byte[] asset1dNum, byte[] asset1dName );
   public native byte[]  genDataStore(byte[] bytes, byte[] asset1dNum, byte[] asset1dName);
   public native byte[]  genHealthCheck(byte[] bytes, byte[] asset1dNum, byte[] asset1dName);
   
}
