package com.mirivio.android.readinglife.awardsengine;

/**
 * The same-author award gets its author and titles; other awards use the event's data as it is.
 */
class DataInjectorFactoryImpl implements DataInjectorFactory {

    static final DataInjectorFactoryImpl INSTANCE = new DataInjectorFactoryImpl();

    private static final DynamicDataInjector NO_DATA = (type, data) -> { };

    @Override
    public DynamicDataInjector getDataInjector(AwardType type) {
        return type == AwardType.SUPERFAN ? SameAuthorDataInjector.INSTANCE : NO_DATA;
    }
}
