/*
 * Checks LicenseChecker.fetchLicense twice: against the licence service named in the app's
 * resources, and against a port with nothing listening, where it must give null rather than throw.
 */
package io.gapps.engine.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.gapps.engine.R;
import io.gapps.engine.main.license.License;

import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    private static final String CODE = "ABCDEFGHIJ0123456789";

    @Test
    public void theStandInsRefusalGivesALicenceWithABlankHash() throws Exception {
        String service = RuntimeEnvironment.getApplication().getString(R.string.service_check_license_url);

        // The code goes both at the end of the URL and in as the second argument.
        License license = new LicenseChecker().fetchLicense(new URL(service + CODE), CODE);

        // An answer without a hash still gives a License, with the hash empty.
        assertEquals("", license.getHash());
    }

    @Test
    public void aServerThatIsNotThereGivesNull() throws Exception {
        int port;
        // Binding to port 0 lets the system pick a free port. Closing the socket at once leaves
        // that port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        assertNull(new LicenseChecker().fetchLicense(new URL("https://localhost:" + port + "/licenses/" + CODE), CODE));
    }
}
