/*
 * Robolectric UI tests for the Ajustes tab: call permissions and the bubble's opacity, the about
 * card's links and licences, back navigation, state that survives recreation, and test options set
 * through intent extras. The checks go through AppTest's phone helpers, the app's
 * SharedPreferences and Robolectric shadows.
 */
package com.garreza.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 18 to 21: Ajustes' calls and about cards, navigation and the test options. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    @Test public void callSettings() {
        open();
        phone.tap("Ajustes");
        phone.tap("Permitir la burbuja");
        // Asking for the overlay permission opens Android's overlay settings for the app's
        // package.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.garreza.launcher", lastOpened());
        SharedPreferences voice = phone.app.getSharedPreferences("voz", 0);
        // The slider's lowest position, 0, stores an opacity of 0.35, and position 65 stores the
        // full 1.0.
        phone.slide("Opacidad de la burbuja", 0);
        assertEquals(0.35f, voice.getFloat("burbuja.opacidad", 0), 0.001);
        phone.slide("Opacidad de la burbuja", 65);
        assertEquals(1.0f, voice.getFloat("burbuja.opacidad", 0), 0.001);
        phone.tap("Permitir avisos y controles de la llamada");
        assertEquals(PackageManager.PERMISSION_GRANTED, phone.app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS));
        // After recreation the notifications permission is granted, so its row is no longer
        // offered.
        phone.recreate();
        assertFalse(phone.screen().contains("Permitir avisos y controles de la llamada"));
    }

    @Test public void withoutAnOverlaySettingThePlayerIsToldWhereToLook() {
        open();
        // checkActivities makes Robolectric fail startActivity when no activity handles the
        // intent. The overlay settings therefore can't open, and the player gets a hint of where
        // to look instead.
        shadowOf(phone.app).checkActivities(true);
        phone.tap("Ajustes");
        phone.tap("Permitir la burbuja");
        assertEquals("Buscá «Mostrar sobre otras apps» en los Ajustes de Android.", phone.notice());
    }

    @Test public void aboutTheApp() {
        open();
        phone.tap("Ajustes");
        sees("ACERCA | Lumbre Play para Android | Compilación de pruebas, conectada al hub simulado " + hub.address());
        phone.tap("Política de privacidad");
        assertEquals("pestaña https://lumbreplay.example/launcher/privacy.html", lastOpened());
        phone.tap("lumbreplay.example");
        assertEquals("pestaña https://lumbreplay.example/", lastOpened());
        phone.tap("Licencias de terceros");
        sees("Licencias de terceros | LICENCIAS DE TERCEROS");
        assertTrue(phone.screen().contains("AndroidX Browser (androidx.browser:browser)"));
    }

    @Test public void backClosesPagesThenReturnsHomeThenLeaves() {
        open();
        phone.tap("Biblioteca");
        phone.tap("Rayo");
        sees("Descarga para Android · 1,5 GB");
        // Each back closes one level: first the game page, then Biblioteca back to Inicio, and
        // finally the app itself.
        phone.back();
        sees("Todos · 5");
        phone.back();
        sees("Todos los juegos");
        phone.back();
        assertTrue(phone.report().startsWith("(la app se cerró)"));
    }

    @Test public void theTabAndTheChosenGameSurviveRecreation() {
        open();
        phone.tap("Mate Cósmico");
        phone.tap("Biblioteca");
        // Both the selected tab and the chosen game must survive recreation. Ficha then still
        // opens Mate Cósmico, whose page says no install is needed.
        phone.recreate();
        sees("Todos · 5");
        phone.tap("Inicio");
        phone.tap("Ficha");
        sees("No hace falta instalarlo: se juega en el navegador.");
    }

    @Test public void testOptionsByIntentExtras() {
        open();
        MainActivity before = phone.activity();
        // The hub, tab and sin_navegador extras are saved into the pruebas preferences. The amigos
        // tab opens on the sign-in prompt, because no one is signed in.
        phone.deliver(new Intent(phone.app, MainActivity.class).putExtra("hub", hub.address())
                .putExtra("tab", "amigos").putExtra("sin_navegador", true));
        sees("Entrá con tu Lumbre ID");
        // The intent goes to the running activity, which must not be finished and replaced.
        assertFalse(before.isFinishing());
        SharedPreferences options = phone.app.getSharedPreferences("pruebas", 0);
        assertEquals(hub.address(), options.getString("hub", null));
        assertTrue(options.getBoolean("sin_navegador", false));
        assertNull(phone.dialog());
    }
}
