/*
 * Supplies IntegrationUtils with an object's fields by delegating to IntegrationUtils.getFields
 * with its boolean argument set to true.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class WebViewFieldsGetter implements IntegrationUtils.FieldGetter {
    private AdWebViewIntegration owner;

    WebViewFieldsGetter(AdWebViewIntegration owner) {
        this.owner = owner;
    }

    @Override
    public final Field[] get(Object object) {
        return IntegrationUtils.getFields(object, true);
    }
}
