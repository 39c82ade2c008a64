// Stand-in for the host's studio resource bundle (com.ixbenex.ps.ui.studio.XulSpoonResourceBundle): the
// messages of the given class's package, looked up through BaseMessages, for a plug-in's XUL overlay.
package com.ixbenex.ps.ui.studio;

import com.ixbenex.ps.i18n.BaseMessages;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

public class XulSpoonResourceBundle extends ResourceBundle {

	private final Class<?> packageClass;

	public XulSpoonResourceBundle(Class<?> packageClass) {
		this.packageClass = packageClass;
	}

	@Override
	protected Object handleGetObject(String key) {
		return BaseMessages.getString(packageClass, key);
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.emptyEnumeration();
	}
}
