// Stand-in for the push SDK's API annotation, which no registry serves: marks a type as part of the SDK's public API.
package com.ad4screen.sdk.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
public @interface API
{
}
