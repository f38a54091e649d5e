/*
 * Maps an award type to the injector that adds its completion data.
 */
package com.mirivio.android.readinglife.awardsengine;

interface DataInjectorFactory {
    DynamicDataInjector getDataInjector(AwardType type);
}
