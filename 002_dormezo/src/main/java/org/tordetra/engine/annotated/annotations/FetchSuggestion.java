package org.tordetra.engine.annotated.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the script editor's suggester a description for a method or field of a global object.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface FetchSuggestion {

    /**
     * Message key of the suggestion's description.
     */
    String value();
}
