/*
 * Tests the subscription-expiry check in two ways: once through a real Mobile.User.Summary round
 * trip to the test servers, then by parsing built summaries whose expiry lies a chosen number of
 * days from now. The callback receives a message, or null when no warning is due.
 */
package com.jalteren.lib.connectedservices.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsanex.racc.Host;
import com.jalteren.lib.LibHost;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;
import server.Servers;

/** The subscription-expiry check: a message when the subscription ends within 28 days. */
@RunWith(HostRunner.class)
public class UserSummaryTest {

    @BeforeClass
    public static void servers() throws Exception {
        Servers.start();
    }

    @Test
    public void theCheckAsksTheUserSummaryAndIsQuietForAYearAhead() throws Exception {
        LibHost.signIn();
        final List<String> heard = new ArrayList<String>();
        // The callback only records what it is given, so the test can count the calls and read the
        // message.
        UserSummary.requestSubscriptionExpireCheck(message -> heard.add(message));
        Host.run(500);
        List<Servers.Request> sent = Servers.received("/MobileGateway/");
        assertTrue(sent.get(sent.size() - 1).query.contains("action=Mobile.User.Summary"));
        // Exactly one callback is expected for each check.
        assertEquals(1, heard.size());
        assertNull(heard.get(0));   // the replacement's subscriptions run a year from registration
    }

    /** The summary the server would send for a subscription whose expiry is the given days from now. */
    static UserSummary expiringIn(double days) {
        // Formats the expiry in UTC with the same pattern the XML dates use, so the parsed date is
        // the moment computed here.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Days become milliseconds before they are added; 10.5 days is 907200000 ms, and the cast
        // drops any fraction of a millisecond.
        String expiry = format.format(new Date(System.currentTimeMillis() + (long) (days * 86400000L)));
        String xml = "<Jalteren statusId=\"0\"><User displayName=\"a\"><Incidents confirmed=\"0\" denied=\"0\" submitted=\"0\""
                + " ranking=\"1\"/><Subscription startDate=\"2024-01-01T00:00:00Z\" endDate=\"" + expiry
                + "\" expiryDate=\"" + expiry + "\"/></User></Jalteren>";
        // Runs the built XML through UserSummary's own parser and takes the first entity it
        // yields.
        List<CsEntity> parsed = CsEntity.build(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                new UserSummary.XmlParser());
        return (UserSummary) parsed.get(0);
    }

    @Test
    public void aSubscriptionEndingWithin28DaysGivesItsMessage() {
        // Sixty days out lies past the 28-day window, so there is no message.
        assertNull(expiringIn(60).getDaysToExpiration());
        UserSummary soon = expiringIn(10.5);
        assertFalse(soon.isExpired());
        // 10.5 days reads as 10 days, so part days are dropped; by the time the check runs
        // slightly less than 10.5 remains, which still gives 10.
        assertEquals("10 days", soon.getDaysToExpiration());
        UserSummary over = expiringIn(-1);
        assertTrue(over.isExpired());
        // A past expiry counts as expired and still yields a message.
        assertNotNull(over.getDaysToExpiration());
    }
}
