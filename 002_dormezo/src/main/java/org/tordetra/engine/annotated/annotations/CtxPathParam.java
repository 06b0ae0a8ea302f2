/*
 * Runtime-retained parameter annotation that describes the kinds of attribute a context path
 * argument may resolve to. Its allowed and unrecommended lists are drawn from the nested
 * CtxAttrType enum. Because it is retained at runtime, reflection can read it. Each constant
 * carries a description for display.
 */
package org.tordetra.engine.annotated.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares what a context path passed to a context method may lead to, e.g. a method reading a
 * single value allows {@link CtxAttrType#VALUE} and discourages {@link CtxAttrType#COLLECTION}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface CtxPathParam {

    /**
     * Kinds of attribute the path may resolve to.
     */
    CtxAttrType[] allowed();

    /**
     * Kinds of attribute that are accepted but likely a mistake.
     */
    CtxAttrType[] unrecommended() default {};

    /**
     * What a context path resolves to.
     */
    enum CtxAttrType {
        /**
         * Each description is the lower-case form of the constant's name.
         */
        VALUE("value"),
        NODE("node"),
        COLLECTION("collection");

        private final String description;

        CtxAttrType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
