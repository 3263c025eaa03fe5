package com.garreza.market;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    private Phone phone;

    @After public void close() { if (phone != null) phone.close(); }

    @Test public void withoutHubTheCatalogOffersRetry() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        phone = new Phone("http://127.0.0.1:" + port + "/").open();
        assertTrue(phone.screen(), phone.shows("No pudimos traer los juegos. Revisá tu conexión y volvé a intentar."));
        assertTrue(phone.screen().contains("Reintentar"));
    }
}
