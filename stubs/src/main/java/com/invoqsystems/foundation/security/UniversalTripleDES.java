/*
 * Stand-in for the foundation library's UniversalTripleDES, which is not served: it decrypts a
 * triple-DES (DESede, CBC, PKCS#5 padding) encrypted properties file with the stand-in's own key.
 * The README shows the openssl command that encrypts a file with the same key.
 */
package com.invoqsystems.foundation.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UniversalTripleDES {

	private static final String KEY = "5374616e642d696e206b657920666f722041505344452121";

	private static final String IV = "4150534445495631";

	private Cipher cipher;

	public void initialize() throws SymmetricCipherException {
		try {
			cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(KEY), "DESede"),
					new IvParameterSpec(HexFormat.of().parseHex(IV)));
		} catch (GeneralSecurityException e) {
			throw new SymmetricCipherException(e.getMessage());
		}
	}

	public Properties loadProperties(String fileName) throws SymmetricCipherException {
		try {
			Properties properties = new Properties();
			properties.load(new ByteArrayInputStream(cipher.doFinal(Files.readAllBytes(Paths.get(fileName)))));
			return properties;
		} catch (IOException | GeneralSecurityException e) {
			throw new SymmetricCipherException(e.toString());
		}
	}
}
