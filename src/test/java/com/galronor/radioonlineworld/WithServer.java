package com.galronor.radioonlineworld;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.Host;
import standin.RadioServer;

/** Tests that use the server stand-in: it runs while the class's tests do. */
abstract class WithServer {
    /**
     * This runs once per test class, so one server serves all of its tests and stops after the
     * last one.
     */
    @BeforeClass
    public static void server() throws Exception {
        Host.start();
    }

    @AfterClass
    public static void stopServer() {
        RadioServer.stop();
    }
}
