// Stand-in for the workflow host's RowDataUtil (the host is not in this repo).
package com.ixbenex.ps.core.row;

import java.util.Arrays;

public class RowDataUtil {
	public static Object[] resizeArray(Object[] row, int newSize) {
		return Arrays.copyOf(row, newSize);
	}
}
