package com.ixbenex.ps.workflow.steps.servicenow.utils;

import com.ixbenex.ps.i18n.BaseMessages;
import com.ixbenex.ps.workflow.steps.servicenow.ServiceNowBaseMessages;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.DatatypeConverter;

/**
 * This class is responsible for building the Basic authentication credentials for ServiceNow.
 * 
 */
public class Authenticator {

	private static Class<?> PKG_BASE = ServiceNowBaseMessages.class;

	private static final String AUTHENTICATION_TYPE = "Basic";

	private static final String ENCODING_SCHEME = "UTF-8";

	private String username;

	private String password;

	/**
	 * Creates a new instance of {@code Authenticator} with the provided
	 * username and password.
	 * 
	 * @param loginUserName
	 *            The user name
	 * @param loginPassword
	 *            The password
	 */
	public Authenticator(String loginUserName, String loginPassword) {

		this.username = loginUserName;
		this.password = loginPassword;
	}

	/**
	 * Encodes the username and password
	 */
	public String getEncodedCredentials() {

		// The token is "user:password" joined by a single colon, as HTTP Basic expects; a colon
		// inside the username would shift the split on the server side.
		String token = username + ":" + password;

		try {
			return AUTHENTICATION_TYPE + " "
					+ DatatypeConverter.printBase64Binary(token.getBytes(ENCODING_SCHEME));
		} catch (UnsupportedEncodingException ex) {
			// UTF-8 support is mandatory in every Java runtime, so this branch is not expected to
			// run; it is rethrown unchecked so callers need no checked exception.
			throw new IllegalStateException(BaseMessages.getString(PKG_BASE,
					"ServiceNowBaseMessages.Exception.IllegalStateException", new Object[] { ex }));
		}
	}
}
