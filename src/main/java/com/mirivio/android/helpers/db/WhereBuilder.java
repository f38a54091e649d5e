/*
 * Builds the text of an SQL WHERE clause together with its positional arguments through a fluent
 * chain that alternates conditions and connectors. A single flag, mExpectsConnector, records
 * whether the text ends in a complete condition. Condition methods require it false and set it
 * true, and(), or() and not() set it false, and build() requires it true and the text non-empty.
 * Comparisons append "?" and add their argument in order, while in() and custom() write values
 * straight into the text. brackets() nests another builder's text and arguments.
 */
package com.mirivio.android.helpers.db;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.debug.DebugPrefs;

import java.util.ArrayList;
import java.util.List;

public final class WhereBuilder implements WhereBuilderConnector, WhereBuilderExpression {

    private final StringBuilder mStringBuilder = new StringBuilder();
    private final List<String> mParamsList = new ArrayList<String>();

    /**
     * True right after a complete condition; false at the start and after and(), or() or not().
     */
    private boolean mExpectsConnector;

    private WhereBuilder() {
    }

    public static WhereBuilderExpression create() {
        return new WhereBuilder();
    }

    @Override
    public WhereBuilderExpression and() {
        mStringBuilder.append(" AND ");
        mExpectsConnector = false;
        return this;
    }

    @Override
    public WhereBuilderExpression or() {
        mStringBuilder.append(" OR ");
        mExpectsConnector = false;
        return this;
    }

    @Override
    public WhereBuilderExpression not() {
        // not() sits where a condition is expected, as in create().not().isNull("a").
        validateEndsWithConnector();
        mStringBuilder.append(" NOT ");
        mExpectsConnector = false;
        return this;
    }

    @Override
    public WhereBuilderConnector equalsArg(String item, String param) {
        return createComparator(item, "=", param);
    }

    @Override
    public WhereBuilderConnector lessThan(String item, String param) {
        return createComparator(item, "<", param);
    }

    @Override
    public WhereBuilderConnector isNull(String item) {
        validateEndsWithConnector();
        mStringBuilder.append(item);
        mStringBuilder.append(" IS NULL ");
        mExpectsConnector = true;
        return this;
    }

    private WhereBuilderConnector createComparator(String item, String comparator, String param) {
        validateEndsWithConnector();
        mStringBuilder.append(item);
        // Example: equalsArg("id", "5") appends "id = ? " and adds "5", so placeholders and
        // arguments stay in the same order.
        mStringBuilder.append(" ").append(comparator).append(" ? ");
        mParamsList.add(param);
        mExpectsConnector = true;
        return this;
    }

    @Override
    public WhereBuilderConnector in(String item, Iterable<?> list) {
        validateEndsWithConnector();
        // escape single quotes so values cannot break out of the SQL literals
        List<String> escaped = new ArrayList<String>();
        for (Object value : list) {
            // Example: O'Neil becomes O''Neil inside the quotes. Values pass through
            // String.valueOf, and an empty list produces item IN ('').
            escaped.add(String.valueOf(value).replace("'", "''"));
        }
        mStringBuilder.append(item);
        mStringBuilder.append(" IN ('").append(TextUtils.join("','", escaped)).append("')");
        mExpectsConnector = true;
        return this;
    }

    @Override
    public WhereBuilderConnector brackets(WhereBuilderConnector whereBuilderConnector) {
        // The argument must be a WhereBuilder ending in a complete condition. Its arguments are
        // appended after those already collected, matching where its "?" marks land in the text.
        WhereBuilder whereBuilder = (WhereBuilder) whereBuilderConnector;
        whereBuilder.validateEndsWithExpression();
        validateEndsWithConnector();
        mStringBuilder.append(" ( ");
        mStringBuilder.append(whereBuilder.mStringBuilder);
        mStringBuilder.append(" ) ");
        mParamsList.addAll(whereBuilder.mParamsList);
        mExpectsConnector = true;
        return this;
    }

    @Override
    public WhereBuilderConnector custom(String condition) {
        validateEndsWithConnector();
        mStringBuilder.append(condition);
        mExpectsConnector = true;
        return this;
    }

    private void validateEndsWithConnector() {
        if (mExpectsConnector) {
            throw new IllegalStateException("Should use one of the connecting operators here: and() or or():\n" +
                    mStringBuilder);
        }
    }

    private void validateEndsWithExpression() {
        if (!mExpectsConnector) {
            throw new IllegalStateException(
                    "The expression shouldn't end with a logical operator (and(), or(), or not()):\n" +
                            mStringBuilder);
        }
    }

    private void validateNotEmpty() {
        //todo: maybe instead of throwing an exception, just ignore the first connecting operator
        if (mStringBuilder.length() == 0) {
            throw new IllegalStateException("The expression shouldn't be empty");
        }
    }

    @Override
    public Where build() {
        // Example: create().equalsArg("a", "1").and() is rejected here because it ends with a
        // connector.
        validateNotEmpty();
        validateEndsWithExpression();

        String whereClause = mStringBuilder.toString();
        if (DebugPrefs.getInstance().shouldLogWhereStatements()) {
            Log.d(WhereBuilder.class.getSimpleName(), "where clause: " + whereClause);
            Log.d(WhereBuilder.class.getSimpleName(), "where args: " + mParamsList);
        }
        // Arguments go into the array in the order they were added, which is the order of the "?"
        // marks.
        return new Where(whereClause, mParamsList.toArray(new String[mParamsList.size()]));
    }
}
