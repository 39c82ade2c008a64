// Stand-in for the workflow host's Repository (the host is not in this repo); only passed through check/getFields.
package com.ixbenex.ps.repository;

public interface Repository {
}
