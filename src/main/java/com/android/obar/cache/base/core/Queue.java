/*
 * Declares the same six queue operations as java.util.Queue over a Collection.
 */
package com.android.obar.cache.base.core;

import java.util.Collection;

public interface Queue<E> extends Collection<E> {
	boolean add(E e);
	
	E element();
	
	boolean offer(E e);
	
	E peek();
	
	E poll();
	
	E remove();
}
