/*
 * Turns a list of Calculator.Cal_Calculation records into list rows, reusing a recycled row view
 * when one is given and inflating listview_item_calculation otherwise. Each row shows a sequence
 * number, both operands, the operator symbol and the result, all in one asset font. The numbers go
 * through the shared static Calculator.DISP_FORMATTER, and the symbol is found by reverse lookup
 * in Calculator.Cal_OperatorMapping. The same list object is handed to the ArrayAdapter superclass
 * and kept here, so rows read straight from it.
 */
package com.selrotor.calculator.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

public class ListViewItemCalculationAdapter extends ArrayAdapter<Calculator.Cal_Calculation>
{
	private ArrayList<Calculator.Cal_Calculation> mHistories;

	public ListViewItemCalculationAdapter(Context context, int resource, ArrayList<Calculator.Cal_Calculation> histories)
	{
		super(context, resource, histories);
		mHistories = histories;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
    {
            View v = convertView;

            if (v == null)
            {
                LayoutInflater vi;
                vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.listview_item_calculation, null);
            }
            
            // A null entry leaves the row view as inflated or recycled, with its old text.
            Calculator.Cal_Calculation i = mHistories.get(position);

            if (i != null)
            {
            	// The typeface is created from the asset on every call, for each row shown.
            	Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/a.otf");
            	        	
            	TextView order = (TextView)v.findViewById(R.id.order);
            	TextView op1 = (TextView)v.findViewById(R.id.op1);
            	TextView op2 = (TextView)v.findViewById(R.id.op2);
            	TextView opt = (TextView)v.findViewById(R.id.opt);
            	TextView result = (TextView)v.findViewById(R.id.result);

                // Each view is checked for null, so a layout may leave out any of these fields.
                if (order != null)
                {
                    // Numbering counts down from the list size: with 5 entries, position 0 shows 5
                    // and position 4 shows 1.
                    order.setText("" + (mHistories.size() - position) );
                    order.setTypeface(tf);
                }
                
                if (op1 != null)
                {
                	// switchPattern gets the formatter and this value just before formatting it.
                	// Because one static formatter serves all three fields, the call is repeated
                	// for each value.
                	Calculator.switchPattern(Calculator.DISP_FORMATTER, i.getOperand1(), false);
                	op1.setText(Calculator.DISP_FORMATTER.format(i.getOperand1()));
                	op1.setTypeface(tf);
                }
                
                if (op2 != null)
                {
                	Calculator.switchPattern(Calculator.DISP_FORMATTER, i.getOperand2(), false);
                	op2.setText(Calculator.DISP_FORMATTER.format(i.getOperand2()));
                	op2.setTypeface(tf);
                }
                
                if (opt != null)
                {
                	Set<String> set = Calculator.Cal_OperatorMapping.keySet();
                	
                	// show the symbol mapped to this calculation's operator
                	for (String key : set)
                	{
                		// The first key whose mapped value matches the operator supplies the
                		// symbol. If no key matches, the view keeps whatever text it had.
                		if (Calculator.Cal_OperatorMapping.get(key) == i.getOperator())
                		{
                			opt.setText(key);
                			opt.setTypeface(tf);
                			break;
                		}
                	}
                }

                if (result != null)
                {
                	Calculator.switchPattern(Calculator.DISP_FORMATTER, i.getResult(), false);            	
                	result.setText(Calculator.DISP_FORMATTER.format(i.getResult()));
                	result.setTypeface(tf);
                }
            }
            return v;
    }
}
