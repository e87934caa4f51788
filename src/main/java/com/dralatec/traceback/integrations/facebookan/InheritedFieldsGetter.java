package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class InheritedFieldsGetter implements IntegrationUtils.FieldGetter {

    private FacebookAdTracker tracker;

    InheritedFieldsGetter(FacebookAdTracker tracker){

        this.tracker = tracker;

    }

    /**
     * The result depends only on the object; the stored tracker is not read here.
     */
    @Override
    public final Field[] get(Object object) {
        return IntegrationUtils.getFields(object, true);
    }
}
