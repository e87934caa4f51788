/*
 * Looks up the static Tracker instance by reflection, searches its fields for an attribution
 * listener, and replaces that listener with a wrapper bound to the given resolver, which reports
 * attribution before passing the callback on. The update-listener type is tried first; the plain
 * listener type is used only when the update type cannot be loaded. Any failure is caught and sent
 * as an integration error.
 */
package com.dralatec.traceback.internal;

import com.kochava.base.AttributionListener;
import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

final class AttributionHookTask extends SafeRunnable {

	private AttributionHook resolver;

	AttributionHookTask(AttributionHook resolver) {
		super();
		this.resolver = resolver;
	}
	@Override
	public final void safeRun() {
		try {
			// wraps the tracker's attribution listener so that attribution changes get reported
			Field instanceField = IntegrationUtils.getFirstFieldOfType(Tracker.class, Tracker.class, Modifier.STATIC, 0);

			IntegrationUtils.ObjectField field;

			instanceField.setAccessible(true);

			// The field is static, so null is passed as the receiver.
			Object instance = instanceField.get(null);
			// This single decoded name is the excludes list handed to both field searches.
			List excludes = Arrays.asList(AttributionHook.decodeConstant((byte) -80,
					-45, -1038162504, 1201720269).intern());
			IntegrationUtils.FieldGetter getter = new FieldsGetter(resolver);
			if (resolver.isUpdateListenerClassAvailable()) {
				field = IntegrationUtils.getObjectField(instance,
						new UpdateListenerFieldChecker(resolver),
						getter, excludes, 4, false);

				if (field != null) {
					AttributionUpdateListener updateListener = ((AttributionUpdateListener)field.getValue());
					// Skipping a listener that is already a wrapper keeps repeated runs from
					// nesting wrappers, which would report each attribution once per layer.
					if (!(updateListener instanceof AttributionHook.UpdateListenerWrapper)) {
						// The inner-class creation binds the wrapper to this resolver instance.
						field.setValue(resolver.new UpdateListenerWrapper(updateListener));
					}
				}

			} else if (resolver.isListenerClassAvailable()) {
				field = IntegrationUtils.getObjectField(instance,
						new ListenerFieldChecker(resolver),
						getter, excludes, 4, false);

				if (field != null) {
					AttributionListener listener = ((AttributionListener)field.getValue());
					if (!(listener instanceof AttributionHook.ListenerWrapper)) {
						field.setValue(resolver.new ListenerWrapper(listener));
					}
				}
			}
		} catch (Throwable e) {
			IntegrationUtils.sendErrorForIntegration(AttributionHook.decodeConstant((byte) 112,
					-37, -1038162520, 1201720211).intern(),
					AttributionHook.decodeConstant((byte) 101,
					-37, -1038162534, 1201720285).intern(),
					AttributionHook.decodeConstant((byte) -43,
					-55, -1038162528, 1201720309).intern(), e);
		}
	}
}
