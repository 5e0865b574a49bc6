/*
 * Holds a user's subscription start, end and expiry dates, read from a server XML reply, and
 * answers whether the subscription is about to lapse. requestSubscriptionExpireCheck submits a
 * UserSummary request, and the nested XmlParser parses the reply. The parser fills one UserSummary
 * from the attributes of Subscription elements. The callback then takes the first parsed entity
 * and passes getDaysToExpiration's result to the listener. Every expiry check reads
 * mSubscripExpireDate, so it needs a reply that carried an expiryDate attribute.
 */
package com.jalteren.lib.connectedservices.entities;

import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UserSummary extends CsEntity {
    /**
     * Window in days within which getDaysToExpiration returns a message instead of null.
     */
    public static final int DAYS_28 = 28;

    private static final String TIMEZONE_UTC = "UTC";

    /**
     * Set only by XmlParser.startElement; each date stays null when its attribute is missing from
     * the reply.
     */
    Date mSubscripStartDate;
    Date mSubscripEndDate;
    Date mSubscripExpireDate;

    @Override
    public EntityXmlParser getXmlParser() {
        return new XmlParser();
    }

    /**
     * True once the expiry instant is earlier than the current instant; a Date holds an absolute
     * instant, so the UTC calendar in getNow does not shift the comparison.
     */
    public boolean isExpired() {
        Date now = getNow();

        // 1 is before 2
        return mSubscripExpireDate.before(now);
    }

    /**
     * Adds days to now on a UTC calendar, which has no daylight-saving shifts, so the limit is
     * exactly days times 24 hours ahead; with 28 that is 2,419,200,000 ms. An expiry already in
     * the past also counts as within the window.
     */
    public boolean willExpire(int days) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE_UTC));
        c.add(Calendar.DATE, days);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone(TIMEZONE_UTC));

        // 1 is before 2
        return mSubscripExpireDate.before(c.getTime());
    }

    public String getDaysToExpiration() {
        // Milliseconds left, negative once the expiry has passed; dividing by 60000 gives minutes,
        // so 3 days (259,200,000 ms) becomes 4320.
        long ms = mSubscripExpireDate.getTime() - System.currentTimeMillis();

        TrafficDebug.logVomit("expiration time", mSubscripExpireDate, mSubscripExpireDate.getTime(), System.currentTimeMillis(), ms);
        TrafficDebug.logVomit("expiration msg", Utility.getHumanReadableTimeBrief((int)(ms / 60000)));

        // Null unless the expiry falls within DAYS_28 days of now.
        return willExpire(DAYS_28) ? Utility.getHumanReadableTimeBrief((int)(ms / 60000)) : null;
    }

    private Date getNow() {
        return Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE_UTC)).getTime();
    }

    public interface ISubscriptionExpireListener {
        /**
         * Called with the result of the subscription check.
         * @param messageToDisplay - the time-to-expire message if the subscription expires within 28 days, otherwise null.
         */
        void onSubscriptionCheck(String messageToDisplay);
    }

    public static void requestSubscriptionExpireCheck(final ISubscriptionExpireListener subscriptionExpireListener) {
        CsEntityOperation userOp = new CsEntityOperation(UserSummary.XmlParser.class, new CsEvent.EventHandler() {
            @Override
            public void onCsEvent(CsEvent csEvent) {
                Object obj = csEvent.obj;
                if(csEvent.EventStatus == CsEvent.Status.Success && obj != null) {
                    @SuppressWarnings("unchecked")
                    UserSummary userSummary = (UserSummary) ((ArrayList<CsEntity>) obj).get(0);

                    subscriptionExpireListener.onSubscriptionCheck(userSummary.getDaysToExpiration());
                } else { // error getting the msg
                    // A failed request and a subscription that is not near expiry both reach the
                    // listener as null.
                    subscriptionExpireListener.onSubscriptionCheck(null);
                }
            }
        });

        userOp.submit(new CsRequest(CsRequest.Type.UserSummary));
    }


    /** Collect all the XML information into this class. */
    static class XmlParser extends EntityXmlParser {
        private static final String ELEM_SUBSCRIPTION   = "Subscription";

        private static final String ATTR_STARTDATE      = "startDate";
        private static final String ATTR_ENDDATE        = "endDate";
        private static final String ATTR_EXPIRYDATE     = "expiryDate";

        /**
         * One entity per parser; each matching element writes into this same instance, so a later
         * Subscription element overwrites any date attributes it carries.
         */
        private CsEntity mUserSummary = new UserSummary();

        @Override
        public CsEntity getCsEntity() {
            return mUserSummary;
        }

        @Override
        public List<CsEntity> getCsEntityList() {
            // A fresh one-element list on each call, wrapping the same entity.
            ArrayList<CsEntity> CsEntityList = new ArrayList<CsEntity>();
            CsEntityList.add(mUserSummary);
            return CsEntityList;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            // The element name is matched case-insensitively against localName; all other elements
            // are ignored.
            if(localName.equalsIgnoreCase(ELEM_SUBSCRIPTION)) {
                String startDateString = attributes.getValue(ATTR_STARTDATE);
                String endDateString = attributes.getValue(ATTR_ENDDATE);
                String expiryDateString = attributes.getValue(ATTR_EXPIRYDATE);

                UserSummary userSummaryInstance = ((UserSummary)mUserSummary);

                if (startDateString != null){
                    userSummaryInstance.mSubscripStartDate = Utility.parseTimeToDate(startDateString, "yyyy-MM-dd'T'HH:mm:ssZ");
                }
                if (endDateString != null){
                    userSummaryInstance.mSubscripEndDate = Utility.parseTimeToDate(endDateString, "yyyy-MM-dd'T'HH:mm:ssZ");
                }
                if (expiryDateString != null){
                    userSummaryInstance.mSubscripExpireDate = Utility.parseTimeToDate(expiryDateString, "yyyy-MM-dd'T'HH:mm:ssZ");
                }
            }
        }
    }
}
