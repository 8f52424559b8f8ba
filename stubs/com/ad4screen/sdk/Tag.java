/*
 * Stand-in for the push/in-app SDK's activity tag, whose library no registry serves: not the real
 * library; names an activity for {@link A4S#startActivity}.
 */
package com.ad4screen.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Tag {
    String name();
}
