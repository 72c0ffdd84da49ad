package com.pelteria.util;

import org.bouncycastle.util.StoreException;

import java.util.Collection;

/**
 * A Store is a class that allows the selection of remote objects using
 * parameter classes called Selectors.<br/><br/>
 * Store相当于一个缓存池，可以由实现该接口的类直接存储，接着便可根据Selectors来选取可用的对象
 *
 * @see com.pelteria.util.Selector
 */
public interface Store
{
    /**
     * Get a vector of object that match the passed in selector from the store.
     *
     * @param selector the selector.
     * @return a Collection of matching objects.
     * @throws StoreException thrown if there is an issue with the returned objects.
     */
   public Collection getMatches(Selector selector) throws StoreException;
}
