package com.belnovik.fluo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class ConstantsTest {

    /**
     * Loads Constants afresh, so its settings are read again.
     */
    private static Class<?> load() throws Exception {
        URL classes = Constants.class.getProtectionDomain().getCodeSource().getLocation();
        return Class.forName(Constants.class.getName(), true, new URLClassLoader(new URL[]{classes}, null));
    }

    @Test
    void settingsAreReadFromSystemProperties() throws Exception {
        System.clearProperty(Constants.MANAGER_URL_PROPERTY);
        System.setProperty(Constants.TRUSTED_CLIENT_TOKEN_PROPERTY, "token");
        Throwable missing = assertThrows(ExceptionInInitializerError.class, ConstantsTest::load);
        assertTrue(missing.getCause().getMessage().contains(Constants.MANAGER_URL_PROPERTY));

        System.setProperty(Constants.MANAGER_URL_PROPERTY, "http://manager");
        System.setProperty(Constants.RADIO_INSTANCES_PROPERTY, "7");
        Class<?> constants = load();
        assertEquals("http://manager/endpoint/services/register", constants.getField("SERVICE_REGISTRATION_URL").get(null));
        assertEquals(7, constants.getField("RADIO_INSTANCES").get(null));
        assertEquals(-1, constants.getField("MAX_PEERS").get(null));
        assertEquals("token", constants.getField("TRUSTED_CLIENT_TOKEN").get(null));
    }
}
