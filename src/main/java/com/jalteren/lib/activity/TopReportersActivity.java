/*
 * Shows the current user's reporter name, their count of submitted incidents and their ranking,
 * and a list of top contributors with submission counts. Each onResume calls showStatistics, which
 * sends two requests through CsCustomOperation: one for the top contributors and one for the user
 * summary. Both requests share a single XmlHandler that writes parsed values into the activity's
 * fields mContributorList, mIncidentsSubmitted and mRanking. Each response callback then reads
 * those fields to fill either the list view or the summary text views.
 */
package com.jalteren.lib.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalteren.lib.R;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.CsCustomOperation;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsQuickOperation;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.connectedservices.entities.ContributorObject;
import com.jalteren.lib.core.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TopReportersActivity extends BaseActivity {
    
    private CsCustomOperation mContributorsOp;
    private CsCustomOperation mSummaryOp;
    
    /**
     * Filled by XmlHandler from the Incidents element and shown by the summary callback; both stay
     * null until such an element has been parsed.
     */
    String mIncidentsSubmitted;
    String mRanking;

    /**
     * Shared between XmlHandler, which appends one entry per Contributor element, and
     * ContributorAdapter, which reads it by position; showStatistics empties it before each new
     * request.
     */
    List<ContributorObject> mContributorList = new ArrayList<ContributorObject>();
    
    private CsRequest mContributorsTopRequest = new CsRequest(CsRequest.Type.ContributorsTop);
    private CsRequest mSummaryRequest = new CsRequest(CsRequest.Type.UserSummary);
    
    /**
     * One handler instance serves both operations, so its output lands in the same activity fields
     * whichever response is being parsed.
     */
    private XmlHandler mXmlHandler = new XmlHandler();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_top_reporters_activity);
    }
    
    @Override
    public void onResume(){
        super.onResume();
        showStatistics();
    }
    
    protected void showStatistics() {
        
        String prefix = getString(R.string.top_reporters_reporter_id);        
        TextView textDisplayName = (TextView)findViewById(R.id.IncidentStatisticsDisplayName);
        
        String incidentDisplayName = UserPreferences.getIncidentDisplayName();
        textDisplayName.setText(prefix+" "+incidentDisplayName);
        
        ((ListView)findViewById(R.id.ReportersListView)).setAdapter(null);
        mContributorList.clear();
        mContributorsOp = new CsCustomOperation(new CsQuickOperation.CsQuickOpHandler(){

            public void onReponse(CsEvent csEvent, String response) {
                ListView contributorListView = (ListView)findViewById(R.id.ReportersListView);
                // A fresh adapter is set on each response; it holds no data of its own and reads
                // mContributorList directly.
                contributorListView.setAdapter(new ContributorAdapter());
            }
        }, mXmlHandler);
        mContributorsOp.execute(mContributorsTopRequest);
       
        mSummaryOp = new CsCustomOperation(new CsQuickOperation.CsQuickOpHandler(){
            public void onReponse(CsEvent csEvent, String response) {
                TextView textViewNumReported = (TextView)findViewById(R.id.IncidentStatisticsNumReported);
                TextView textViewRanking = (TextView)findViewById(R.id.IncidentStatisticsRanking);
                
                // Uses the values XmlHandler stored from the Incidents element; if none was
                // parsed, string concatenation shows the word null.
                textViewNumReported.setText(getString(R.string.top_reporters_incidents_reported)+ " "+mIncidentsSubmitted);
                textViewRanking.setText(getString(R.string.top_reporters_your_ranking)+ ": "+mRanking);
            }
        }, mXmlHandler);
        mSummaryOp.execute(mSummaryRequest);
    }
    
    /**
     * List adapter over the activity's mContributorList; getItem returns null, so rows are looked
     * up by position in that list.
     */
    class ContributorAdapter extends BaseAdapter {

        private static final String TAG = "ContributorAdapter";

        private ContributorObject mContributor;

        /**
         * Empties the activity's shared list itself, since the adapter keeps no copy.
         */
        public void clear(){
            mContributorList.clear();
        }

        public int getCount() {
            return mContributorList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;

            // A row is inflated only when no recycled view is passed in; a recycled row reuses the
            // ViewHolder stored in its tag and skips the findViewById lookups.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                view = inflater.inflate(R.layout.list_view_top_reporters_row, null);

                holder = new ViewHolder();
                holder.ContributorRowText = (TextView)view.findViewById(R.id.contributor_name);
                holder.ContributorCountText = (TextView)view.findViewById(R.id.contributor_count);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            mContributor = mContributorList.get(position);

            // Positions start at zero, so the first row reads "1) " followed by the display name.
            holder.ContributorRowText.setText((position + 1) + ") "+ mContributor.displayName);

            String countStr = Integer.toString(mContributor.submissions);

            holder.ContributorCountText.setText(countStr);

            return view;
        }

        class ViewHolder {
            TextView ContributorRowText;
            TextView ContributorCountText;
        }
    }
    
    /**
     * SAX handler that turns contributor and summary elements into activity state; it matches on
     * localName and ignores every other element.
     */
    class XmlHandler extends DefaultHandler {
        private static final String ELEM_CONTRIBUTOR = "Contributor";
        private static final String QNAME_DISPLAY_NAME = "displayName";
        private static final String QNAME_TRUST_LEVEL = "trustLevel";
        private static final String QNAME_SUBMISSIONS = "submissions";
        private static final String QNAME_RANKING = "ranking";
        
        private static final String ELEM_INCIDENTS = "Incidents";

        
        @Override
        public void startElement(String uri, String localName, String name, 
                                 Attributes attributes) throws SAXException {
            if (localName.equals(ELEM_CONTRIBUTOR)) {
                ContributorObject contribObj = new ContributorObject(); 
                contribObj.displayName = attributes.getValue(QNAME_DISPLAY_NAME);
                contribObj.trustLevel = attributes.getValue(QNAME_TRUST_LEVEL);
                // parseInt throws NumberFormatException when the submissions or ranking attribute
                // is missing or not a whole number, and that exception propagates out of
                // startElement.
                contribObj.submissions = Integer.parseInt(attributes.getValue(QNAME_SUBMISSIONS));
                contribObj.ranking= Integer.parseInt(attributes.getValue(QNAME_RANKING));
                mContributorList.add(contribObj);
            } else if(localName.equals(ELEM_INCIDENTS)) {
                // These values are taken by position, as the third and fourth attributes of the
                // element, not by name, so they depend on the attribute order in the response.
                mIncidentsSubmitted = attributes.getValue(2);
                mRanking = attributes.getValue(3);
            }
          
        }
        
        public String toString(){
            return "";
        }
    }

    /**
     * onStart and onStop only delegate to the superclass; the refresh work runs in onResume.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
}
