/*
 * A set of strings whose mutability is fixed when it is built. The constructor's boolean sets the
 * immutable flag. Each overridden mutator passes through to HashSet while the flag is false, and
 * throws UnsupportedOperationException once it is true. The shared EMPTY_INSTANCE is built frozen,
 * so its add calls throw.
 */
package com.ixsadex.connectors.servicenow.wrapper;

import java.util.Collection;
import java.util.HashSet;

/**
 * Base Wrapper class implementation for all Collection<> based ServiceNow entities
 */
public class ServiceNowBaseListWrapper extends HashSet<String> {

	// Singleton to represent an empty HashSet
	public static final ServiceNowBaseListWrapper EMPTY_INSTANCE = new ServiceNowBaseListWrapper(true);

	private static final long serialVersionUID = 1L;
	/**
	 * There is no setter, so the value given to the constructor holds for the object's whole life.
	 */
	private boolean immutable = false;

	/**
	 * The no-argument constructor gives an ordinary, mutable set.
	 */
	public ServiceNowBaseListWrapper() { this(false); }

	public ServiceNowBaseListWrapper(boolean isUnmodifiable) { immutable = isUnmodifiable; }
	@Override
	public boolean add(String s) {
		if (!immutable) {
			return super.add(s);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public boolean remove(Object o) {
		if (!immutable) {
			return super.remove(o);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public boolean addAll(Collection<? extends String> c) {
		if (!immutable) {
			return super.addAll(c);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		if (!immutable) {
			return super.removeAll(c);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		if (!immutable) {
			return super.retainAll(c);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void clear() {
		if (!immutable) {
			super.clear();
		} else {
			throw new UnsupportedOperationException();
		}
	}
}
