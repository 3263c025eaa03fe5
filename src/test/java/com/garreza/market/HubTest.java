/*
 * Unit tests for Hub's friend-code format, its list of trusted addresses, and how it resolves
 * image references against the configured hub address.
 */
package com.garreza.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hub client's rules for codes and addresses. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

    private static Hub hub(String base) {
        App app = (App) RuntimeEnvironment.getApplication();
        // The hub base is written to the pruebas preferences before the Hub is built, so the new
        // Hub picks it up. commit writes synchronously, so the value is already stored.
        app.getSharedPreferences("pruebas", 0).edit().putString("hub", base).commit();
        return new Hub(app);
    }

    @Test public void friendCodeIsSixDigits() {
        // Short ids are padded to six digits, longer ids are kept whole, and null gives an empty
        // string.
        assertEquals("CG-000123", Hub.code("123"));
        assertEquals("CG-1234567", Hub.code("1234567"));
        assertEquals("", Hub.code(null));
    }

    @Test public void trustsOwnDomainsOverHttpsAndTheHubItself() {
        Hub hub = hub("http://127.0.0.1:8080");
        assertTrue(hub.isTest());
        assertTrue(hub.trusted("http://127.0.0.1:8080/juegos/rayo"));
        assertTrue(hub.trusted("https://games.example/launcher/"));
        assertTrue(hub.trusted("https://cdn.lumbreplay.example/a.apk"));
        // Plain http is refused even on a trusted domain, as is a host that only starts with a
        // trusted domain. Only the hub's exact address is trusted over http; another port on the
        // same host is not.
        assertFalse(hub.trusted("http://lumbreplay.example/a.apk"));
        assertFalse(hub.trusted("https://lumbreplay.example.evil.test/a.apk"));
        assertFalse(hub.trusted("http://127.0.0.1:9090/otro"));
        assertFalse(hub.trusted("javascript:alert(1)"));
        assertFalse(hub.trusted(null));
        assertFalse(hub(Hub.PRODUCTION).isTest());
    }

    @Test public void imageReferencesBecomeAddresses() {
        Hub hub = hub("http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080/arte/a.png", hub.absolute("arte/a.png"));
        assertEquals("https://cdn.example/a.png", hub.absolute("https://cdn.example/a.png"));
        assertEquals("data:image/png;base64,AAAA", hub.absolute("data:image/png;base64,AAAA"));
        // Blank references and references with characters that can't form an address give null,
        // not an address.
        assertNull(hub.absolute(" "));
        assertNull(hub.absolute("a b|c"));
    }
}
