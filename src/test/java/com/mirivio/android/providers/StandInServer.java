package com.mirivio.android.providers;

import org.junit.rules.ExternalResource;

import java.io.File;

import stubserver.StubServer;

/** A fresh app (FreshApp) and the stand-in server, started before each test and stopped after it. */
public class StandInServer extends ExternalResource {

    @Override
    protected void before() throws Throwable {
        FreshApp.init();
        StubServer.start(new File("stubs/books"), 8089);
    }

    @Override
    protected void after() {
        StubServer.stop();
    }
}
