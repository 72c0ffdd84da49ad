package com.pelteria.util;

/**
 * A Selector is a class that allows us to define a subset of elements that
 * need to further processing.<br/><br/>
 * Selector指明了元素的特征信息，用于选择符合条件的元素。
 * 
 * @see com.pelteria.util.Store
 */
public interface Selector
    extends Cloneable
{
    /**
     * Check a passed in match object to determine if it is successful.
     *
     * @param match the object to select against.
     * @return true if successful, false otherwise.
     */
    public boolean match(Object match);

    /**
     * Declared public so callers can copy selectors through this interface, because Object.clone
     * is protected.
     */
    public Object clone();
}
