/*
 * Tests the REST service's login and crash SMS against a local ride server that is started before
 * each test and stopped after it. Each test first subscribes to one broadcast action, then calls
 * the bound service. It waits on the main looper until that broadcast arrives, and then checks
 * either the broadcast's extras or the SMS the server recorded. The user added in setup supplies
 * the expected id and token, and user() carries the same token into the SMS request.
 */
package com.lanravik.cosmo_bike_android.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanravik.cosmo_bike_android.TestServices;
import com.lanravik.cosmo_bike_android.model.Contact;
import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.server.LocalServer;
import com.lanravik.cosmo_bike_android.server.RideApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CosmoRestServiceTest {

    private RideApiServer server;
    private RideApiServer.User ann;
    private CosmoRestService.LocalBinder rest;

    @Before
    public void start() throws Exception {
        // A new server per test, stopped in stop(), keeps users and recorded SMS from leaking
        // between tests.
        server = LocalServer.start(RuntimeEnvironment.getApplication());
        ann = server.addUser("ann@example.com", "secret12");
        rest = TestServices.bind(CosmoRestService.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loginAnswersTheUserWithIdAndToken() {
        // The list is subscribed before login is called, so a broadcast sent quickly is not lost.
        List<Intent> got = TestServices.broadcasts(CosmoRestService.USER_DATA_ACTION);
        rest.login("ann@example.com", "secret12");
        // Only the first broadcast is read, once the list holds at least one.
        LocalServer.idleUntil(() -> !got.isEmpty());

        UserConnected user = (UserConnected) got.get(0).getSerializableExtra(CosmoRestService.USER_LOGGUED);
        assertEquals(ann.id, user.getId());
        assertEquals(ann.token, user.getToken());
    }

    @Test
    public void wrongPasswordGivesTheServersText() {
        List<Intent> got = TestServices.broadcasts(CosmoRestService.USER_ERROR_ACTION);
        rest.login("ann@example.com", "wrong");
        LocalServer.idleUntil(() -> !got.isEmpty());

        assertEquals("Wrong e-mail or password", got.get(0).getStringExtra(CosmoRestService.USER_ERROR_MESSAGE));
    }

    @Test
    public void crashSmsReachesOnlyContactsWithTheAlertOn() {
        List<Intent> got = TestServices.broadcasts(CosmoRestService.SEND_SMS_ACTION);
        // Only the first contact has the alert on. Its number "0033 6 12 34 56 78" should reach
        // the server as "+33612345678", and the sender "Zoé O'Neil" as "Zoe ONeil", the same
        // cleaning FormatUtilsTest checks.
        rest.crashSms(user(), Arrays.asList(contact("0033 6 12 34 56 78", true), contact("+33698765432", false)),
                "17/12/2025 10:00", 48.85, 2.35);
        LocalServer.idleUntil(() -> !got.isEmpty());

        // The server's own record of sent messages is the evidence; the broadcast only marks that
        // the request finished.
        List<RideApiServer.Sms> sms = server.sms();
        assertEquals(1, sms.size());
        assertEquals("+33612345678", sms.get(0).to);
        assertEquals("Zoe ONeil", sms.get(0).from);
        assertTrue(sms.get(0).text.contains("17/12/2025 10:00"));
    }

    @Test
    public void crashSmsWithNoAlertContactSendsNone() {
        // With no contact alerted, the service answers with this separate action, so the test
        // waits on it instead of SEND_SMS_ACTION.
        List<Intent> got = TestServices.broadcasts(CosmoRestService.SEND_SMS_NO_CONTACT_ACTION);
        rest.crashSms(user(), Arrays.asList(contact("+33698765432", false)), "17/12/2025 10:00", 48.85, 2.35);
        LocalServer.idleUntil(() -> !got.isEmpty());

        assertTrue(server.sms().isEmpty());
    }

    /**
     * Has names and token but no id; the accent and apostrophe exercise the name cleaning.
     */
    private UserConnected user() {
        UserConnected user = new UserConnected();
        user.setFirstName("Zoé");
        user.setLastName("O'Neil");
        user.setToken(ann.token);
        return user;
    }

    private static Contact contact(String phone, boolean crashAlert) {
        Contact contact = new Contact();
        contact.setPhone(phone);
        contact.setCrashNotificationEnabled(crashAlert);
        return contact;
    }
}
