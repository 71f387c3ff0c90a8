/*
 * Unit tests for PortalAddress.parse, which takes a typed portal address and an admin path. One
 * case shows trimming, lower-casing, an added https scheme, stripped slashes and the endpoint
 * built from both parts; a blank path falls back to "admin". The others list addresses and paths
 * that must throw IllegalArgumentException.
 */
package com.sellelio.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sellelio.companion.network.PortalAddress;

import org.junit.Test;

/** The address rules every request rests on: what is normalised and what is refused. */
public class PortalAddressTest {

    @Test
    public void normalisesWhatWasTyped() {
        PortalAddress a = PortalAddress.parse("  Shop.Example:8443/ ", "/shop/admin/");
        assertEquals("https://shop.example:8443", a.baseUrl);
        assertEquals("shop/admin", a.adminPath);
        assertEquals("https://shop.example:8443/shop/admin/companion", a.endpoint());
        assertEquals("admin", PortalAddress.parse("https://shop.example", " ").adminPath);
    }

    @Test
    public void refusesWhatIsNoSecurePortalAddress() {
        for (String bad : new String[] {"", "http://shop.example", "ftp://shop.example", "https://shop.example/admin",
                "https://shop.example?x=1", "https://user@shop.example", "https://shop.example:0", "https://"}) {
            // The bad value is passed as the assertion message, so a failure names the case that
            // was accepted.
            assertThrows(bad, IllegalArgumentException.class, () -> PortalAddress.parse(bad, "admin"));
        }
    }

    @Test
    public void refusesAdminPathsThatChangeThePage() {
        for (String bad : new String[] {"a//b", "../admin", "ad min", "admin?x"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> PortalAddress.parse("shop.example", bad));
        }
    }
}
