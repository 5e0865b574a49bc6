package com.belsanex.racc.ws;

import android.app.Activity;

import java.io.InputStream;

import org.xml.sax.Attributes;

/**
 * Superclass for define the main methods euquired by a Traffic Parser to do a XML or JSON parsing.
 */
public abstract class Parser {
	
	/*
	 * Content to Parser
	 */
	InputStream input;
	
	/*
	 * Context (Mostly the Activity)
	 */
	Activity act;

    /**
     * Basic constructor of the class
     * @param a Activity context
     * @param in InputStream to parse (XML or JSON)
     */
    public Parser(Activity a, InputStream in){
    	this.input = in;
		this.act = a;
    }

    /**
     * Access method for getting a String element from a XML or JSON
     * @param atts XML or JSON attribute item.
     * @param title String value
     * @return String value of the item passed, if it doesn't exist, returns ""
     */
    public String getStringAttribute(Attributes atts, String title){
    	// A missing attribute yields "" and never null, so callers can call string methods on the
    	// result directly.
    	String res = atts.getValue(title);
		if(res==null) res ="";
		return res;
    }
    
    /**
     * Access method for getting a int element from a XML or JSON
     * @param atts XML or JSON attribute item.
     * @param title int value
     * @param predef Predefined value, if doesn't exist or parsing value throw exception
     * @return int value of the item passed, if it doesn't exist apply the predefined one
     */
    public int getIntAttribute(Attributes atts, String title, int predef){
    	// An absent or unparsable value falls back silently to predef. parseInt does not trim, so
    	// " 5" gives predef.
    	int res=predef;
    	String data = atts.getValue(title);
		if(data!=null){
				try{	res = Integer.parseInt(data); }
				catch(Exception e){}
		}
		return res;
    }
    
    /**
     * Access method for getting a double element from a XML or JSON
     * @param atts XML or JSON attribute item.
     * @param title double value
     * @param predef Predefined value, if doesn't exist or parsing value throw exception
     * @return double value of the item passed, if it doesn't exist apply the predefined one
     */
    public double getDoubleAttribute(Attributes atts, String title, double predef){
    	double res = predef;
    	String data = atts.getValue(title);
		if(data!=null){
			// parseDouble accepts surrounding whitespace. A failure prints a stack trace and keeps
			// predef.
			try{ res = Double.parseDouble(data);}
			catch(Exception e){ e.printStackTrace();}
		}
		
		return res;
    }
    
    /**
     * Access method for getting a float element from a XML or JSON
     * @param atts XML or JSON attribute item.
     * @param title float value
     * @param predef Predefined value, if doesn't exist or parsing value throw exception
     * @return float value of the item passed, if it doesn't exist apply the predefined one
     */
    public float getFloatAttribute(Attributes atts, String title, float predef){
    	float res = predef;
    	String data = atts.getValue(title);
		if(data!=null){
			try{ res = Float.parseFloat(data);}
			catch(Exception e){ e.printStackTrace();}
		}
		
		return res;
    }
    
    /**
     * Access method for getting a boolean element from a XML or JSON
     * @param atts XML or JSON attribute item.
     * @param title bool value
     * @param predef Predefined value, if doesn't exist or parsing value throw exception
     * @return boolean value of the item passed, if it doesn't exist apply the predefined one
     */
    public boolean getBoolAttribute(Attributes atts, String title, boolean predef){
    	boolean res = predef;
    	String data = atts.getValue(title);
		if(data!=null){
			// parseBoolean never throws. "true" in any case gives true and any other text gives
			// false, so predef applies only when the attribute is absent.
			try{ res = Boolean.parseBoolean(data.trim());}
			catch(Exception e){ res = predef; }
		}
		return res;
    }
    
    /**
     * Abstract method for parsing a XML or JSON Host
     */
    public abstract void parse();
}
