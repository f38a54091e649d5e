package com.mirivio.android.helpers.db;

/**
 * Calls allowed after an expression: join it to the next one, or finish the clause.
 */
public interface WhereBuilderConnector {
    WhereBuilderExpression and();
    WhereBuilderExpression or();
    Where build();
}
