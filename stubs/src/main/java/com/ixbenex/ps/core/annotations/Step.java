// Stand-in for the workflow host's @Step plug-in annotation (the host is not in this repo): the runner finds a
// step's Meta class by its id.
package com.ixbenex.ps.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Step {
	String id();

	String name() default "";

	String description() default "";

	String categoryDescription() default "";

	String image() default "";

	String i18nPackageName() default "";

	String documentationUrl() default "";

	int meteringUnits() default 0;

	int executionUnits() default 0;

	int executionTimeUnits() default 0;
}
