package com.mirivio.android.providers.api.onestore.retrofit;

import javax.inject.Singleton;

import dagger.Component;

/**
 * Gives a RetrofitFactory its gson adapters.
 */
@Singleton
@Component
interface AdaptersInjector {
    void inject(RetrofitFactory retrofitFactory);
}
