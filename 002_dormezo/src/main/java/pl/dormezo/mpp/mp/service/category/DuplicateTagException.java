/*
 * An MpException whose message quotes the category name that add or modify found already taken.
 */
package pl.dormezo.mpp.mp.service.category;

import pl.dormezo.mpp.mp.api.exception.MpException;

/**
 * Thrown when a category (tag) is saved under a name another category already has.
 */
public class DuplicateTagException extends MpException {

    private static final long serialVersionUID = 1L;

    public DuplicateTagException(String name) {
        super("category with name '" + name + "' already exists");
    }
}
