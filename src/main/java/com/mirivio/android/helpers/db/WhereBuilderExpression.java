/*
 * Methods allowed where a condition is expected. Each condition returns a WhereBuilderConnector so
 * a connector must follow, while not() keeps expression position.
 */
package com.mirivio.android.helpers.db;

public interface WhereBuilderExpression {
    WhereBuilderConnector equalsArg(String item, String param);
    WhereBuilderConnector lessThan(String item, String param);
    WhereBuilderConnector isNull(String item);
    WhereBuilderExpression not();
    WhereBuilderConnector in(String item, Iterable<?> list);
    WhereBuilderConnector brackets(WhereBuilderConnector whereBuilderConnector);
    WhereBuilderConnector custom(String condition);
}
