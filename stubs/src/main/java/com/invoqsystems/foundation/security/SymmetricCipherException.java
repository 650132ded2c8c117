/*
 * Stand-in for the foundation library's SymmetricCipherException, which is not served: a settings
 * file that cannot be read or decrypted.
 */
package com.invoqsystems.foundation.security;

public class SymmetricCipherException extends Exception {

	public SymmetricCipherException(String message) {
		super(message);
	}
}
