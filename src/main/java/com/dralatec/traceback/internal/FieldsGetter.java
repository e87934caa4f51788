/*
 * Supplies the reflective field search with the fields of each object it visits, taken from
 * IntegrationUtils.getFields with the flag true.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class FieldsGetter implements IntegrationUtils.FieldGetter {

	private AttributionHook resolver;

	FieldsGetter(AttributionHook resolver) {
		this.resolver = resolver;
	}

	@Override
	public final Field[] get(Object obj) {
		return IntegrationUtils.getFields(obj, true);
	}
}
