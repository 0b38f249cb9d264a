/*
 * Supplies a list adapter whose rows come from a compiled XML resource. A constructor picks the
 * resource id, either directly or by matching a specialty key, and init parses it once into the
 * tags vector. getCount, getItem and getView then read that vector by position. Each start tag
 * carrying at least one attribute becomes one SingleXMLTag, which holds its attribute values in
 * document order plus the text that follows it. Rows display only that text.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetix.android.R;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfXmlListModel extends ListModel
{  
    /**
     * One parsed element: its attribute values by position and its text content, which stays null
     * if no text event followed the tag.
     */
    public class SingleXMLTag
    {
        private String text = null;
        /**
         * Attribute values in the order the parser reported them. Names are not kept, so callers
         * find a value by its index.
         */
        private Vector<String> attributes = new Vector<String>();
        
        public void setAttr(String a)
        {
            attributes.add(a);
        }
        
        public void setText(String t)
        {
            text = t;
        }
        
        /**
         * An index past the end gives an empty string rather than an exception, so callers can ask
         * for an optional trailing attribute. A negative index still reaches elementAt and throws.
         */
        public String getAttr(int i)
        {
            if(i >= attributes.size()) return "";
            return attributes.elementAt(i);
        }
        
        public int getAttributesSize()
        {
            return attributes.size();
        }
        
        public String getText()
        {
            return text;
        }
    }
    
    /**
     * Filled once by init and read by position afterward. Its order is the document order of the
     * parsed elements.
     */
    Vector<SingleXMLTag> tags;
    /**
     * Kept for its layout inflater in getView.
     */
    Activity activity;
    
    /**
     * Passing -1 as id builds an empty list, because init skips parsing for that value.
     */
    public ProfXmlListModel(Activity activity, int id)
    {
        super();
        init(activity, id);
    }
    
    /**
     * Maps a specialty key to its XML resource by exact, case-sensitive match. Any key not listed,
     * including an empty one, falls back to R.xml.profession. The key must not be null, since
     * equals is called on it.
     */
    public ProfXmlListModel(Activity activity, String specialty) {
        super();
        
        if (specialty.equals("specialty_np")) {
            init(activity, R.xml.specialty_np);
        } else if (specialty.equals("specialty_nurse")) {
            init(activity, R.xml.specialty_nurse);
        } else if (specialty.equals("specialty_physician")) {
            init(activity, R.xml.specialty_physician);            
        } else if (specialty.equals("specialty_academic")) {
            init(activity, R.xml.specialty_academic);
        } else if (specialty.equals("specialty_administration")) {
            init(activity, R.xml.specialty_administration);
        } else if (specialty.equals("specialty_allied_health")) {
            init(activity, R.xml.specialty_allied_health);
        } else if (specialty.equals("specialty_basic_science")) { 
            init(activity, R.xml.specialty_basic_science);
        } else if (specialty.equals("specialty_clinical_nurse_specialist")) { 
            init(activity, R.xml.specialty_clinical_nurse_specialist);
        } else if (specialty.equals("specialty_clinical_professional")) {         
            init(activity, R.xml.specialty_clinical_professional);
        } else if (specialty.equals("specialty_comp_alt_medicine")) {         
            init(activity, R.xml.specialty_comp_alt_medicine);
        } else if (specialty.equals("specialty_dental")) { 
            init(activity, R.xml.specialty_dental);        
        } else if (specialty.equals("specialty_higher_education")) { 
            init(activity, R.xml.specialty_higher_education);
        } else if (specialty.equals("specialty_neurology")) { 
            init(activity, R.xml.specialty_neurology);
        } else if (specialty.equals("specialty_neurosurgery")) { 
            init(activity, R.xml.specialty_neurosurgery);
        } else if (specialty.equals("specialty_nurse_practitioner")) { 
            init(activity, R.xml.specialty_nurse_practitioner);
        } else if (specialty.equals("specialty_nursing__lpn")) { 
            init(activity, R.xml.specialty_nursing__lpn);
        } else if (specialty.equals("specialty_nursing__rn")) { 
            init(activity, R.xml.specialty_nursing__rn);        
        } else if (specialty.equals("specialty_oncology")) {
            init(activity, R.xml.specialty_oncology);
        } else if (specialty.equals("specialty_pharmacology")) {
            init(activity, R.xml.specialty_pharmacology);
        } else if (specialty.equals("specialty_pharmacy")) {             
            init(activity, R.xml.specialty_pharmacy);               
        } else if (specialty.equals("specialty_physician__anesthesiology")) { 
            init(activity, R.xml.specialty_physician__anesthesiology);
        } else if (specialty.equals("specialty_physician__cardiology")) { 
            init(activity, R.xml.specialty_physician__cardiology);
        } else if (specialty.equals("specialty_physician__emergency")) { 
            init(activity, R.xml.specialty_physician__emergency);
        } else if (specialty.equals("specialty_physician__medical_sub_specialties")) {                     
            init(activity, R.xml.specialty_physician__medical_sub_specialties);
        } else if (specialty.equals("specialty_physician__medical_toxicology")) {              
            init(activity, R.xml.specialty_physician__medical_toxicology);
        } else if (specialty.equals("specialty_physician__misc")) {             
            init(activity, R.xml.specialty_physician__misc);
        } else if (specialty.equals("specialty_physician__ob_gyn")) { 
            init(activity, R.xml.specialty_physician__ob_gyn);
        } else if (specialty.equals("specialty_physician__pathology")) { 
            init(activity, R.xml.specialty_physician__pathology);
        } else if (specialty.equals("specialty_physician__pediatrics")) { 
            init(activity, R.xml.specialty_physician__pediatrics);
        } else if (specialty.equals("specialty_physician__primary_care")) { 
            init(activity, R.xml.specialty_physician__primary_care);
        } else if (specialty.equals("specialty_physician__psychiatry")) { 
            init(activity, R.xml.specialty_physician__psychiatry);
        } else if (specialty.equals("specialty_physician__radiology")) {               
            init(activity, R.xml.specialty_physician__radiology);
        } else if (specialty.equals("specialty_physiciansurgical_sub_specialties")) { 
            init(activity, R.xml.specialty_physiciansurgical_sub_specialties);
        } else if (specialty.equals("specialty_public_health")) { 
            init(activity, R.xml.specialty_public_health);
        } else if (specialty.equals("specialty_sales__marketing")) { 
            init(activity, R.xml.specialty_sales__marketing);
        } else if (specialty.equals("specialty_scientific_research")) { 
            init(activity, R.xml.specialty_scientific_research); 
        } else if (specialty.equals("specialty_visioncare")) {            
            init(activity, R.xml.specialty_visioncare);
        } else {
            init(activity, R.xml.profession);
        }
    }
    
    /**
     * Both constructors go through here, so tags is never null after construction, even when no
     * XML is parsed.
     */
    private void init(Activity activity, int id)
    {
        tags = new Vector<SingleXMLTag>();
        this.activity = activity;
        
        if(id != -1) this.processXML(tags, activity, id);
    }
    
    /**
     * Rows have no stable ids, so the position itself serves as the id.
     */
    @Override
	public long getItemId(int position) {
    	return position;
    }
    @Override
    public int getCount()
    {        
        return tags.size();
    }

    @Override
    public Object getItem(int position)
    {
        return tags.get(position);
    }
    @Override
    public View getView(int position, View cv, ViewGroup parent) {        
        // Reuses a recycled row when the list supplies one; otherwise it inflates without a
        // parent, so the root's layout params from the list are not applied. The TextView cast
        // below requires list_item_tv's root view to be a TextView.
        if(cv == null)
        {
            LayoutInflater li = activity.getLayoutInflater();
            cv = li.inflate(R.layout.list_item_tv, null);
        }
        
        ((TextView)cv).setText(tags.get(position).getText());
        
        return cv;
    }
    
    /** XML parsing code below */
    private void processXML(Vector<SingleXMLTag> tags, Context c, int id)
    {                        
        // The id must name an XML resource compiled into the app; the parser then walks it event
        // by event.
        XmlResourceParser parser = c.getResources().getXml(id);
        // Holds the element being built. It is committed to the list only when the next start tag
        // or the end of the document is reached, so text after the tag can still be attached.
        SingleXMLTag temp = null;
                
        try {                        
            for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
            {
                if(eventType == XmlPullParser.START_TAG)
                {
                    // Commits the previous element before this one starts. An element without
                    // attributes leaves temp null, so it is skipped and text after it is ignored.
                    // For example, <list><item code="n">Nurse</item></list> yields one entry,
                    // "Nurse", because list has no attributes.
                    if(temp != null) tags.add(temp);
                    temp = null;
                    for(int i = 0; i < parser.getAttributeCount(); i++)
                    {
                        // Creating the entry lazily, on the first attribute, is what drops
                        // elements that have no attributes.
                        if(temp == null) temp = new SingleXMLTag();
                        temp.setAttr(parser.getAttributeValue(i));
                    }
                }
                else if(eventType == XmlPullParser.TEXT)
                {
                    // Each text event replaces the previous text, so only the last text event
                    // reaching an element remains. Text after an end tag but before the next start
                    // tag also lands on the pending element.
                    if(temp != null) temp.setText(parser.getText());
                }
            }
            // The loop exits at END_DOCUMENT without seeing another start tag, so the last pending
            // element is committed here.
            if(temp != null) tags.add(temp);                        
        } catch (XmlPullParserException e) {
            Log.e("ub", e.toString());
        } catch (IOException e) {
            Log.e("ub", e.toString());
        }        
    }
    /** XML parsing code above */
}
