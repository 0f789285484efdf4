/*
 * Encrypts and decrypts data for a hybrid scheme: sealObject and unsealObject wrap a ClickBatch in
 * a SealedObject under a DESede key taken from the first 24 UTF-8 bytes of a string, and
 * decryptText applies the same key rule to Base64 text. parsePublicKey, createEncryptCipher and
 * encryptChunked turn X.509 key bytes into an RSA cipher and encrypt data of any length block by
 * block. All methods are static and build a fresh Cipher per call, sharing only the fixed RSA
 * settings. The cipher from createEncryptCipher is what encryptChunked expects.
 */
package adon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

/**
 * A util class for hybrid encryption using RSA/NONE/PKCS1Padding and DESede
 *
 */
public final class CipherUtil {

	/**
	 * The transformation and provider name for the RSA cipher; "BC" must be a registered provider,
	 * or createEncryptCipher throws NoSuchProviderException.
	 */
	private static String transformation = "RSA/NONE/PKCS1Padding";
	private static String provider = "BC";
	
	/**
	 * Encrypt the batch data by symmetric key
	 * 
	 * @param key
	 * @param batch
	 * @return the sealed batch, or null on failure
	 */
	public static SealedObject sealObject(String key, ClickBatch batch) {
		// Stays null if any step fails, since every catch only prints the stack trace, so callers
		// must check for null.
		SealedObject result = null;

		try {
			byte[] arrayBKey = key.getBytes("UTF-8");
			byte[] arrayDKey = new byte[24];
			// Only the first 24 bytes become the DESede key. A key shorter than 24 UTF-8 bytes
			// makes arraycopy throw ArrayIndexOutOfBoundsException, which the last catch turns
			// into a null result. Example: a 30-byte key keeps bytes 0 to 23 and drops the last 6.
			System.arraycopy(arrayBKey, 0, arrayDKey, 0, 24);
			SecretKeySpec keyspec = new SecretKeySpec(arrayDKey, "DESede");
			// With no mode or padding given, the provider's default for DESede applies, so
			// sealObject, unsealObject and decryptText interoperate only while they all use this
			// same string.
			Cipher cipher = Cipher.getInstance("DESede");	
			cipher.init(Cipher.ENCRYPT_MODE, keyspec);
			// SealedObject serializes the batch and then encrypts the bytes; a batch that can't be
			// serialized ends in the IOException catch.
			result = new SealedObject(batch, cipher);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Using symmetric key to decrypt the sealed batch data
	 * 
	 * @param key
	 * @param set
	 * @return the batch, or an empty batch on failure
	 */
	public static ClickBatch unsealObject(String key, SealedObject set) {
		ClickBatch result = null;

		try {
			byte[] arrayBKey = key.getBytes("UTF-8");
			byte[] arrayDKey = new byte[24];

			System.arraycopy(arrayBKey, 0, arrayDKey, 0, 24);
			SecretKeySpec keyspec = new SecretKeySpec(arrayDKey, "DESede");
			Cipher d = Cipher.getInstance("DESede");
			d.init(Cipher.DECRYPT_MODE, keyspec);
			// A sealed object that is not a ClickBatch makes the cast throw ClassCastException,
			// which lands in the last catch like any other failure.
			result = (ClickBatch)set.getObject(d);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Every failure yields an empty batch rather than null, so a wrong key or corrupt data
			// looks the same to the caller as a batch with no records.
			result = new ClickBatch(new LinkedList<ClickRecord>());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			result = new ClickBatch(new LinkedList<ClickRecord>());
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			result = new ClickBatch(new LinkedList<ClickRecord>());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			result = new ClickBatch(new LinkedList<ClickRecord>());
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			result = new ClickBatch(new LinkedList<ClickRecord>());
		}  catch (BadPaddingException e) {
			e.printStackTrace();
			result = new ClickBatch(new LinkedList<ClickRecord>());
		} catch (IOException e) {
			e.printStackTrace();
			result = new ClickBatch(new LinkedList<ClickRecord>());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			result = new ClickBatch(new LinkedList<ClickRecord>());
		} catch (Exception e) {
			e.printStackTrace();
			result = new ClickBatch(new LinkedList<ClickRecord>());
		}
		return result;
	}
	
	/**
	 * Uses the same 24-byte key rule as sealObject, decodes data with Base64Codec, decrypts it in
	 * one doFinal and reads the bytes as UTF-8. Unlike the sealing methods it lets checked
	 * exceptions out, and a key shorter than 24 bytes throws an unchecked
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String decryptText(String key, String data)
		throws UnsupportedEncodingException, InvalidKeyException, 
		NoSuchAlgorithmException, BadPaddingException, 
		IllegalBlockSizeException, NoSuchPaddingException {

		byte[] arrayBKey = key.getBytes("UTF-8");
		byte[] arrayDKey = new byte[24];

		System.arraycopy(arrayBKey, 0, arrayDKey, 0, 24);
		SecretKeySpec keyspec = new SecretKeySpec(arrayDKey, "DESede");
		Cipher d = Cipher.getInstance("DESede");
		d.init(Cipher.DECRYPT_MODE, keyspec);
		byte[] strByte = d.doFinal(Base64Codec.decode(data));
		String result = new String(strByte,"UTF-8");
		return result;
	}
	
	/**
	 * parse the X.509 encoded key bytes to Public Key Object
	 * 
	 * @param pemKey
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public static PublicKey parsePublicKey(byte[] pemKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
	    // Expects DER SubjectPublicKeyInfo bytes, not PEM text; HttpSession passes the Base64 text
	    // through Base64Codec.decode first.
	    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pemKey);
	    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	    return keyFactory.generatePublic(keySpec);
	}
	
	/**
	 * create Encryption Cipher use RSA
	 * 
	 * @param publicKey
	 * @return
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 */
	public static Cipher createEncryptCipher(PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(transformation,provider);
		// Set up for encryption with the public key; encryptChunked then reuses this one cipher
		// for every block.
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
	    return cipher;
	}
	
	/**
	 * KEYLEN is the RSA block size in bytes, 256 for a 2048-bit key. PKCS#1 v1.5 padding takes 11
	 * bytes of each block, so at most 245 bytes of data fit in one block.
	 */
	private static final int KEYLEN = 256;
	private static final int REALKEYLEN = KEYLEN-11;
	
	/**
	 * Call encryption cipher encrypt the data in the certain size
	 * 
	 * @param data
	 * @param rsaCipher
	 * @return
	 * @throws IOException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 */
	public static byte[] encryptChunked( byte[] data, Cipher rsaCipher ) throws IOException, BadPaddingException, IllegalBlockSizeException {
	    // This size is only the starting capacity; the stream grows as blocks are written.
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(KEYLEN/8*2-11);
	    int len = REALKEYLEN;
		// Each pass encrypts one chunk, and doFinal resets the cipher for the next. Example: 600
		// bytes give chunks of 245, 245 and 110, each sealed into one 256-byte block, so 768 bytes
		// come back. Empty data skips the loop and returns an empty array.
		for (int j = 0; j < data.length; j+= len)
	    {
	        int seg;
	        if (data.length - j <= len) {
	        	seg = data.length - j;
	        } else {
	        	seg = len;
	        }
	        byte[] sealed = rsaCipher.doFinal(data, j, seg);
	        baos.write(sealed);
	    }
    	return baos.toByteArray();
	}
}
