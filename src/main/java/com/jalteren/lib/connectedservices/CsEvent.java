/*
 * Carries the outcome of a connected-services request: a status, the server error code, the HTTP
 * code and an optional payload. EventHandler, an Android Handler, posts each event as a Message
 * and calls onCsEvent on the handler's own thread.
 */
package com.jalteren.lib.connectedservices;

import android.os.Handler;
import android.os.Message;

public class CsEvent
{
	public enum Status
	{
		Success, Fail, NA, AuthExpired, CsError
	}

	public Status EventStatus;
	public int CsErrorCode;
	public int HttpResponseCode;
	public int id;

	public Object obj;

	protected CsEvent()
	{
		EventStatus = Status.NA;
	}

	public CsEvent( Status status )
	{
		this( status, null );
	}

	public CsEvent( Status status, Object objData )
	{
		EventStatus = status;
		obj = objData;
	}

	@Override
	public String toString()
	{
		StringBuilder outString = new StringBuilder();

		outString.append( "Status: " ).append( EventStatus.name() ).append( ',' );
		outString.append( "CS Response: " ).append( CsErrorCode ).append( ',' );
		outString.append( "HttpResponse: " ).append( HttpResponseCode ).append( ',' );
		outString.append( "Obj: " );
		if ( obj != null )
		{
			outString.append( obj.getClass().getSimpleName() ).append( ',' );
		}
		else
		{
			outString.append( "null" );
		}

		return ( outString.toString() );
	}

	public static abstract class EventHandler extends Handler
	{
		public abstract void onCsEvent( CsEvent evt );

		/**
		 * Post the event as a message to this handler's thread
		 */
		public void dispatchEvent( CsEvent evt )
		{
			// The message's what field is the status ordinal and its obj is the event itself,
			// which handleMessage later unpacks.
			Message.obtain( this, evt.EventStatus.ordinal(), evt ).sendToTarget();
		}

		@Override
		public final void handleMessage( Message msg )
		{
			// Messages without a CsEvent in obj are ignored. handleMessage is final, so subclasses
			// react only through onCsEvent.
			if ( msg.obj != null && msg.obj instanceof CsEvent )
			{
				onCsEvent( (CsEvent)msg.obj );
			}
		}
	}
}
