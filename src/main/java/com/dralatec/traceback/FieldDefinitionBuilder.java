/*
 * Builds a FieldDefinition in steps; each setter returns the builder so calls chain and end in
 * build(), as IntegrationUtils.getFirstFieldOfType does.
 */
package com.dralatec.traceback;

/**
 * Builds a {@link FieldDefinition}.
 */
public interface FieldDefinitionBuilder {
    FieldDefinitionBuilder addTypeToIgnore(Class type);

    FieldDefinition build();

    FieldDefinitionBuilder searchForExactType(boolean exactType);

    FieldDefinitionBuilder searchInSuperclass(boolean shouldSearch);

    /**
     * IntegrationUtils.findFields treats a negative getSuperLevelLimit as no cap; 1 stops after
     * the direct superclass.
     */
    FieldDefinitionBuilder searchInSuperclass(boolean shouldSearch, int levelLimit);

    FieldDefinitionBuilder setTypeToFind(Class type);

    FieldDefinitionBuilder skipFields(int amount);

    FieldDefinitionBuilder addModifiersToInclude(int modifiers);

    FieldDefinitionBuilder addModifiersToExclude(int modifiers);

    FieldDefinitionBuilder reset();
}
