/*
 * Holds one incident from an XML feed, with its position, times, delays, road text, location codes
 * and optional community report, and builds these objects through the nested SAX handler
 * IncidentXmlParser. The handler creates an Incident when an Incident element starts, fills it
 * from the attributes and text of later child elements, and stores it in its list when the
 * Incident element ends, so callers read results only after the parse has finished. The same
 * fields travel through an Android Parcel in one fixed order that the Parcel constructor and
 * writeToParcel must both keep. Equality and hashing use only the id, compareTo ranks
 * user-generated incidents first, and convertToIncidentObject maps an incident onto an
 * IncidentObject with formatted times.
 */
package com.jalteren.lib.connectedservices.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Incident extends CsEntity implements Parcelable, Comparable<Incident>
{
    public long id;
    public String version;
    public int type;
    public int severity;
    public int eventCode;
    public double latitude;
    public double longitude;
    public String impacting;
    /**
     * Milliseconds from Utility.parseTimeToMs; getReportTimeString subtracts it from the server
     * time in milliseconds.
     */
    public long startTime;
    public long endTime;
    public String eventText;
    public String shortDesc;
    public String fullDesc;
    /**
     * Delay minutes and distance come from the DelayImpact element's attributes and stay 0 when
     * that element is absent.
     */
    public float delayFromTypicalMinutes;
    public float delayFromFreeFlowMinutes;
    public float delayDistance;
    public String direction;
    public String roadName;
    public String crossroad1;
    public String crossroad2;
    
    /**
     * TMC codes read from the 'TMC' XML elements of the incident.
     */
    public ArrayList<TMC> TMCs = new ArrayList<>();
    
    /**
     * Stays null unless a Community element was parsed or the parcel carried its flag;
     * isUserGenerated needs it non-null.
     */
    public Community mCommunity = null;
    
    public static class TMC
    {
        /**
         * Raw value of the TMC element's 'code' attribute, null when that attribute is missing.
         */
        public String code;
    }
    
    public static class Community
    {
        public String accuracy;
        public String displayName;
        public String trustLevel;
    }
    
    public Incident()
    {
    }
    
    /**
     * Copies the fields an IncidentObject needs; community fields are copied only when
     * isUserGenerated holds, so an incident with a partial Community leaves those IncidentObject
     * fields untouched.
     */
    public static IncidentObject convertToIncidentObject(Incident incident)
    {
        IncidentObject incObj = new IncidentObject();
        if (incident.isUserGenerated())
        {
            incObj.accuracy = incident.mCommunity.accuracy;
            incObj.contributorName = incident.mCommunity.displayName;
            incObj.contributorTrustLevel = incident.mCommunity.trustLevel;
        }
        
        incObj.eventText = incident.eventText;
        incObj.fullDesc = incident.fullDesc;
        incObj.shortDesc = incident.shortDesc;
        // The cast to int keeps only the low 32 bits of the long id, so ids above
        // Integer.MAX_VALUE come out changed.
        incObj.id = (int)incident.id;
        
        // Times go back from milliseconds into the service's text format through
        // Utility.getCsTimeFormatFromMs.
        incObj.endTime = Utility.getCsTimeFormatFromMs(incident.endTime);
        incObj.startTime = Utility.getCsTimeFormatFromMs(incident.startTime);
        
        // The event code is kept both as text and as the int, so readers of either field see the
        // same value.
        incObj.eventCode = String.valueOf(incident.eventCode);
        incObj.eventCodeInt = incident.eventCode;
        
        incObj.latitude = incident.latitude;
        incObj.longitude = incident.longitude;
        // Only the delay against typical traffic is carried over, as text; for 12.5f it becomes
        // "12.5".
        incObj.expectedDelay = String.valueOf(incident.delayFromTypicalMinutes);
        
        incObj.impacting = incident.impacting;
        incObj.version = incident.version;
        return incObj;
    }
    
    /**
     * @see IncidentXmlParser in {@link Incident} class.
     */
    @Override
    public EntityXmlParser getXmlParser()
    {
        return new IncidentXmlParser();
    }
    
    /**
     * Holds parse state across SAX callbacks, so one instance serves one document: mIncident is
     * the incident being built and the flags say which text element is open.
     */
    static public class IncidentXmlParser extends EntityXmlParser
    {
        // Elements local names
        private static final String ELEM_INCIDENT = "Incident";
        private static final String ELEM_EVENT_TEXT = "EventText";
        private static final String ELEM_SHORT_DESC = "ShortDesc";
        private static final String ELEM_FULL_DESC = "FullDesc";
        private static final String ELEM_DELAY_IMPACT = "DelayImpact";
        private static final String ELEM_TMC = "TMC";
        private static final String ELEM_COMMUNITY = "Community";
        private static final String ELEM_CONTRIBUTOR = "Contributor";
        private static final String ELEM_ROAD_NAME = "RoadName";
        private static final String ELEM_DIRECTION = "Direction";
        private static final String ELEM_CROSSROAD_1 = "Crossroad1";
        private static final String ELEM_CROSSROAD_2 = "Crossroad2";
        
        // Attributes local names
        private static final String ATTR_ID = "id";
        private static final String ATTR_VERSION = "version";
        private static final String ATTR_TYPE = "type";
        private static final String ATTR_SEVERITY = "severity";
        private static final String ATTR_EVENTCODE = "eventCode";
        private static final String ATTR_LATITUDE = "latitude";
        private static final String ATTR_LONGITUDE = "longitude";
        private static final String ATTR_IMPACTING = "impacting";
        private static final String ATTR_STARTTIME = "startTime";
        private static final String ATTR_ENDTIME = "endTime";
        private static final String ATTR_FROM_TYPICAL_MINUTES = "fromTypicalMinutes";
        private static final String ATTR_FROM_FREE_FLOW_MINUTES = "fromFreeFlowMinutes";
        private static final String ATTR_DISTANCE = "distance";
        private static final String ATTR_CODE = "code";
        private static final String ATTR_ACCURACY = "accuracy";
        private static final String ATTR_DISPLAYNAME = "displayName";
        private static final String ATTR_TRUSTLEVEL = "trustLevel";
        
        public static int sizeOfAttrRequired()
        {
            return 10;
        }
        
        /**
         * Collects every incident whose end tag has been seen, in document order.
         */
        private List<CsEntity> mIncidentList = new ArrayList<CsEntity>();
        
        /**
         * While set, characters appends incoming text to eventText; each flag below works the same
         * way for its own field.
         */
        private boolean mEventTextParse = false;
        
        private boolean mShortDescParse = false;
        
        private boolean mFullDescParse = false;
        
        private boolean mRoadNameParse = false;
        
        private boolean mDirectionParse = false;
        
        private boolean mCrossRoad1Parse = false;
        
        private boolean mCrossRoad2Parse = false;
        
        /**
         * Non-null only between an Incident start tag and its end tag; child elements outside that
         * span are ignored.
         */
        private Incident mIncident = null;
        
        /**
         * SAX may deliver an element's text in several chunks, so each chunk is concatenated onto
         * what is already held; with null text and chunk "Road " then "closed", the result is
         * "Road " and then "Road closed".
         */
        static String append(String text, char[] ch, int start, int length)
        {
            String chunk = new String(ch, start, length);
            return text == null ? chunk : text + chunk;
        }
        
        @Override
        public void startElement(final String uri,
                final String localName,
                final String name,
                Attributes attributes) throws SAXException
        {
            // The base handler sees every start tag before this class acts on it.
            super.startElement(uri, localName, name, attributes);
            
            // Element names here match without regard to case, so "incident" also starts a new
            // incident.
            if (localName.equalsIgnoreCase(ELEM_INCIDENT))
            {
                mIncident = new Incident();
                // The numeric attributes are parsed directly, so a missing or non-numeric id,
                // type, severity, eventCode, latitude or longitude makes the parse call throw out
                // of startElement.
                mIncident.id = Long.parseLong(attributes.getValue(ATTR_ID));
                mIncident.version = attributes.getValue(ATTR_VERSION);
                mIncident.type = Integer.parseInt(attributes.getValue(ATTR_TYPE));
                mIncident.severity = Integer.parseInt(attributes.getValue(ATTR_SEVERITY));
                mIncident.eventCode = Integer.parseInt(attributes.getValue(ATTR_EVENTCODE));
                mIncident.latitude = Double.parseDouble(attributes.getValue(ATTR_LATITUDE));
                mIncident.longitude = Double.parseDouble(attributes.getValue(ATTR_LONGITUDE));
                mIncident.impacting = attributes.getValue(ATTR_IMPACTING);
                // Start and end times must follow this pattern, for example an ISO time with a
                // numeric zone offset such as +0100.
                mIncident.startTime = Utility.parseTimeToMs(attributes.getValue(ATTR_STARTTIME),
                        "yyyy-MM-dd'T'HH:mm:ssZ");
                mIncident.endTime = Utility.parseTimeToMs(attributes.getValue(ATTR_ENDTIME),
                        "yyyy-MM-dd'T'HH:mm:ssZ");
            }
            
            // Child elements are only recognised while an incident is open; the Incident tag
            // itself matches none of the branches below.
            if (mIncident != null)
            {
                if (localName.equalsIgnoreCase(ELEM_EVENT_TEXT))
                {
                    mEventTextParse = true;
                }
                else if (localName.equalsIgnoreCase(ELEM_SHORT_DESC))
                {
                    mShortDescParse = true;
                }
                else if (localName.equalsIgnoreCase(ELEM_FULL_DESC))
                {
                    mFullDescParse = true;
                }
                else if (localName.equalsIgnoreCase(ELEM_DELAY_IMPACT))
                {
                    // All three DelayImpact attributes must be present and numeric, or
                    // Float.parseFloat throws.
                    mIncident.delayFromTypicalMinutes = Float.parseFloat(attributes
                            .getValue(ATTR_FROM_TYPICAL_MINUTES));
                    mIncident.delayFromFreeFlowMinutes = Float.parseFloat(attributes
                            .getValue(ATTR_FROM_FREE_FLOW_MINUTES));
                    mIncident.delayDistance = Float.parseFloat(attributes
                            .getValue(ATTR_DISTANCE));
                }
                else if (localName.equalsIgnoreCase(ELEM_ROAD_NAME))
                {
                    mRoadNameParse = true;
                }
                else if (localName.equalsIgnoreCase(ELEM_DIRECTION))
                {
                    mDirectionParse = true;
                }
                else if (localName.equalsIgnoreCase(ELEM_CROSSROAD_1))
                {
                    mCrossRoad1Parse = true;
                }
                else if (localName.equalsIgnoreCase(ELEM_CROSSROAD_2))
                {
                    mCrossRoad2Parse = true;
                }
                else if (localName.equalsIgnoreCase(ELEM_TMC))
                {
                    // Each TMC element adds one entry, so repeated elements keep their order and
                    // duplicates are kept.
                    TMC tmc = new TMC();
                    tmc.code = attributes.getValue(ATTR_CODE);
                    mIncident.TMCs.add(tmc);
                }
                else if (localName.equalsIgnoreCase(ELEM_COMMUNITY))
                {
                    // A new Community replaces any earlier one and holds only accuracy until a
                    // Contributor element follows.
                    Community community = new Community();
                    community.accuracy = attributes.getValue(ATTR_ACCURACY);
                    mIncident.mCommunity = community;
                }
                else if (localName.equalsIgnoreCase(ELEM_CONTRIBUTOR))
                {
                    // A Contributor that comes before any Community element is skipped, leaving
                    // the incident not user-generated.
                    if (mIncident.mCommunity != null)
                    {
                        mIncident.mCommunity.displayName = attributes.getValue(ATTR_DISPLAYNAME);
                        mIncident.mCommunity.trustLevel = attributes.getValue(ATTR_TRUSTLEVEL);
                    }
                }
            }
        }
        
        /**
         * Each flag stays set until the next end tag, so every block of text delivered after the
         * start tag is appended. Text outside the flagged elements is never kept.
         */
        @Override
        public void characters(char ch[], int start, int length) throws SAXException
        {
            if (mEventTextParse)
            {
                if (mIncident != null)
                {
                    mIncident.eventText = append(mIncident.eventText, ch, start, length);
                }
            }
            
            if (mShortDescParse)
            {
                if (mIncident != null)
                {
                    mIncident.shortDesc = append(mIncident.shortDesc, ch, start, length);
                }
            }
            
            if (mFullDescParse)
            {
                if (mIncident != null)
                {
                    mIncident.fullDesc = append(mIncident.fullDesc, ch, start, length);
                }
            }
            
            if (mRoadNameParse)
            {
                if (mIncident != null)
                {
                    mIncident.roadName = append(mIncident.roadName, ch, start, length);
                }
            }
            
            if (mDirectionParse)
            {
                if (mIncident != null)
                {
                    mIncident.direction = append(mIncident.direction, ch, start, length);
                }
            }
            
            if (mCrossRoad1Parse)
            {
                if (mIncident != null)
                {
                    mIncident.crossroad1 = append(mIncident.crossroad1, ch, start, length);
                }
            }
            
            if (mCrossRoad2Parse)
            {
                if (mIncident != null)
                {
                    mIncident.crossroad2 = append(mIncident.crossroad2, ch, start, length);
                }
            }
        }
        
        @Override
        public void endElement(String uri, String localName, String qName)
        {
            // Every end tag closes the current text element, so all text flags are reset.
            mEventTextParse = false;
            mShortDescParse = false;
            mFullDescParse = false;
            mRoadNameParse = false;
            mDirectionParse = false;
            mCrossRoad1Parse = false;
            mCrossRoad2Parse = false;
            
            // Unlike startElement, this name check is case-sensitive, so only an end tag named
            // exactly "Incident" stores the incident.
            if (localName.equals(ELEM_INCIDENT) && mIncident != null)
            {
                // The incident is stored so nothing leaks into the next incident.
                mIncidentList.add(mIncident);
                mIncident = null;
            }
        }
        
        @Override
        public CsEntity getCsEntity()
        {
            // Gives the first incident parsed, or null when the document held none.
            return mIncidentList.isEmpty() ? null : mIncidentList.get(0);
        }
        
        @Override
        public List<CsEntity> getCsEntityList()
        {
            // The handler's own list is returned, so incidents stored later by further callbacks
            // appear in it.
            return mIncidentList;
        }
    }
    
    public GeoPoint getLocationAsGeoPoint()
    {
        return Utility.createGeoPoint(latitude, longitude);
    }
    
    /**
     * Copies every field of o into this incident; the new TMC list holds the same TMC objects as
     * o's list.
     */
    public void set(Incident o)
    {
        id = o.id;
        version = o.version;
        type = o.type;
        severity = o.severity;
        eventCode = o.eventCode;
        latitude = o.latitude;
        longitude = o.longitude;
        impacting = o.impacting;
        startTime = o.startTime;
        endTime = o.endTime;
        eventText = o.eventText;
        shortDesc = o.shortDesc;
        fullDesc = o.fullDesc;
        delayFromTypicalMinutes = o.delayFromTypicalMinutes;
        delayFromFreeFlowMinutes = o.delayFromFreeFlowMinutes;
        delayDistance = o.delayDistance;
        
        direction = o.direction;
        roadName = o.roadName;
        crossroad1 = o.crossroad1;
        crossroad2 = o.crossroad2;
        TMCs = new ArrayList<>(o.TMCs);
        // The Community object is shared with o from here on, so later changes to one incident's
        // community show in the other.
        mCommunity = o.mCommunity;
        
        if (mCommunity != null)
        {
            mCommunity.accuracy = o.mCommunity.accuracy;
            mCommunity.displayName = o.mCommunity.displayName;
            mCommunity.trustLevel = o.mCommunity.trustLevel;
        }
    }
    
    /**
     * Check whether incident is user generated.
     * 
     * @return 'true' if incident is user generated, 'false' otherwise.
     */
    public boolean isUserGenerated()
    {
        // All three community fields must be set; a Community element without a Contributor
        // element gives false.
        return (mCommunity != null && mCommunity.accuracy != null && mCommunity.displayName != null && mCommunity.trustLevel != null);
    }
    
    /**
     * Check whether incident is user generated.
     * 
     * @param incident to test.
     * @return 'true' if incident is user generated, 'false' otherwise.
     */
    public static boolean isUserGenerated(Incident incident)
    {
        // Same test as the instance method, applied to the given incident.
        return (incident.mCommunity != null
                && incident.mCommunity.accuracy != null
                && incident.mCommunity.displayName != null && incident.mCommunity.trustLevel != null);
    }
    
    /**
     * Return human readable incident start time.
     * 
     * @return {@code String} of a human readable start time
     */
    public String getReportTimeString()
    {
        // Get time difference from now in minutes
        int timePassedFromReportMin = (int)((CsDataStore.getInstance().getServerTimeMs()
                - startTime) / 60000L);
        // The minutes come from integer division of the millisecond gap, so 150000 ms gives 2
        // minutes; a start time after the server time gives a negative count.
        return Utility.getHumanReadableTime(timePassedFromReportMin);
    }
    
    /**
     * Returns -1 when only this incident is user-generated, 1 when only the other is, and 0
     * otherwise, so a stable sort moves user-generated incidents to the front and keeps each
     * group's order.
     */
    @Override
    public int compareTo(Incident i)
    {
        if (isUserGenerated())
        {
            if (!i.isUserGenerated())
            {
                return -1;
            }
        }
        else if (i.isUserGenerated())
        {
            return 1;
        }

        return 0;
    }
    
    // *** ************************* ***
    // *** Parcelable implementation ***
    // *** ************************* ***
    public static final Parcelable.Creator<Incident> CREATOR = new Parcelable.Creator<Incident>()
    {
        @Override
        public Incident createFromParcel(Parcel in)
        {
            return new Incident(in);
        }
        
        @Override
        public Incident[] newArray(int size)
        {
            return new Incident[size];
        }
    };
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either method without
     * the other shifts every later value.
     */
    Incident(Parcel in)
    {
        id = in.readLong();
        version = in.readString();
        type = in.readInt();
        severity = in.readInt();
        eventCode = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        impacting = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        eventText = in.readString();
        shortDesc = in.readString();
        fullDesc = in.readString();
        delayFromTypicalMinutes = in.readFloat();
        delayFromFreeFlowMinutes = in.readFloat();
        delayDistance = in.readFloat();
        // A positive flag means three community strings follow; 0 means none were written.
        final int loadCommunity = in.readInt();
        if (loadCommunity > 0)
        {
            mCommunity = new Community();
            mCommunity.accuracy = in.readString();
            mCommunity.displayName = in.readString();
            mCommunity.trustLevel = in.readString();
        }
        roadName = in.readString();
        direction = in.readString();
        crossroad1 = in.readString();
        crossroad2 = in.readString();
        // The count written before the codes sets how many TMC strings to read.
        final int tmcCount = in.readInt();
        for (int i = 0; i < tmcCount; i++)
        {
            TMC tmc = new TMC();
            tmc.code = in.readString();
            TMCs.add(tmc);
        }
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    /**
     * Road text is written as roadName before direction, matching the read order in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeLong(id);
        out.writeString(version);
        out.writeInt(type);
        out.writeInt(severity);
        out.writeInt(eventCode);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(impacting);
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeString(eventText);
        out.writeString(shortDesc);
        out.writeString(fullDesc);
        out.writeFloat(delayFromTypicalMinutes);
        out.writeFloat(delayFromFreeFlowMinutes);
        out.writeFloat(delayDistance);
        // Writes 1 and the three strings when a community exists, else only 0, which the reader
        // tests as the community flag.
        if (mCommunity != null)
        {
            out.writeInt(1);
            out.writeString(mCommunity.accuracy);
            out.writeString(mCommunity.displayName);
            out.writeString(mCommunity.trustLevel);
        }
        else
        {
            out.writeInt(0);
        }
        out.writeString(roadName);
        out.writeString(direction);
        out.writeString(crossroad1);
        out.writeString(crossroad2);
        out.writeInt(TMCs.size());
        for (TMC tmc : TMCs)
        {
            out.writeString(tmc.code);
        }
    }
    
    /**
     * Two incidents are equal when their ids match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof Incident)
        {
            final Incident incident = (Incident)o;
            return (incident.id == id);
        }
        
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // Folds the high 32 bits of the id into the low 32, so equal ids always give equal hashes,
        // consistent with equals.
        return (int)(id ^ (id >>> 32));
    }
}
