package com.jalteren.lib.connectedservices.entities;

import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.jalteren.lib.connectedservices.CsBaseOperation;
import com.jalteren.lib.connectedservices.CsChainedOperation;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.provider.ProviderUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Creates one parser per request in submit, parses each response with the matching parser, and
 * merges all lists into mResultEntities, which onComplete delivers.
 */
public class CsEntityOperation extends CsChainedOperation<Boolean> {

    private Class<? extends CsEntity.EntityXmlParser> xmlParserClass;
    protected ArrayList<List<CsEntity>> mEntities = new ArrayList<List<CsEntity>>();
    protected List<CsEntity> mResultEntities;
    private ArrayList<DefaultHandler> mDefaultHandlerList = new ArrayList<DefaultHandler>();
    protected String mResponseString = null;
    private ProviderUtils mProviderUtils = null;

    private CsEntityOperation(CsEvent.EventHandler eventHandler) {
        super(eventHandler);
    }

    public <T extends CsEntity.EntityXmlParser> CsEntityOperation(Class<T> xmlParserClass, CsEvent.EventHandler pEventHandler) {
        super(pEventHandler);
        this.xmlParserClass = xmlParserClass;
    }

    public CsEntityOperation setProviderUtils(ProviderUtils pProviderUtils) {
        mProviderUtils = pProviderUtils;
        return this;
    }

    private static final String TAG = "CsEntityOperation";
    /**
     * Shared by all instances; each submit takes the next value and keeps it in mRequestId, which
     * its events carry.
     */
    private static int sRequestId = 0;
    private int mRequestId = 0;

    public static int getRequestId() {
        return sRequestId;
    }

    /**
     * @param pCsRequests
     * @return false if the parsers could not be created or the requests could not be started
     */
    public boolean submit(CsRequest... pCsRequests) {

        // Incremented before any check, so a submit that fails still consumes an id.
        sRequestId++;
        mRequestId = sRequestId;

        boolean isSuccess = true;

        try {
            // One parser per request, with index i serving requestNum i in processInputStream. The
            // parser class needs an accessible no-arg constructor, or creation fails. Parsers
            // created before a failure stay in the list.
            for (int reqIdx = 0, len = pCsRequests.length; reqIdx < len; reqIdx++) {
                CsEntity.EntityXmlParser xmlParser = xmlParserClass.newInstance();
                mDefaultHandlerList.add(xmlParser);
            }
        } catch (IllegalAccessException e2) {
            isSuccess = false;
            e2.printStackTrace();
        } catch (InstantiationException e2) {
            isSuccess = false;
            e2.printStackTrace();
        }

        // Only ask the Connected Services API to do anything if we have xml parsers and requests
        if (isSuccess && mDefaultHandlerList != null && !mDefaultHandlerList.isEmpty() && pCsRequests != null && pCsRequests.length > 0) {
            try{
                execute(pCsRequests);
                isSuccess = true;
            } catch (RejectedExecutionException ree){
                isSuccess = false;

                Log.e(TAG, "RejectedExecutionException on " + pCsRequests[0].getCsApiName(), ree);
            }
        }

        // Runs the post-execute step with a null result because the background work never started.
        if(!isSuccess) {
            super.onPostExecute(null);
        }

        return isSuccess;
    }

    @Override
    protected Boolean processInputStream(InputStream inputStream, String type, int requestNum) {

        CsEntity.EntityXmlParser xmlParser;
        List<CsEntity> entityList;

        Boolean objParsed = null;

        if (mDefaultHandlerList.isEmpty()) {
            return objParsed;
        }

        if (requestNum < mDefaultHandlerList.size()) {
            xmlParser = (CsEntity.EntityXmlParser) mDefaultHandlerList.get(requestNum);
        } else {
            // not enough XML parsers for this request, fall back to the first one
            xmlParser = (CsEntity.EntityXmlParser) mDefaultHandlerList.get(0);
        }

        entityList = CsEntity.build(inputStream, xmlParser);

        if (entityList != null && entityList.size() > 0) {
            mEntities.add(entityList);
            objParsed = true;
        }
        
        return objParsed;
    }

    @Override
    protected void onDoInBackgroundComplete(ArrayList<Boolean> results) {

        coalesceResults();

        // in debug mode, save received locations to the content provider
        if (TrafficDebug.isEnabled() && mProviderUtils != null && mResultEntities != null) {
            if(mResultEntities.isEmpty())
                return;

            CsEntity firstEntity = mResultEntities.get(0);
            
            // Only the first entity's type is checked. Every entity is then cast to
            // LocationEntity.
            if(firstEntity instanceof LocationEntity) {
                // Fetched once before the loop. A location is updated if its id is already saved,
                // otherwise inserted.
                List<Integer> ids = mProviderUtils.getSavedPointLocationIds();

                for (CsEntity e : mResultEntities) {
                    LocationEntity loc = (LocationEntity) e;
                    boolean didChange = false;
                    String insertedFavoritesUri = null;

                    if (ids.contains(loc.getLocationId())) {
                        didChange = mProviderUtils.updateSavedPoint(loc);
                    } else {
                        Uri uri = mProviderUtils.insertSavedPoint(loc);
                        insertedFavoritesUri = uri.toString();
                    }

                    TrafficDebug.logD("onDoInBackgroundComplete", loc, didChange, insertedFavoritesUri);
                }
            }
        }
    }

    @Override
    protected Object onComplete(ArrayList<Boolean> results, CsEvent csEvent) {
        // obj is null when no request produced entities in this run.
        csEvent.id = mRequestId;
        csEvent.obj = mResultEntities;

        return csEvent;
    }

    /**
     * A single list is used as it is. Several lists are merged, keeping the first occurrence by
     * equals(), which takes quadratic time. With no lists, mResultEntities is set to null. The
     * clears let the next submit start fresh.
     */
    private void coalesceResults() {

        boolean hasEntities = false;

        if (!mEntities.isEmpty()) {
            hasEntities = true;
        }

        ArrayList<CsEntity> fullList;
        if (hasEntities) {

            if (mEntities.size() == 1) {
                // if we only have one list, no need to check
                // for duplicates
                mResultEntities = mEntities.remove(0);

            } else {
                // if more than one list, then make sure we don't
                // get duplicates
                fullList = new ArrayList<CsEntity>();
                for (List<CsEntity> entList : mEntities) {
                    for (CsEntity entity : entList) {
                        if (!fullList.contains(entity)) {
                            fullList.add(entity);
                        }
                    }
                }

                mResultEntities = fullList;
            }
        } else {
            mResultEntities = null;
        }

        mEntities.clear();
        mDefaultHandlerList.clear();
    }

    @Override
    protected void onCancelled(CsBaseOperation.OpStatus pOpStatus) {
        CsEvent csEvent = new CsEvent(CsEvent.Status.NA);
        csEvent.id = mRequestId;
        Message.obtain(mHandler, csEvent.EventStatus.ordinal(), csEvent).sendToTarget();
    }
}
