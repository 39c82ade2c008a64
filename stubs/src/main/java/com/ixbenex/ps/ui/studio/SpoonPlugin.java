// Stand-in for the host's studio plug-in annotation (com.ixbenex.ps.ui.studio.SpoonPlugin): the plug-in's id
// and image.
package com.ixbenex.ps.ui.studio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SpoonPlugin {

	String id();

	String image();
}
