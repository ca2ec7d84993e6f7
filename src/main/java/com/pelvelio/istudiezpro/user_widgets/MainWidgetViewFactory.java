/*
 * Builds the rows of the main widget's list from the shared MainWidgetData. getCount reports the
 * cached row count, which already leaves out the Past items. getViewAt maps each row position
 * through getCorrectedIndex, shows a section header on the first row of a section, then fills the
 * event labels, icon, colors and click fill-in intent. The lifecycle callbacks are empty because
 * both methods read the data afresh from MainWidgetProvider.getWidgetData on every call.
 */
package com.pelvelio.istudiezpro.user_widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.SingleEventProxyObject;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

public class MainWidgetViewFactory implements RemoteViewsService.RemoteViewsFactory {
    
    Context mContext;
    int mWidgetID;
    
    MainWidgetViewFactory(Context ctx, Intent intent) {
        mContext = ctx;
        // Falls back to INVALID_APPWIDGET_ID when the extra is missing.
        mWidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    
    @Override
    public int getCount() {
        MainWidgetData wdata = MainWidgetProvider.getWidgetData();
        if (wdata == null) {
            // Zero rows make the host show the empty view set by the provider.
            return 0;
        }
        return wdata.mCachedCount;
    }

    @Override
    @SuppressWarnings("deprecation")
    public RemoteViews getViewAt(int posn) {
        RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.widget_listitem_event);

        MainWidgetData wdata = MainWidgetProvider.getWidgetData();
        if (wdata == null) {
            //- no data - placeholder should be visible
            return view;
        }
        
        // Example: All Day at 0 (2 items), Past at 2 (3), Now at 5 (1), Next at 6 (2); rows 0 and
        // 1 stay as they are, row 2 maps to 5 and row 4 maps to 7, skipping the Past items.
        int c_posn = wdata.getCorrectedIndex(posn);
        // With the example above, c_posn 5 is a Now event, while 6 is not because it reaches the
        // Next index; when no Next section exists, everything from the Now index on counts.
        boolean is_now_event = (wdata.mNowIdx >= 0 &&
                                c_posn >= wdata.mNowIdx &&
                                (wdata.mNextIdx < 0 || c_posn < wdata.mNextIdx)
                                );
        
        //- label text color depends on the widget bgr, which depends on settings
        int clrtext = App.getSettings().widgetBackground();
        // Setting value 1 selects the text color for a light background; any other value selects
        // the one for a dark background.
        int tclr = (clrtext == 1 ?
                    App.getAppResources().getColor(R.color.widget_text_on_light) :
                    App.getAppResources().getColor(R.color.widget_text_on_dark) );
        
        //- partition headers
        String hdr_key = null;
        // Only the first row of a section gets a header; keys are resolved through Global's
        // localized strings.
        if (c_posn == wdata.mAlldayIdx)      { hdr_key = "STAllDay"; }
        else if (c_posn == wdata.mPastIdx)   { hdr_key = "STPassedLabel"; }
        else if (c_posn == wdata.mNowIdx)    { hdr_key = "STNowLabel"; }
        else if (c_posn == wdata.mNextIdx)   { hdr_key = "STNextLabel"; }
        
        if (hdr_key != null) {
            
            view.setTextViewText(R.id.widget_label_header, Global.getLocalizedString(hdr_key));
            view.setViewVisibility(R.id.widget_label_header, View.VISIBLE);
            view.setTextColor(R.id.widget_label_header, tclr);
            
        } else {
            // Hidden with GONE, so rows without a header take no space for it.
            view.setViewVisibility(R.id.widget_label_header, View.GONE);
        }
        
        
        // When no event is found, the row keeps only its header, or stays blank.
        SingleEventProxyObject e_obj = wdata.getItemAtIndex(c_posn);
        if (e_obj != null) {
            
            //- show the background behind the spacer unless there's no widget background
            view.setViewVisibility(R.id.widget_bgr_spacer, (clrtext == 0 ?
                                                            View.GONE : View.VISIBLE));
            //- labels
            String lbl_type = (String)e_obj.getValueNamed(20004);
            view.setTextViewText(R.id.widget_label_type, lbl_type);

            String lbl_title = e_obj.getTitle();
            view.setTextViewText(R.id.widget_label_title, lbl_title);
            
            String lbl_loc = e_obj.getLocationString();
            view.setTextViewText(R.id.widget_label_loc, lbl_loc);
            
            view.setTextColor(R.id.widget_label_start, tclr);
            
            // A running event shows its remaining time in the start label and hides the end label.
            if (is_now_event) {
                //- show short time left in the start label
                String timel = (String)e_obj.getValueNamed(20021);
                view.setTextViewText(R.id.widget_label_start, timel);
                view.setViewVisibility(R.id.widget_label_end, View.GONE);
                
            } else {
                
                //- start time
                String tstart = (String)e_obj.getValueNamed(20002);
                view.setTextViewText(R.id.widget_label_start, tstart);
                
                //- end time
                String tend = (String)e_obj.getValueNamed(20003);
                // An empty or missing end time hides the end label, so only the start time is
                // shown.
                if (tend == null || tend.length() <= 0) {
                    view.setViewVisibility(R.id.widget_label_end, View.GONE);
                } else {
                    view.setTextViewText(R.id.widget_label_end, tend);
                    view.setTextColor(R.id.widget_label_end, tclr);
                    view.setViewVisibility(R.id.widget_label_end, View.VISIBLE);
                }
            }
            
            //- event type icon
            String id_event_icon = e_obj.getIconId();
            // Maps the event's icon identifier to a drawable resource in the app.
            int res_id = ModelUtils.getIconResourceForIdentifier(App.getAppContext(), id_event_icon);
            view.setImageViewResource(R.id.widget_image_main, res_id);
            
            //- background color
            int objclr = e_obj.getColor();
            AndroidUtils.setWidgetViewBackground(view, R.id.widget_container_item, objclr);

            //- fill-in intent for item clicks
            Intent iclick = new Intent();
            // Carries the corrected index, not the raw row, together with the serialized event,
            // into the provider's template intent.
            iclick.putExtra("item_position", c_posn);
            iclick.putExtra("item_rep", e_obj.serialRepresentation());
            view.setOnClickFillInIntent(R.id.widget_container_item, iclick);
        }
        
        return view;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading row.
        return null; //uses default views
    }

    @Override
    public int getViewTypeCount() {
        // Headers are part of the single row layout, so one view type covers every row.
        return 1;
    }

    @Override
    public long getItemId(int posn) {
        // IDs are plain positions and shift as rows move, which is why hasStableIds returns false.
        return (long)posn;
    }

    @Override
    public boolean hasStableIds() {
        return false; 
    }

    @Override
    public void onCreate() {
    }

    /**
     * Nothing to reload: getCount and getViewAt read the live shared data.
     */
    @Override
    public void onDataSetChanged() {
    }

    @Override
    public void onDestroy() {
    }
}
