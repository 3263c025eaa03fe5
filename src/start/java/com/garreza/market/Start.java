/*
 * The start: the app under Robolectric, started as Android starts it (the manifest's App, then
 * MainActivity by its launcher intent) with the hub setting ("pruebas"/"hub") at the hub given
 * first; then the steps given after it, printing after each what a person would see.
 *
 *   mvn -q test-compile exec:java -Dexec.args="http://127.0.0.1:8080/ 'tocar Entrar' 'confirmar Ana'"
 *
 * Steps (the phone is set up by the ones before the first other step, then the app opens):
 *   tocar TEXTO            tap the view with that text or description (dialog buttons, list items)
 *   mantener TEXTO         long press
 *   escribir PISTA=TEXTO   type into the field with that hint
 *   deslizar TEXTO=N       move the slider with that description to N
 *   atras                  the back key
 *   esperar SEGUNDOS       the app runs for a while
 *   fondo / volver         the person goes to another app / comes back
 *   recrear                Android recreates the activity (a rotation)
 *   confirmar NOMBRE       in the browser, the person confirms the last sign-in page as NOMBRE
 *   rechazar               in the browser, the person refuses it
 *   instalar PAQUETE CODIGO [VERSION]   the phone has that app at that version
 *   permitir-burbuja       the person allows drawing over other apps
 *   negar-permisos         the person refuses the next permission request
 *   burbuja [DX DY]        taps (or drags) the call's bubble
 *   notificacion TITULO    taps a notification, or a notification's action, by its title
 *   enlace URI             opens a link such as chavitolauncher://play/rayo
 *   intento CLAVE=VALOR…   an intent with these extras reaches the app (its test options)
 *   captura ARCHIVO.png    saves the screen as a picture
 */
package com.garreza.market;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // Robolectric loads this class again in its own sandbox: the steps travel as a property.
        System.setProperty("arranque.pasos", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("arranque.pasos", "").split("\n");
        if (args[0].isEmpty()) throw new IllegalArgumentException("Falta la dirección del hub, como http://127.0.0.1:8080/");
        Phone phone = new Phone(args[0]);
        boolean open = false;
        for (int i = 1; i <= args.length; i++) {
            String step = i < args.length ? args[i].trim() : "";
            String verb = step.split(" ")[0], rest = step.substring(verb.length()).trim();
            if (!open && !verb.equals("instalar") && !verb.equals("permitir-burbuja")) {
                phone.open();
                phone.pass(2);
                System.out.print("> (abre la app)\n" + phone.report());
                open = true;
            }
            if (step.isEmpty()) break;
            play(phone, verb, rest, open);
            if (!verb.equals("esperar")) phone.pass(1);
            System.out.print("> " + step + "\n" + phone.report());
        }
        phone.close();
    }

    private static void play(Phone phone, String verb, String rest, boolean open) throws Exception {
        String[] words = rest.split(" ");
        switch (verb) {
            case "tocar" -> phone.tap(rest);
            case "mantener" -> phone.longPress(rest);
            case "escribir" -> phone.type(rest.substring(0, rest.indexOf('=')), rest.substring(rest.indexOf('=') + 1));
            case "deslizar" -> phone.slide(rest.substring(0, rest.lastIndexOf('=')),
                    Integer.parseInt(rest.substring(rest.lastIndexOf('=') + 1)));
            case "atras" -> phone.back();
            case "esperar" -> phone.pass(Double.parseDouble(rest));
            case "fondo" -> phone.leave();
            case "volver" -> phone.comeBack();
            case "recrear" -> phone.recreate();
            case "confirmar" -> phone.confirmSignIn(rest);
            case "rechazar" -> phone.refuseSignIn();
            case "instalar" -> {
                if (open) phone.leave();
                phone.install(words[0], Long.parseLong(words[1]), words.length > 2 ? words[2] : words[1]);
                if (open) phone.comeBack();
            }
            case "permitir-burbuja" -> phone.allowOverlay();
            case "negar-permisos" -> phone.refuseNextPermission();
            case "burbuja" -> phone.bubble(words[0].isEmpty() ? 0 : Integer.parseInt(words[0]),
                    words.length > 1 ? Integer.parseInt(words[1]) : 0);
            case "notificacion" -> phone.tapNotification(rest);
            case "enlace" -> phone.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
            case "intento" -> {
                Intent intent = new Intent(phone.app, MainActivity.class);
                for (String pair : words) {
                    String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
                    if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
                    else intent.putExtra(key, value);
                }
                phone.deliver(intent);
            }
            case "captura" -> phone.capture(rest);
            default -> throw new IllegalArgumentException("Paso desconocido: " + verb);
        }
    }
}
