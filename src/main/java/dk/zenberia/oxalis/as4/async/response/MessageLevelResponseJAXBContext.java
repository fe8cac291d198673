/*
 * Runtime-retained injection qualifier for fields, parameters and methods that tells apart
 * bindings of the same type by this marker.
 */
package dk.zenberia.oxalis.as4.async.response;

import jakarta.inject.Qualifier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Qualifier
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageLevelResponseJAXBContext {
}
