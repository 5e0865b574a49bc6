/*
 * Maps one contributor XML element onto public fields. The parser framework calls create() for a
 * blank instance, then calls setValueFromAttribute once per attribute.
 */
package com.jalteren.lib.connectedservices.entities;

import com.jalteren.lib.xml.CreateNew;

public class ContributorObject extends CreateNew
{
    public String displayName;
    public String trustLevel;
    public int submissions;
    public int ranking;

    @Override
    public CreateNew create()
    {
        return new ContributorObject();
    }

    @Override
    public String getXMLTag()
    {
        return "Jalteren.Contributors.Contributor";
    }

    @Override
    public boolean setValueFromAttribute(String tag, String attribute, String value)
    {
        boolean success=false;
        if (tag.equals("Jalteren.Contributors.Contributor"))
        {
            // Any attribute on the matching tag counts as handled, even one not named below. Other
            // tags return false.
            success=true;
            if (attribute.equals("displayName"))
                displayName=value;
            else if (attribute.equals("trustLevel"))
                trustLevel=value;
            else if (attribute.equals("submissions"))
                submissions=Integer.parseInt(value);
            else if (attribute.equals("ranking"))
                ranking=Integer.parseInt(value);
        }
        return success;
    }
}
