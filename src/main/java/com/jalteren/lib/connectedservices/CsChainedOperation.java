package com.jalteren.lib.connectedservices;

/**
 * Extend this class if the operation is used as part of a chain of
 * operations. This class provides no behaviour beyond its parent class
 * {@link CsBaseOperation}.
 *
 * @param <Result> type of the result produced from each response stream
 */
public abstract class CsChainedOperation<Result> extends
		CsBaseOperation<Void, Result> {

	/**
	 * Progress is fixed to Void, so chained operations publish no progress values.
	 */
	public CsChainedOperation(CsEvent.EventHandler handler) {
		super(handler);
	}
}
