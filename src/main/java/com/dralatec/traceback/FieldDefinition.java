package com.dralatec.traceback;

import java.util.List;

/**
 * Describes a field to look up by reflection: its type and the filters the search applies.
 */
public interface FieldDefinition {
    Class getTypeToFind();

    /**
     * This many matching fields are passed over first, counted across the class and its
     * superclasses together.
     */
    int getSkipFields();

    boolean shouldSearchForExactType();

    int getModifiersToInclude();

    int getModifiersToExclude();

    boolean shouldSearchInSuperclass();

    /**
     * A negative limit means there is no limit on superclass levels.
     */
    int getSuperLevelLimit();

    List<Class> getTypesToIgnore();
}
