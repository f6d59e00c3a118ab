/*
 * Runs SntpClient under Robolectric against the real network: the host from the service_ntp_host
 * resource must answer within 5000 ms, and a name that cannot resolve must give false.
 */
package io.gapps.engine.utils.sntp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.gapps.engine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {

    @Test
    public void chronyGivesTheNetworkTime() {
        SntpClient client = new SntpClient();
        String host = RuntimeEnvironment.getApplication().getString(R.string.service_ntp_host);

        assertTrue(client.requestTime(host, 5000));
        assertTrue(Math.abs(client.getOffset() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void aHostThatDoesNotResolveGivesNoTime() {
        // The .invalid top-level domain is reserved never to resolve, so this fails at lookup
        // without any reply from the network.
        assertFalse(new SntpClient().requestTime("no-such-host.invalid", 2000));
    }
}
