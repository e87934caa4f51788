/*
 * Accepts a field during the reflective search when its declared type is AttributionUpdateListener
 * or a subtype; only the type is checked, never the field's current value.
 */
package com.dralatec.traceback.internal;

import com.kochava.base.AttributionUpdateListener;
import com.dralatec.traceback.IntegrationUtils;

final class UpdateListenerFieldChecker
		implements IntegrationUtils.ObjectFieldChecker {

	private AttributionHook resolver;

	UpdateListenerFieldChecker(AttributionHook resolver) {
		this.resolver = resolver;
	}

	@Override
	public final boolean check(final IntegrationUtils.ObjectField field) {
		return AttributionUpdateListener.class.isAssignableFrom(field.getField()
				.getType());
	}
}
