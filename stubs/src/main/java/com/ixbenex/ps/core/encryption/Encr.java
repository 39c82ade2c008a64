// Stand-in for the workflow host's Encr (the host is not in this repo): reversible password obfuscation behind
// the "Encrypted " prefix.
package com.ixbenex.ps.core.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encr {
	public static final String PREFIX = "Encrypted ";
	private static final byte[] KEY = "stand-in host".getBytes(StandardCharsets.UTF_8);

	public static String encryptPasswordOptionallyEncrypted(String password) {
		if (password == null || password.startsWith(PREFIX)) {
			return password;
		}
		return PREFIX + Base64.getEncoder().encodeToString(xor(password.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decryptPasswordOptionallyEncrypted(String password) {
		if (password == null || !password.startsWith(PREFIX)) {
			return password;
		}
		byte[] data = Base64.getDecoder().decode(password.substring(PREFIX.length()).trim());
		return new String(xor(data), StandardCharsets.UTF_8);
	}

	private static byte[] xor(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
		}
		return out;
	}
}
