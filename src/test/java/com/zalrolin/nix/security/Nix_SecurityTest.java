/*
 * Robolectric checks of Nix_Crypto.md5 and of the runtime permission helper.
 */
package com.zalrolin.nix.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** MD5 and runtime permissions. */
@RunWith(RobolectricTestRunner.class)
public class Nix_SecurityTest {

    @Test
    public void md5EmHexadecimalComZeros() {
        // Digests are 32 lowercase hex digits with each byte zero-padded, as the 01 in the first
        // one shows; the charset argument chooses how the text becomes bytes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Nix_Crypto.md5("abc"));
        assertEquals("ae4a7803202641a834921dad2d15bb2c", Nix_Crypto.md5("ação", "ISO-8859-1"));
    }

    @Test
    public void permissaoNegadaEPedidaDepoisConcedida() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The permission is not yet granted, so the call returns false and requests it with the
        // given code.
        assertFalse(Nix_PermissionHelper.checkAndRequestPermissions(activity, 7, Manifest.permission.CAMERA));
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, pedido.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, pedido.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(Nix_PermissionHelper.checkPermissions(activity, 8, true, Manifest.permission.CAMERA));
        // Once granted, the check returns true without a new request, so the last request is still
        // the one with code 7.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
