/*
 * Supplies list rows for active activations whose content type is URL_CONTENT. Loading runs off
 * the main thread in FetchContentTask. Its result lets the host client decorate each activation's
 * fields, then replaces the adapter's list and triggers a redraw. getView first offers each row to
 * the client's own row view. Otherwise it inflates a default layout and paints it from named
 * fields, with fallback colors. deleteItem deactivates an activation through Signal and drops it
 * from the current list.
 */
package com.aldavio.sdk.ui.internal.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.ui.SignalUI;
import com.aldavio.sdk.ui.internal.SignalResources;
import com.aldavio.sdk.ui.internal.SignalUIInternal;
import com.aldavio.sdk.ui.internal.util.ColorUtil;
import com.aldavio.sdk.ui.views.SignalCacheImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContentListAdapter extends BaseAdapter {
    
    private final static String TAG = "ContentListAdapter";
    private static final String LAYOUT_LIST_ROW    = "signal_content_list_item_layout";
    private static final String ID_TITLE           = "signal_content_list_title";
    private static final String ID_DESCRIPTION     = "signal_content_list_description";
    private static final String ID_DESCRIPTION_BG  = "signal_content_list_description_bg";
    private static final String ID_BACKGROUND_IMAGE= "signal_content_list_background_image";
    
    private static final String PREF_FILE_NAME     = "signal_user_deleted_contents";
        
    /**
     * Starts empty, so getCount is 0 until the first fetch finishes. onPostExecute replaces it as
     * a whole on the main thread; only deleteItem edits it in place.
     */
    private List<SignalActivation> mContents = new ArrayList<SignalActivation>();
        
    /**
     * Set after reload() has already started the fetch. That order works because the task never
     * reads it, while getView and getPreferences do.
     */
    private Context mContext;
    
    public ContentListAdapter(Context c) {
        // The fetch starts at once, so the adapter fills itself when the task completes without
        // the caller invoking reload. Each reload starts a new task, and when tasks overlap,
        // whichever finishes last sets the list.
        reload();
        mContext = c;
    }

    // Load contents in the background
    public void reload() {
        // Grab content in the background
        new FetchContentTask().execute();
    }
    
    
    /**
     * Returning true matches getItemId, which returns each activation's own id, so the list view
     * can match rows across data changes.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }
   
    /**
     * @see android.widget.BaseAdapter#getCount()
     */
    @Override
    public int getCount() {
        return mContents.size();
    }
    

    /**
     * @see android.widget.BaseAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // Positions at or past the end yield null instead of throwing; getItemId relies on this.
        if (position >= getCount()) { return null; }
        
        return mContents.get(position);
    }
    

    /**
     * @see android.widget.BaseAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        SignalActivation content = (SignalActivation)getItem(position);
        // With 3 items, for example, position 3 gives null here and an id of 0.
        if (content == null) { return 0; }
        
        // The id goes through intValue(), so the returned long always lies within int range.
        return content.getId().intValue();
    }
 
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // Get content
        SignalActivation content = (SignalActivation)getItem(position);

        // If the client has chosen to override the content list row, defer
        // to the client...
        View view = null;
        // A client registered with SignalUI gets first chance at every row, receiving the recycled
        // view and the activation; if it returns null, the default row below is built.
        if (SignalUI.get().getClient() != null) {
            view = SignalUI.get().getClient().getContentNavigatorRowView(convertView, parent, content);
        }
        if (view != null) { return view; }

        // ...otherwise, use default implementation
        SignalUIInternal internal = SignalUIInternal.getInternal();
        // Layout and view ids are resolved by name through SignalResources, so the row is built
        // from whatever resources carry the names in the constants above.
        SignalResources resources = internal.getResources();
        
        // Make sure the needed resources have been declared:
        resources.confirmResourcesExist(LAYOUT_LIST_ROW, ID_TITLE, ID_DESCRIPTION,ID_BACKGROUND_IMAGE);
        
        // Reuse row views through a view holder
        ContentViewHolder viewHolder;
        // A new row is inflated and its child views are looked up once. The holder is stored as
        // the tag so that recycled rows skip findViewById.
        if (convertView == null) {            
            convertView = View.inflate(mContext, resources.getResourceLayout(LAYOUT_LIST_ROW), null);
            
            SignalCacheImageView imageView = (SignalCacheImageView)convertView.findViewById(resources.getResourceId(ID_BACKGROUND_IMAGE));
            TextView titleView = (TextView) convertView.findViewById(resources.getResourceId(ID_TITLE));
            TextView detailView = (TextView) convertView.findViewById(resources.getResourceId(ID_DESCRIPTION));
            View descriptionBgView = convertView.findViewById(resources.getResourceId(ID_DESCRIPTION_BG));
            
            viewHolder = new ContentViewHolder();
            viewHolder.titleView = titleView;
            viewHolder.subTitleView = detailView;
            viewHolder.bgImageView = imageView;
            viewHolder.subTitleBgView = descriptionBgView;

            convertView.setTag(viewHolder);

        } else {
            // A recycled row is expected to carry a ContentViewHolder tag, which is true for every
            // row built by the branch above.
            viewHolder = (ContentViewHolder) convertView.getTag();
        }
        
        // retrieve info
        String backgroundImageURL  = content.getField("BG_IMAGE");
        // A missing field arrives as null, and ColorUtil then returns the fallback color given
        // below.
        String backgroundColor     = content.getField("BG_COLOR");
        String descriptionTextColor= content.getField("SUBTITLE_TEXT_COLOR");
        String descriptionBgColor  = content.getField("SUBTITLE_BG_COLOR");
        String descriptionText     = content.getField("SUBTITLE");
        String titleTextColor      = content.getField("TITLE_TEXT_COLOR");
        String titleBgColor        = content.getField("TITLE_BG_COLOR");
        String titleText           = content.getField("TITLE");
        // parseBoolean is true only for "true" in any letter case; null or any other text leaves
        // the titles shown.
        Boolean hideTitles         = Boolean.parseBoolean(content.getField("HIDE_TITLES"));
        
        // For example, BG_COLOR "336699" becomes parseColor("#336699"). A null or unparsable value
        // gives black for the row, dark gray for the title and subtitle backgrounds, and white for
        // both text colors.
        int backgroundColorInt   = ColorUtil.getColorFromCustomString(backgroundColor,Color.BLACK);
        int titleBgColorInt      = ColorUtil.getColorFromCustomString(titleBgColor,Color.DKGRAY);
        int titleTextColorInt    = ColorUtil.getColorFromCustomString(titleTextColor,Color.WHITE);
        int descriptionBgColorInt= ColorUtil.getColorFromCustomString(descriptionBgColor,Color.DKGRAY);
        int descriptionTextColorInt = ColorUtil.getColorFromCustomString(descriptionTextColor, Color.WHITE);
        
        // configure       
        // set background image
        viewHolder.bgImageView.configure(backgroundImageURL, 0, mContext);
        // set background color of the row
        convertView.setBackgroundColor(backgroundColorInt);
        // set background color of title
        viewHolder.titleView.setBackgroundColor(titleBgColorInt);
        // set title text color
        viewHolder.titleView.setTextColor(titleTextColorInt);
        // set title text
        viewHolder.titleView.setText(titleText);
        
        // set background color of subtitle
        viewHolder.subTitleBgView.setBackgroundColor(descriptionBgColorInt);
        // set subtitle text color
        viewHolder.subTitleView.setTextColor(descriptionTextColorInt);
        // set subtitle text
        viewHolder.subTitleView.setText(descriptionText);
        // Records which activation this row view now shows, since the holder outlives any single
        // binding.
        viewHolder.contentID = content.getId().intValue();

        // configure visibility of title according to hideTitles flag
        Log.v(TAG, "Setting content " + content.getId() + " title: " + titleText + " hide=" + hideTitles);
        // Both branches set visibility explicitly because a recycled row keeps whatever visibility
        // its previous content left. Hiding affects the title and subtitle text but not the
        // subtitle background view.
        if (hideTitles != null && hideTitles) {
            Log.v(TAG, "Titles are hidden for content " + content.getId());
            viewHolder.titleView.setVisibility(View.GONE);
            viewHolder.subTitleView.setVisibility(View.GONE);
        }
        else {
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.subTitleView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
       
    // for holding objects
    public static class ContentViewHolder {
        /**
         * Holds the views of one inflated row plus the id of the activation bound to it most
         * recently.
         */
        public long contentID;
        public TextView titleView;
        public TextView subTitleView;
        public SignalCacheImageView bgImageView;
        public View subTitleBgView;
    }
    
    
    private SharedPreferences getPreferences() {
        synchronized (this) {
            return mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        }
    }    
 
    
    /**
     * position indexes mContents directly, so a value outside 0..size-1 throws. The activation is
     * deactivated through Signal before it is removed from the local list.
     */
    public void deleteItem(int position) {
                
        // Get content from list
        SignalActivation content = mContents.get(position);

        // Deactivate it
        Signal.get().deactivateActivation(content);
        
        // And remove it from our list
        mContents.remove(position);
    }
    

    
    /**
     * Fetches and filters on a background thread, then hands the result to onPostExecute, which
     * AsyncTask runs on the main thread.
     */
    private class FetchContentTask extends AsyncTask<Void, Void, List<SignalActivation>> {

        @Override
        protected List<SignalActivation> doInBackground(Void... params) {
            // fetch the content activations 
            List<SignalActivation> activations = Signal.get().getAllActiveActivations();         
            List<SignalActivation> list = new ArrayList<SignalActivation>();
            // filter it to include only content passes
            for (SignalActivation activation : activations) {
                // Only activations whose content type equals "URL_CONTENT" exactly are kept; the
                // rest stay active but are not listed.
                if(activation.getContentType().equals("URL_CONTENT")){
                    list.add(activation);
                }
            }
            
            return list;
        }
        
        @Override
        protected void onPostExecute(List<SignalActivation> list) {
            // Let extenders decorate a fields dictionary if they wish
            for (SignalActivation activation : list) {
                if (SignalUI.get().getClient() != null) {
                    // decorateCard receives the activation's fields and may return a replacement;
                    // a null result leaves the original fields in place.
                    JSONObject decorated = SignalUI.get().getClient().decorateCard(activation.getFieldsDictionary());
                    if (decorated != null) {
                        activation.setFieldsDictionary(decorated);
                    }
                }
            }

            // Assigning the whole list and notifying on the main thread keeps getCount and getView
            // in step with the list the views are drawn from.
            mContents = list;
            notifyDataSetChanged();
        }
    }

}
