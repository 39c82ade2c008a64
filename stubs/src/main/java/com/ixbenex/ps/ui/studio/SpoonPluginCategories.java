// Stand-in for the host's studio plug-in category annotation (com.ixbenex.ps.ui.studio.SpoonPluginCategories):
// the containers a plug-in is applied to.
package com.ixbenex.ps.ui.studio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SpoonPluginCategories {

	String[] value();
}
