/*
 * Accepts a field during the reflective search when its declared type is AttributionListener or a
 * subtype; only the type is checked, never the field's current value.
 */
package com.dralatec.traceback.internal;

import com.kochava.base.AttributionListener;
import com.dralatec.traceback.IntegrationUtils;

final class ListenerFieldChecker
		implements IntegrationUtils.ObjectFieldChecker {

	private AttributionHook resolver;

	ListenerFieldChecker(AttributionHook resolver) {
		this.resolver = resolver;
	}

	@Override
	public final boolean check(final IntegrationUtils.ObjectField field) {
		return AttributionListener.class.isAssignableFrom(field.getField()
				.getType());
	}
}
