// Stand-in for the workflow host's Utils (the host is not in this repo).
package com.ixbenex.ps.core.util;

public class Utils {
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
