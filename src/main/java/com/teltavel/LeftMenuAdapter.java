/*
 * Adapts an array of titles to menu rows. Each title becomes a MenuItem whose id is its array
 * index, and getView inflates or reuses a row, keeping its TextView in a ViewHolder tag. A title
 * of "--" shows as an invisible spacer, and whether entries 1 to 4 are shown depends on the global
 * login flag.
 */
package com.teltavel;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LeftMenuAdapter extends BaseAdapter {

	LayoutInflater layoutInflater;
	
	Activity cont;
	
	ArrayList<MenuItem> items = new ArrayList<MenuItem>();

    public LeftMenuAdapter(String[] titles, Activity context) {
    	
    	for(int i=0; i<titles.length; i++){
    		MenuItem item = new MenuItem();
    		// The id equals the array index, so getItemId and the visibility rules in getView
    		// refer to positions in the titles array.
    		item.id = i;
    		item.title = titles[i];
    		items.add(item);
    	}
    	
		cont = context;
    	
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;

      // A row is inflated only when no recycled view is passed in; a reused row already carries
      // its holder in the tag.
      if (view == null) {
        layoutInflater = cont.getLayoutInflater();
        view = layoutInflater.inflate(R.layout.left_menu_item, null);
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.text = (TextView) view.findViewById(R.id.tvItemTitle);
        
        view.setTag(viewHolder);
      }

      ViewHolder holder = (ViewHolder) view.getTag();
      
      String title = items.get(position).title;
      int id = items.get(position).id;

      // A "--" title is a separator: INVISIBLE keeps its space, unlike GONE. Both branches reset
      // text, clickability and visibility, because a recycled row may carry state from another
      // position.
      if(title.compareTo("--")==0){
	      holder.text.setText("");
	      holder.text.setClickable(true);
	      holder.text.setVisibility(View.INVISIBLE);
      }else{
	      holder.text.setText(title);
	      holder.text.setClickable(false);
	      holder.text.setVisibility(View.VISIBLE);
	      holder.text.setText(items.get(position).title);
      }
      
      // entries 1 and 2 are shown only to guests, entries 3 and 4 only to logged-in users
      if(TeltavelConstants.loggedIn){
    	  // These rules run after the separator branch and override its visibility, so a "--" at
    	  // index 3 becomes visible, though empty, for a logged-in user.
    	  if(id==1)
    		  holder.text.setVisibility(View.GONE);
    	  
    	  if(id==2)
    		  holder.text.setVisibility(View.GONE);
    	  
    	  if(id==3)
    		  holder.text.setVisibility(View.VISIBLE);  
    	  
    	  if(id==4)
    		  holder.text.setVisibility(View.VISIBLE);
      }else{

    	  if(id==3)
    		  holder.text.setVisibility(View.GONE);
    	  
    	  if(id==4)
    		  holder.text.setVisibility(View.GONE);
    	  
    	  if(id==1)
    		  holder.text.setVisibility(View.VISIBLE);
    	  
    	  if(id==2)
    		  holder.text.setVisibility(View.VISIBLE);
      }
      
      
      return view;
    }

    static class ViewHolder {
      protected TextView text;
    }
	
	class MenuItem{
		
		int id;
		String title;
		
	}
}
