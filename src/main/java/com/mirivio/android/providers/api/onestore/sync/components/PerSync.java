package com.mirivio.android.providers.api.onestore.sync.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * Scope of one library sync: one instance of each component per sync injector.
 */
@Scope
@Retention(RetentionPolicy.RUNTIME)
@interface PerSync {
}
