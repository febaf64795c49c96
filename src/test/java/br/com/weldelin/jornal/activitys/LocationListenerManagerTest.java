/*
 * Tests that the phone's position reaches the push registration. With an FCM token stored, the
 * main screen asks for fine location. The test grants it in the shadow, passes the result back by
 * hand, and then simulates a GPS fix. It waits until the test server holds the registration for
 * that token with the city from reverse geocoding. It then checks the combined place string, the
 * latitude sent to reverse.php, the stored neighbourhood and the longitude kept by
 * LocationListenerManager.
 */
package br.com.weldelin.jornal.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;


import hospedeiro.Telefone;

/** The phone's position becomes the place of the push registration. */
public class LocationListenerManagerTest extends JornalTeste {

    @Test
    public void posicaoViraLugarNoRegistroDoPush() {
        GS_Configs.setStringForKey("fcm_token", "fcm-local"); // the token FCM gave this phone
        MenuFeedActivity principal = Telefone.abrirApp(WelcomeActivity.RESULT_VISITANTE);

        // The permission request the main screen made when it started. Its first entry must be
        // fine location.
        ShadowActivity.PermissionsRequest pedido = shadowOf(principal).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedido.requestedPermissions[0]);
        // The grant goes into the shadow application first so permission checks pass.
        // onRequestPermissionsResult is then called directly, because Robolectric shows no
        // permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        principal.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-29.6449);
        aqui.setLongitude(-51.0058);
        aqui.setAccuracy(5);
        // Setting the time and the elapsed realtime to now makes the simulated fix a complete,
        // current one.
        aqui.setTime(System.currentTimeMillis());
        aqui.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(aqui);

        Telefone.esperar(() -> servidor.dispositivosPush().containsKey("fcm-local")
                && "Campo Verde".equals(servidor.dispositivosPush().get("fcm-local").get("usuario_cidade")));
        // The place string joins country, state, city and neighbourhood with underscores, in that
        // order.
        assertEquals("Brasil_Rio Grande do Sul_Campo Verde_Vila Nova", servidor.dispositivosPush().get("fcm-local").get("usuario_local"));
        assertEquals("-29.6449", servidor.ultimaRequisicao("reverse.php").get("lat"));
        assertEquals("Vila Nova", GS_Configs.getStringForKey("revgeocoding_bairro"));
        // The manager keeps the longitude as the same decimal string the fix carried.
        assertEquals("-51.0058", LocationListenerManager.getInstance().getLongitude());
    }
}
