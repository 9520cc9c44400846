package com.syvilin.common.exception;

/**
 * A requested item does not exist; the controllers' handler answers it with 404.
 */
public class ItemNotFoundException extends RuntimeException {

    /**
     * The message is kept as given and should name the missing item.
     */
    public ItemNotFoundException(String message) {
        super(message);
    }

}
