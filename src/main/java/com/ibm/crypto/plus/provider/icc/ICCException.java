/*
 * A checked exception that carries a message and no cause.
 */
package com.ibm.crypto.plus.provider.icc;

public class ICCException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ICCException(String message) {
		super(message);
	}
}
