package com.garridex.readerlibrary.util;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Represents a set of integers. Not thread safe.
 */
public class IntSet {
    private static final String VALUE_DELIMITER = ",";

    private Set<Integer> mSet = new HashSet<>();

    /**
     * Construct an IntSet object from a String matching the output of {@link #toString()}
     */
    public static IntSet fromString(String string) {
        IntSet result = null;
        if (!TextUtils.isEmpty(string)){
            try {
                String[] valueStrings = TextUtils.split(string.substring(1, string.length() - 1), VALUE_DELIMITER);
                int[] values = new int[valueStrings.length];
                for (int i = 0; i < valueStrings.length; i++) {
                    values[i] = Integer.valueOf(valueStrings[i]);
                }
                result = new IntSet(values);
            } catch (Exception e) {
                Log.e(IntSet.class.getSimpleName(), "Could not construct " +
                        "IntSet object from String " + string, e);
            }
        }
        return result;
    }

    /**
     * Creates an instance of IntSet initialized with the given values
     */
    public IntSet(int... values) {
        add(values);
    }

    /**
     * Adds the given values to the set
     */
    public void add(int... values){
        for (int i = 0; i < values.length; i++) {
            mSet.add(values[i]);
        }
    }

    /**
     * Removes the given values from the set
     */
    public void remove(int... values){
        for (int i = 0; i < values.length; i++) {
            mSet.remove(values[i]);
        }
    }

    /**
     * Checks whether the given value is within the set
     */
    public boolean contains(int value){
        return mSet.contains(value);
    }

    /**
     * Checks whether the set is empty
     */
    public boolean isEmpty(){
        return mSet.isEmpty();
    }

    /**
     * Copies the contents of {@link #mSet} to a new int array and returns it
     */
    private int[] toArray(){
        int[] result = new int[mSet.size()];
        int index = 0;
        for (Iterator<Integer> iter = mSet.iterator(); iter.hasNext(); index++ ){
            result[index] = iter.next();
        }
        return result;
    }

    /**
     * Returns a new instance of this object
     */
    @Override
    public IntSet clone() {
        return new IntSet(toArray());
    }

    /**
     * Returns a string representation of this object. Can be restored with {@link #fromString(String)}.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (Iterator<Integer> iter = mSet.iterator(); iter.hasNext();){
            builder.append(iter.next());
            if (iter.hasNext()){
                builder.append(VALUE_DELIMITER);
            }
        }
        builder.append(")");

        return builder.toString();
    }
}
