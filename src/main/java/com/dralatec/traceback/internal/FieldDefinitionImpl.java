/*
 * Holds the criteria for a field search: type to find, fields to skip, exact-type matching,
 * modifier masks, superclass search with a level limit, and types to ignore. The Builder changes a
 * private working definition through chained setters, and build copies it into a fresh instance.
 * resetFields sets the defaults used both on construction and on reset.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of the FieldDefinition contract, as well as its builder.
 */
public final class FieldDefinitionImpl implements FieldDefinition {
    private Class typeToFind;
    private int skipFields;
    private boolean searchExactType;
    private int modifiersToInclude;
    private int modifiersToExclude;
    private boolean searchSuper;
    private int superLevelLimit;
    /**
     * Raw list that is created once and only cleared afterwards, so callers holding it see later
     * changes.
     */
    private ArrayList typesToIgnore;

    FieldDefinitionImpl() {
        typesToIgnore = new ArrayList();
        resetFields();
    }

    /**
     * Defaults: exact-type matching on, no superclass search, no modifier filters and no fields
     * skipped.
     */
    final void resetFields() {
        typeToFind = null;
        skipFields = 0;
        searchExactType = true;
        modifiersToInclude = 0;
        modifiersToExclude = 0;
        searchSuper = false;
        superLevelLimit = 0;
        typesToIgnore.clear();
    }

    final void setAll(Class typeToFind, int skipFields, boolean searchExactType,
                      int modifiersToInclude, int modifiersToExclude, boolean searchSuper,
                      int superLevelLimit) {
        // This also clears typesToIgnore, so a caller must add ignored types after setAll, never
        // before.
        resetFields();
        this.typeToFind = typeToFind;
        this.skipFields = skipFields;
        this.searchExactType = searchExactType;
        this.modifiersToInclude = modifiersToInclude;
        this.modifiersToExclude = modifiersToExclude;
        this.searchSuper = searchSuper;
        this.superLevelLimit = superLevelLimit;
    }

    @Override
    public final Class getTypeToFind() {
        return typeToFind;
    }

    @Override
    public final int getSkipFields() {
        return skipFields;
    }

    @Override
    public final boolean shouldSearchForExactType() {
        return searchExactType;
    }

    @Override
    public final int getModifiersToInclude() {
        return modifiersToInclude;
    }

    @Override
    public final int getModifiersToExclude() {
        return modifiersToExclude;
    }

    @Override
    public final boolean shouldSearchInSuperclass() {
        return searchSuper;
    }

    @Override
    public final int getSuperLevelLimit() {
        return superLevelLimit;
    }

    @Override
    public final List<Class> getTypesToIgnore() {
        // Returns the live list itself, so changes made by the caller alter this definition.
        return typesToIgnore;
    }

    public static final class Builder implements FieldDefinitionBuilder {
        private FieldDefinitionImpl definition;

        public Builder() {
            definition = new FieldDefinitionImpl();
        }

        @Override
        public final FieldDefinitionBuilder addTypeToIgnore(Class type) {
            definition.typesToIgnore.add(type);
            return this;
        }

        @Override
        public final FieldDefinition build() {
            // A copy, so that a later reset or setter on this builder leaves the built definition as it is
            FieldDefinitionImpl built = new FieldDefinitionImpl();
            built.setAll(definition.typeToFind, definition.skipFields, definition.searchExactType,
                    definition.modifiersToInclude, definition.modifiersToExclude, definition.searchSuper,
                    definition.superLevelLimit);
            // Must follow setAll, because setAll resets first and would empty the list again.
            built.typesToIgnore.addAll(definition.typesToIgnore);
            return built;
        }

        @Override
        public final FieldDefinitionBuilder searchForExactType(boolean exactType) {
            definition.searchExactType = exactType;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder searchInSuperclass(boolean shouldSearch) {
            definition.searchSuper = shouldSearch;
            // Without an explicit limit, the level limit is set to -1.
            definition.superLevelLimit = -1;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder searchInSuperclass(boolean shouldSearch, int levelLimit) {
            definition.searchSuper = shouldSearch;
            definition.superLevelLimit = levelLimit;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder setTypeToFind(Class type) {
            definition.typeToFind = type;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder skipFields(int amount) {
            definition.skipFields = amount;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder addModifiersToInclude(int modifiers) {

            // Masks accumulate with OR; for example, adding 1 and then 8 gives 9, and only reset
            // clears them.
            definition.modifiersToInclude |= modifiers;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder addModifiersToExclude(int modifiers) {
            definition.modifiersToExclude |= modifiers;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder reset() {
            // Clears the ignored types as well as the scalar settings.
            definition.resetFields();
            return this;
        }
    }
}
