/*
 * A string-keyed map whose mutability is fixed at construction, in the same way as the set
 * wrapper: put, remove, putAll and clear throw UnsupportedOperationException once the flag is
 * true. getResult reads the "result" entry as a list of row maps.
 */
package com.ixsadex.connectors.servicenow.wrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for representing all ServiceNow Records
 */
public class ServiceNowRecordsWrapper extends HashMap<String, Object> {
	public static final ServiceNowRecordsWrapper EMPTY_INSTANCE = new ServiceNowRecordsWrapper(true);

	private static final long serialVersionUID = 35783082473356057L;
	private boolean immutable = false;

	public ServiceNowRecordsWrapper() { this(false); }

	public ServiceNowRecordsWrapper(boolean isUnmodifiable) {
		// The frozen instance stores an empty list under "result", so getResult on EMPTY_INSTANCE
		// returns an empty list rather than null.
		if (isUnmodifiable) {
			put("result", Collections.<Object>emptyList());
		}

		// The flag must be set after the put above, because put throws once immutable is true.
		// Swapping the two steps would make the frozen constructor fail.
		immutable = isUnmodifiable;
	}

	public List<Map<String, Object>> getResult() {
		// This is an unchecked cast. It returns null when there is no "result" key, and the
		// element types are not checked here.
		return (List<Map<String, Object>>)get("result");
	}

	@Override
	public Object put(String key, Object value) {
		if (!immutable) {
			return super.put(key, value);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public Object remove(Object o) {
		if (!immutable) {
			return super.remove(o);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		if (!immutable) {
			super.putAll(m);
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
