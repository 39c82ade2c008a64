// Stand-in for the XUL framework's checked exception (org.pentaho.ui.xul.XulException).
package org.pentaho.ui.xul;

public class XulException extends Exception {

	private static final long serialVersionUID = 1L;
}
