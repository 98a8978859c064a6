/*
 * Logs in to the panel server through HTTPSClient over plain HTTP. It then shows that after three
 * wrong passwords, even the right one is refused with a limit error.
 */
package Application;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Application.v2.Context;
import Application.v2.DebugUtils;
import Application.v2.exceptions.LogInDataException;
import Application.v2.exceptions.LogInLimitOutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LoginIT {

    private final Hosts hosts = new Hosts();

    @AfterEach
    void stopHosts() throws Exception {
        hosts.stopAll();
    }

    @Test
    void panelAcceptsRefusesAndThenLimitsLogins() throws Exception {
        DebugUtils.getInstance(new Context());
        int port = hosts.startPanel();
        HTTPSClient client = new HTTPSClient("127.0.0.1", String.valueOf(port), 5000, false, true,
                "1.6.3", "TachoCardAuthorizer", null, "PL");

        client.logInRequest(Hosts.USER, Hosts.PASSWORD.toCharArray());
        assertTrue(client.isLoggedIn());

        // Each wrong password raises LogInDataException. After the third, the correct password
        // gets LogInLimitOutException instead of a login.
        for (int attempt = 0; attempt < 3; attempt++) {
            assertThrows(LogInDataException.class, () -> client.logInRequest(Hosts.USER, "wrong".toCharArray()));
        }
        assertThrows(LogInLimitOutException.class, () -> client.logInRequest(Hosts.USER, Hosts.PASSWORD.toCharArray()));
    }
}
