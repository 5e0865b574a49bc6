package com.jalteren.lib.connectedservices;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A operation with single CsRequest. Is distinguished from multi request operations by its semantics
 *
 */
public abstract class CsOperation<Result>
		extends CsBaseOperation<Void,Result>
{
	private static final int MAX_REQUESTS = 1;

	public CsOperation(CsEvent.EventHandler eventHandler) {
		super(eventHandler);
	}

	/**
	 * CsOperation supports at most MAX_REQUESTS requests
	 */
	@Override
	protected int getMaxRequestOverride(int numRequests) {
		return MAX_REQUESTS;
	}

	/**
	 * processing single input stream, produces non-null result only
	 * if the income stream is first among streams for the operation which
	 * ends with the stream
	 *
	 * @param stream the stream
	 * @param currentUrl the content type of the stream
	 * @param i index 
	 */
	@Override
	protected Result processInputStream(InputStream stream, String currentUrl, int i)
			throws IOException
	{
		// We process only the first stream
		// The rest should be null, otherwise adapt this pattern for
		// working with the actual indicies
		return (i < 1)
				? processInputStream(stream, currentUrl)
				: null;
	}

	/**
	 * Abstract single-result-tailored version of the superclass
	 * callback
	 * @param result
	 * @param csEvent
	 */
	protected abstract Object onComplete(final Result result, CsEvent csEvent);

	/**
	 * Unwrap the single-returned-element to help handling the result
	 * without generic array incompatibility obstacles
	 *
	 * @param result
	 * @param csEvent
	 */
	@Override
	protected Object onComplete(ArrayList<Result> result, CsEvent csEvent) {
		return onComplete(result.get(0), csEvent);
	}

	/**
	 * Abstract single-returned-value version of the superclass
	 * callback to produce more convenient API
	 *
	 * @param stream the input stream
	 * @param currentUrl the content type of the stream
	 * @return Result instance
	 * @throws IOException
	 *
	 * @see #processInputStream(InputStream, String, int)
	 */
	protected abstract Result processInputStream(InputStream stream, String currentUrl)
			throws IOException;
}
