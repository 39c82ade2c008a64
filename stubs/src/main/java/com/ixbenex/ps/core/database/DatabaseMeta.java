// Stand-in for the workflow host's DatabaseMeta (the host is not in this repo); only passed through loadXML.
package com.ixbenex.ps.core.database;

public class DatabaseMeta {
}
