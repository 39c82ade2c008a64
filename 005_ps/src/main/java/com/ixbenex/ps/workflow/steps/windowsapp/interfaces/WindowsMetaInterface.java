/*
 * Declares a single hook that fills a step's settings from element data, an action and extra
 * key-value data.
 */
package com.ixbenex.ps.workflow.steps.windowsapp.interfaces;

import com.ixbenex.ps.windows.ElementData;

import java.util.Map;

public interface WindowsMetaInterface {

	void setElementAttributes(ElementData elementData, String action, String actionValue,
			Map<String, String> additionalData);

}
