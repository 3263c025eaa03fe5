/*
 * Tests signing in through the browser and the account screen in settings, each on a fresh phone
 * and hub from AppTest. Sign-in opens a page in a browser tab, recorded in phone.opened, and only
 * a confirmation or refusal on the browser side finishes it. The tests then check the screen, the
 * clipboard, the session kept across app restarts and the name the hub holds.
 */
package com.garreza.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6 and 7: signing in through the browser, and the account in Ajustes. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    @Test public void signingInWaitsForTheBrowser() throws Exception {
        open();
        phone.tap("Entrar");
        sees("Esperando…");
        assertTrue(phone.screen().contains("Confirmá en tu navegador…"));
        String page = lastOpened();
        assertTrue(page, page.startsWith("pestaña " + hub.address() + "auth/page?login="));
        // Tapping the waiting button again opens the same page a second time rather than starting
        // a new sign-in, so the count becomes two while the last page stays the same.
        phone.tap("Esperando…");
        assertEquals(2, phone.opened.size());
        assertEquals(page, lastOpened());
        phone.confirmSignIn("Ana");
        sees("[Tu cuenta: Ana]");
        phone.close();
        // A new phone against the same hub still shows the account, so the session outlives
        // closing the app.
        phone = new Phone(hub.address()).open();
        sees("[Tu cuenta: Ana]");
    }

    @Test public void aRefusedOrCancelledSignInLeavesThePlayerOut() throws Exception {
        open();
        phone.tap("Entrar");
        assertTrue(phone.until(() -> phone.opened.size() == 1));
        phone.refuseSignIn();
        phone.tap("Amigos");
        sees("Rechazaste el ingreso en el navegador.");
        phone.tap("Entrar con Lumbre ID");
        assertTrue(phone.until(() -> phone.opened.size() == 2));
        phone.tap("Ajustes");
        phone.tap("Cancelar");
        sees("Entrar con Lumbre ID");
        // Confirming the cancelled sign-in's page afterwards must not sign the app in: two seconds
        // later the hub client still reports signed out.
        Phone.browser(lastOpened().substring("pestaña ".length()), "nombre=Ana&accion=confirmar");
        phone.pass(2);
        assertFalse(phone.app.hub.signedIn());
    }

    @Test public void theAccountInAjustes() throws Exception {
        open();
        signIn("Ana");
        phone.tap("Tu cuenta: Ana");
        sees("Tu código: CG-000001");
        phone.tap("Copiar código");
        assertEquals("CG-000001", phone.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        phone.tap("Cambiar nombre");
        phone.type("De 3 a 24 caracteres", "Anita");
        phone.tap("Listo");
        sees("Listo, ahora te ven como Anita.");
        assertTrue(phone.screen(), phone.screen().startsWith("Ajustes | LUMBRE ID | Anita | Tu código: CG-000001"));
        phone.tap("Solicitar eliminación de cuenta");
        assertEquals("pestaña https://lumbreplay.example/launcher/privacy.html#eliminar-cuenta", lastOpened());
        phone.tap("Cerrar sesión en este teléfono");
        phone.tap("Cerrar sesión");
        sees("Entrar con Lumbre ID");
        assertFalse(phone.app.social.available);
    }

    @Test public void theHubsRefusalOfANameIsShown() throws Exception {
        open();
        signIn("Ana");
        phone.tap("Ajustes");
        phone.tap("Cambiar nombre");
        // Two characters is below the three-character minimum, so the hub refuses the change and
        // the old name is kept.
        phone.type("De 3 a 24 caracteres", "ab");
        phone.tap("Listo");
        sees("El nombre tiene que tener entre 3 y 24 caracteres.");
        assertEquals("Ana", phone.app.hub.userName());
    }
}
