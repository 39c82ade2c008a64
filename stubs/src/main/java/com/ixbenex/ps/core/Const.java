// Stand-in for the workflow host's Const (the host is not in this repo).
package com.ixbenex.ps.core;

public class Const {
	public static final String CR = System.getProperty("line.separator");
	public static final String EMPTY_STRING = "";
}
