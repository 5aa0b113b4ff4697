package it.brirorel.ticketdispenser.util.converter;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Classe di conversione di una stringa (il pin) nel suo digest MD5 esadecimale.
 */
public class MD5 {

	public static String convert(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
		return String.format("%032x", new BigInteger(1, digest));
	}
}
