/*
 * Robolectric UI tests for browsing games: the Inicio catalog and its failure and offline cases,
 * the Biblioteca filters, a game's page reached by deep link or list, the actions that open apps,
 * downloads and sites, and cover art. Tests use AppTest's hub and phone. Some build their own
 * Phone after changing the catalog with hub.catalog or installing packages, because those changes
 * must be in place before the app first loads. Opened addresses are checked through lastOpened and
 * phone.opened, and refusals through phone.notice.
 */
package com.garreza.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 5: Inicio, Biblioteca, a game's page, its actions and its art. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest extends AppTest {

    @Test public void inicioShowsTheCatalogAndTilesChooseTheFeaturedGame() {
        open();
        assertEquals("Brasas", phone.texts().get(3));
        // Tapping a tile changes which game the Ficha button opens, which is why the download size
        // shown is Rayo's.
        phone.tap("Rayo");
        phone.tap("Ficha");
        sees("Descarga para Android · 1,5 GB");
        phone.back();
        // The launcher's own update banner. Its action opens the launcher page in a tab.
        sees("Chavito Games está listo para actualizar.");
        phone.tap("Actualizar");
        assertEquals("pestaña https://games.example/launcher/", lastOpened());
    }

    @Test public void withoutHubTheCatalogOffersRetry() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing is listening there and the phone's
        // catalog request fails.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        phone = new Phone("http://127.0.0.1:" + port + "/").open();
        sees("No pudimos traer los juegos. Revisá tu conexión y volvé a intentar.");
        assertTrue(phone.screen().contains("Reintentar"));
    }

    @Test public void anEmptyCatalogIsAnErrorUntilRetried() throws Exception {
        // An empty games list is treated like a failed load, and the error stays until Reintentar
        // loads a real catalog.
        hub.catalog("{\"games\":[]}");
        phone = new Phone(hub.address()).open();
        sees("No pudimos traer los juegos. Revisá tu conexión y volvé a intentar.");
        assertTrue(phone.screen().contains("Tu lugar para jugar"));
        hub.catalog(catalog());
        phone.tap("Reintentar");
        sees("Todos los juegos");
    }

    @Test public void theSavedCopyShowsWhenTheHubIsGone() {
        open();
        // The first open has to succeed so that a saved copy exists. The hub is stopped only after
        // that, and a new Phone then falls back to the copy.
        phone.close();
        hub.stop();
        phone = new Phone(hub.address()).open();
        sees("Sin conexión: mostrando lo último que se vio");
        assertTrue(phone.screen().contains("Mate Cósmico"));
    }

    @Test public void libraryFiltersWithTheirCounts() {
        open();
        phone.tap("Biblioteca");
        // 5 games in all, split into 3 for Android and 2 in the browser, with none installed yet.
        sees("Todos · 5");
        assertTrue(phone.screen().contains("Instalados · 0 | Para Android · 3 | En el navegador · 2"));
        phone.tap("Instalados");
        sees("Todavía no tenés juegos de Chavito Games instalados en este teléfono.");
        // Installs while the app is in the background. The Instalados count rises to 1 only after
        // the app comes back.
        phone.leave();
        phone.install("com.garreza.brasas", 14, "1.4.0");
        phone.comeBack();
        sees("Instalados · 1");
        assertTrue(phone.screen().contains("Brasas | Listo para jugar | Inicio"));
        phone.tap("En el navegador");
        sees("Faro Norte | Disponible para Android | Mate Cósmico | Se juega en el navegador | Inicio");
    }

    @Test public void gamePageOpensFromTheLinkAndTheLibrary() {
        // Checks that the chavitolauncher scheme resolves to MainActivity, then delivers the link
        // as a new intent to the running app.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("chavitolauncher://play/rayo"));
        open();
        assertEquals(MainActivity.class.getName(),
                phone.app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        phone.deliver(link);
        sees("Rayo | Carreras | Carreras en la ruta 40. | En este teléfono | Todavía no lo instalaste"
                + " | Descarga para Android · 1,5 GB | Instalar | Ver el sitio del juego");
        phone.back();
        phone.tap("Biblioteca");
        phone.tap("Mate Cósmico");
        sees("No hace falta instalarlo: se juega en el navegador. | Jugar en el navegador | Ver el sitio del juego");
    }

    @Test public void gameActionsOpenTheGameItsDownloadOrItsSite() throws Exception {
        phone = new Phone(hub.address());
        // Faro Norte is installed at version code 11, while the offered download is named for 12,
        // so Faro Norte shows as ready to update.
        phone.install("com.garreza.brasas", 14, "1.4.0");
        phone.install("com.garreza.faronorte", 11, "1.1.0");
        phone.open();
        sees("Listo para actualizar");
        phone.tap("Actualizar");
        assertEquals("navegador " + hub.address() + "descargas/faro-norte-12.apk", lastOpened());
        // Android downloads go to the browser, and the notice explains that Android asks for
        // confirmation afterwards.
        assertEquals("Tu navegador baja Faro Norte. Al terminar, Android te pide confirmar la instalación.", phone.notice());
        phone.tap("Brasas");
        phone.tap("Jugar");
        assertEquals("app com.garreza.brasas", lastOpened());
        // Launching a game records its id in social.playing, including for browser games, as the
        // later check for mate-cosmico shows.
        assertEquals("brasas", phone.app.social.playing);
        signIn("Ana");
        phone.tap("Mate Cósmico");
        phone.tap("Jugar en el navegador");
        // Once signed in, browser play goes through the game's start address with a query string.
        // This is built asynchronously, hence the wait.
        assertTrue(phone.until(() -> lastOpened().startsWith("pestaña " + hub.address() + "juegos/mate-cosmico/api/chavito/start?")));
        assertEquals("mate-cosmico", phone.app.social.playing);
        phone.tap("Sombra");
        phone.tap("Ver el sitio del juego");
        assertEquals("pestaña " + hub.address() + "juegos/sombra", lastOpened());
    }

    /**
     * Without sign-in, the direct playUrl opens. With sign-in, the start address is used only
     * while it lies under the catalog's origin for the game. With the origin moved to /otro, or
     * with the game missing from the catalog, play falls back to the direct address.
     */
    @Test public void aLaunchGrantCountsOnlyUnderTheGameOrigin() throws Exception {
        open();
        phone.tap("Mate Cósmico");
        phone.tap("Jugar en el navegador");
        String direct = "pestaña " + hub.address() + "juegos/mate-cosmico/jugar";
        assertEquals(direct, lastOpened());
        signIn("Ana");
        hub.catalog(catalog().replace("\"origin\": \"{hub}/juegos/mate-cosmico\"", "\"origin\": \"{hub}/otro\""));
        phone.tap("Jugar en el navegador");
        // The last address is the same before and after, so the wait counts opened entries to know
        // that the tap has been handled.
        assertTrue(phone.until(() -> phone.opened.size() == 3));
        assertEquals(direct, lastOpened());
        hub.catalog("{\"games\":[]}");
        phone.tap("Jugar en el navegador");
        assertTrue(phone.until(() -> phone.opened.size() == 4));
        assertEquals(direct, lastOpened());
    }

    @Test public void untrustedAddressesAreNotOpened() {
        // lejos.test is outside the trusted domains, and lumbreplay.example is given over plain
        // http. Neither kind of address may be opened.
        hub.catalog("{\"games\":[{\"id\":\"lejos\",\"name\":\"Lejos\",\"origin\":\"https://lejos.test\",\"platforms\":[\"android\"],"
                + "\"downloads\":[{\"platform\":\"android\",\"url\":\"https://lejos.test/a.apk\",\"versionCode\":1}]},"
                + "{\"id\":\"web\",\"name\":\"Web\",\"origin\":\"https://lejos.test\",\"playUrl\":\"https://lejos.test/jugar\",\"platforms\":[\"web\"]},"
                + "{\"id\":\"sitio\",\"name\":\"Sitio\",\"origin\":\"http://lumbreplay.example\"}]}");
        open();
        // The untrusted download address is treated as no Android download at all.
        phone.tap("Instalar");
        assertEquals("Este juego todavía no tiene descarga para Android.", phone.notice());
        phone.tap("Web");
        phone.tap("Jugar en el navegador");
        assertEquals("No pudimos abrir Web.", phone.notice());
        phone.tap("Sitio");
        phone.tap("Ver el sitio del juego");
        assertEquals("No pudimos abrir esa dirección.", phone.notice());
        // Every refusal happens before anything is launched.
        assertTrue(phone.opened.isEmpty());
    }

    @Test public void coverArtComesFromDataAndTrustedAddresses() throws Exception {
        // New ids: the covers other tests drew stay in the app's memory cache.
        hub.catalog(catalog().replace("\"id\": \"rayo\"", "\"id\": \"rayo-arte\"")
                .replace("\"id\": \"mate-cosmico\"", "\"id\": \"mate-arte\""));
        open();
        String url = hub.address() + "arte/mate-cosmico.png";
        StringBuilder name = new StringBuilder("arte-");
        // Recomputes the cache file name: arte- followed by the hex SHA-1 of the image address,
        // then .img.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes())) name.append(String.format("%02x", b));
        File cached = new File(phone.app.getCacheDir(), name + ".img");
        assertTrue(phone.until(() -> cached.length() > 0));
        assertTrue(phone.until(() -> art("Rayo. Disponible para Android").getDrawable() != null));
        assertTrue(phone.until(() -> art("Mate Cósmico. Se juega en el navegador").getDrawable() != null));
        // Sombra has no art, so its image stays empty while its background is still set.
        assertNull(art("Sombra. Disponible para Windows").getDrawable());
        assertNotNull(art("Sombra. Disponible para Windows").getBackground());
    }

    /**
     * Finds a tile by its content description, then takes the first child of the tile's first
     * child as the cover. Any change to the tile's view nesting breaks this lookup.
     */
    private ImageView art(String tile) {
        ArrayList<View> found = new ArrayList<>();
        phone.activity().getWindow().getDecorView().findViewsWithText(found, tile, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (ImageView) ((ViewGroup) ((ViewGroup) found.get(0)).getChildAt(0)).getChildAt(0);
    }
}
