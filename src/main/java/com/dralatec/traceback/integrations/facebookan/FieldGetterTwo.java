package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class FieldGetterTwo implements IntegrationUtils.FieldGetter {

    private FacebookAdTracker outer;

    FieldGetterTwo(FacebookAdTracker $outer){

        this.outer = $outer;

    }

    @Override
    public final Field[] get(Object impressionListener) {
        return IntegrationUtils.getFields(impressionListener, true);
    }
}
