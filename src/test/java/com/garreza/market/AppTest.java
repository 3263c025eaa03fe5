package com.garreza.market;

import static org.junit.Assert.assertTrue;

import hubsimulado.HubSimulado;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;

/** A phone with the app against a fresh hub stand-in on this machine. */
abstract class AppTest {
    HubSimulado hub;
    Phone phone;

    @Before public void startHub() throws IOException { hub = new HubSimulado(0); }

    @After public void close() {
        if (phone != null) phone.close();
        hub.stop();
    }

    Phone open() {
        phone = new Phone(hub.address()).open();
        assertTrue(phone.screen(), phone.shows("Todos los juegos"));
        return phone;
    }

    void signIn(String name) throws IOException {
        int opened = phone.opened.size();
        phone.tap("Entrar");
        assertTrue(phone.until(() -> phone.opened.size() > opened));
        phone.confirmSignIn(name);
        sees("[Tu cuenta: " + name + "]");
    }

    /** Waits for the text on screen, failing with what the screen shows. */
    void sees(String text) {
        assertTrue("«" + text + "» no aparece en: " + phone.screen(), phone.shows(text));
    }

    /** The stand-in's own catalog, to change in a test. */
    static String catalog() throws IOException {
        try (InputStream input = HubSimulado.class.getResourceAsStream("/hubsimulado/catalogo.json")) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    String lastOpened() { return phone.opened.get(phone.opened.size() - 1); }
}
