package com.ixbenex.ps.workflow.steps.solarwinds.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * This class is responsible for building the Basic authentication credentials for SolarWinds.
 * 
 */
public class Authenticator {

	private static final String AUTHENTICATION_TYPE = "Basic";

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
	 * Encodes the username and password as the value of the Authorization header
	 */
	public String getEncodedCredentials() {

		String token = username + ":" + password;
		return AUTHENTICATION_TYPE + " " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
	}
}
