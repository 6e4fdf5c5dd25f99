package com.fenvevo.merchant.Models;

/**
 * A catalog entity (shelf, product, price): a JSON backed object with an id, kept in an
 * {@link EntitiesContainer}.
 */
public abstract class kcEntity extends kcObject {

    /**
     * Only subclasses can create entities. This level adds no state of its own.
     */
    protected kcEntity() {
        super();
    }
}
