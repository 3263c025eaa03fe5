/*
 * Checks Catalog's rules directly, without a hub: version comparison, stripping test wording from
 * the texts players see, a game's status and action as its platforms, download and installed
 * version change, and the reading of a saved catalogo.json from the app's files directory.
 */
package com.garreza.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the game jobs rest on: versions, player texts, a game's state and the catalog's reading. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * Only the numbers count: 1.2 equals 1.2.0, -beta is ignored so 2.0.2 is below 2.0.10 because
     * 2 is less than 10, v10 is above 9, and 1234567890 compares equal to 123456789.
     */
    @Test public void versionsCompareByNumbersOnly() {
        assertEquals(0, Catalog.compareVersions("1.2", "1.2.0"));
        assertEquals(-1, Catalog.compareVersions("2.0.2-beta", "2.0.10"));
        assertEquals(1, Catalog.compareVersions("v10", "9"));
        assertEquals(0, Catalog.compareVersions("1234567890", "123456789"));
    }

    @Test public void playerTextDropsTestMarks() {
        // Marks go only as separate words or phrases: a leading BETA · or "en desarrollo:", a
        // prototype sentence replaced by the game's own line, and a test-version warning; BETALAND
        // keeps every letter.
        assertEquals("Puzles", Catalog.playerText("BETA · Puzles"));
        assertEquals("Sigilo", Catalog.playerText("en desarrollo: Sigilo"));
        assertEquals("Táctica y sigilo para Windows.", Catalog.playerText("Prototipo jugable de Chavito Games para Windows."));
        assertEquals("Puzles.", Catalog.playerText("Versión de prueba: puede tener errores. Puzles."));
        assertEquals("BETALAND", Catalog.playerText("BETALAND"));
    }

    @Test public void actionFollowsInstallAndPlatforms() {
        // A blank game points to the site and comes soon; windows changes only the status, web
        // switches the action to WEB, an Android download installs, an older installed code
        // updates and an equal code plays.
        Catalog.Game game = new Catalog.Game();
        assertEquals(Catalog.SITE, game.action());
        assertEquals("Próximamente en Android", game.status());
        game.windows = true;
        assertEquals("Disponible para Windows", game.status());
        game.web = true;
        assertEquals(Catalog.WEB, game.action());
        game.android = true;
        game.apk = new Catalog.Download();
        game.apk.versionCode = 12;
        assertEquals(Catalog.INSTALL, game.action());
        assertEquals("Instalar", game.actionLabel());
        game.installed = true;
        game.installedCode = 11;
        assertEquals(Catalog.UPDATE, game.action());
        assertEquals("Listo para actualizar", game.status());
        game.installedCode = 12;
        assertEquals(Catalog.PLAY, game.action());
        assertEquals("Listo para jugar", game.status());
    }

    @Test public void withoutVersionCodeTheVersionNamesDecide() {
        Catalog.Game game = new Catalog.Game();
        game.installed = true;
        game.apk = new Catalog.Download();
        game.apk.version = "1.10";
        game.installedVersion = "1.9.3";
        assertTrue(game.updateAvailable());
        // An empty installed version name means no update, and once both version codes are set
        // they decide over the names.
        game.installedVersion = "";
        assertFalse(game.updateAvailable());
        game.installedVersion = "1.9.3";
        game.apk.versionCode = 5;
        game.installedCode = 5;
        assertFalse(game.updateAvailable());
    }

    @Test public void savedCatalogIsReadWithItsRules() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Files.write(new File(app.getFilesDir(), "catalogo.json").toPath(), ("{\"launcher\":{\"android\":{\"version\":\"2.0.10\"}},"
                + "\"games\":[{\"id\":\"Mal Id\"},{\"id\":\"x\"},"
                + "{\"id\":\"mi-juego\",\"androidPackage\":\"Com.Mal\",\"platforms\":[\"web\",\"android\"],\"requiresInstalled\":true,"
                + "\"downloads\":[{\"platform\":\"android\",\"versionCode\":7,\"url\":\"a\"},{\"platform\":\"android\",\"versionCode\":9,\"url\":\"b\"},"
                + "{\"platform\":\"android\",\"versionCode\":9,\"url\":\"c\"},{\"platform\":\"windows\",\"versionCode\":99,\"url\":\"d\"}]},"
                + "{\"id\":\"web-1\",\"androidPackage\":\"com.otro.web\",\"platforms\":[\"web\"],\"playUrl\":null}]}")
                .getBytes(StandardCharsets.UTF_8));
        Catalog catalog = new Catalog(app);

        assertEquals(2, catalog.games().size());
        Catalog.Game mine = catalog.find("mi-juego");
        assertEquals("com.garreza.mijuego", mine.pkg);
        assertFalse(mine.web);
        assertTrue(mine.android);
        assertEquals("b", mine.apk.url);
        Catalog.Game web = catalog.find("web-1");
        assertEquals("com.otro.web", web.pkg);
        assertTrue(web.web);
        assertNull(web.playUrl);
        assertTrue(catalog.appUpdateAvailable());
    }
}
