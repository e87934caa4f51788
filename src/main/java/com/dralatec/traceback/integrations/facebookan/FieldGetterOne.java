package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class FieldGetterOne implements IntegrationUtils.FieldGetter {

    private FacebookAdTracker outer;

    FieldGetterOne(FacebookAdTracker $outer){

        this.outer = $outer;

    }

    @Override
    public final Field[] get(Object impressionListener) {
        return IntegrationUtils.getFields(impressionListener, true);
    }
}
