// Stand-in for the metastore interface the host passes through loadXML/check/getFields (not served by any registry).
package org.pentaho.metastore.api;

public interface IMetaStore {
}
