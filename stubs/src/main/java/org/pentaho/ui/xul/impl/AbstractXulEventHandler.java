// Stand-in for the XUL framework's event handler base (org.pentaho.ui.xul.impl.AbstractXulEventHandler): a
// handler is known to the overlay by its name.
package org.pentaho.ui.xul.impl;

public abstract class AbstractXulEventHandler {

	private String name;

	public void setName(String name) {
		this.name = name;
	}
}
