/*
 * Binds Message objects to rows inflated from listitem_msg, filling the date and payload text
 * views. Rows are recycled through a ViewHolder kept in each view's tag, so only newly inflated
 * rows pay for the findViewById lookups.
 */
package com.eltania.tsquare.imobile.message;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.ui.ImageManager;

import java.util.ArrayList;

public class MessageItemAdapter extends ArrayAdapter<Message> {
	
	private ArrayList<Message> messages;
	private Activity activity;
	private ImageManager imageManager;
	
    public MessageItemAdapter(Activity pActivity, int textViewResourceId ,ArrayList<Message> messages) {
            super(pActivity, textViewResourceId, messages);
            this.messages = messages;
            this.activity = pActivity;
         
    		final Context c = activity.getApplicationContext();
			this.imageManager = new ImageManager(c);
    }

    /**
     * ViewHolder used for smooth scrolling
     * @category ViewHolder
     */
    public class ViewHolder {

            public TextView date;
            public TextView payload;
            public ImageView avatar;
    }
   
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
           
            View v = convertView;
            final MessageItemAdapter.ViewHolder holder;

            // convertView is a row the list is recycling, and a new row is inflated only when
            // there is none.
            if (v == null) { 
                    LayoutInflater vi =
                            (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.listitem_msg, null);
                    holder = new MessageItemAdapter.ViewHolder();
                    holder.date = (TextView) v.findViewById(R.id.date);
                    holder.payload = (TextView) v.findViewById(R.id.payload);
                   	holder.avatar = (ImageView) v.findViewById(R.id.avatar); 
                    // Storing the holder in the tag lets the else branch recover the three views
                    // without searching the layout again.
                    v.setTag(holder);
            }
            else {
            	holder = (MessageItemAdapter.ViewHolder) v.getTag();
            }          

            if (messages != null) {

            	final Message message = messages.get(position);
            	// A null message leaves the row with whatever text it showed before it was
            	// recycled.
            	if (message != null) {
            		holder.date.setText(message.date);
            		holder.payload.setText(message.payload);
            	}
            }
            return v;
    }
}
