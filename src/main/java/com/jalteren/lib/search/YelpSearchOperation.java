/*
 * Runs the Yelp JSON fetch and reports to the handler set on it: what 0 with the parsed business
 * list on success, or what 1 with no payload when the result is null.
 */
package com.jalteren.lib.search;

import android.os.Message;

import com.jalteren.lib.json.JSONEntity;
import com.jalteren.lib.json.JSONNetOperation;

public class YelpSearchOperation extends JSONNetOperation<YelpEntity,YelpEntity.YelpKey> {

	public YelpSearchOperation(YelpEntity yelpFetchEntity) {
		super(yelpFetchEntity);
	}

	@Override
	protected void onPostExecute(JSONEntity<YelpEntity.YelpKey> result) {
		if ( result != null ){
			YelpEntity yelpEntity = (YelpEntity)result;
			Message.obtain(mHandler, 0, yelpEntity.yelpBusinessList).sendToTarget();
		}else{
			Message.obtain(mHandler, 1).sendToTarget();
		}
	}	

}
