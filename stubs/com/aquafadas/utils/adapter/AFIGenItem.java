/*
 * Stand-in for the magazine engine's adapter item (the engine is not served): a view bound to
 * one model.
 */
package com.aquafadas.utils.adapter;

public interface AFIGenItem<T> {
    void updateModel(T model);
}
