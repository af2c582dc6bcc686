/*
 * Fills navigation drawer rows from two parallel arrays, putting the icon and the title at the
 * same position into a recycled or newly inflated listview_item_drawer view. The title is set in a
 * font loaded from assets.
 */
package com.selrotor.calculator.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListViewItemDrawerAdapter extends ArrayAdapter<String>
{
	/**
	 * The titles go to the superclass too, so the adapter's item count is titles.length. icons
	 * needs at least as many entries.
	 */
	String[] titles;
	Integer[] icons;
	
	public ListViewItemDrawerAdapter(Context context, int resource, String[] titles, Integer[] icons)
	{
		super(context, resource, titles);
		
		this.titles = titles;
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        View v = convertView;

        if (v == null)
        {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listview_item_drawer, null);
        }
        
        ImageView imageView = (ImageView)v.findViewById(R.id.drawer_item_icon);
        // No null check is made here, so the layout must hold both the icon view and the text
        // view.
        imageView.setImageResource(icons[position]);
        
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
    	
        TextView textView = (TextView)v.findViewById(R.id.drawer_item_text); 
        textView.setText(titles[position]);
        textView.setTypeface(tf);
        
        return v;
	}
}
