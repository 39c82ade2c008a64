// Stand-in for the workflow host's CheckResultInterface (the host is not in this repo).
package com.ixbenex.ps.core;

public interface CheckResultInterface {
	int TYPE_RESULT_OK = 1;
	int TYPE_RESULT_ERROR = 4;
}
