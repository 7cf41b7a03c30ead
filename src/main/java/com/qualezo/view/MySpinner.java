/*
 * Button that opens a dialog with a multi-select list and then shows the chosen entries as its own
 * text. initContent installs the click handler. The positions picked are kept in list between
 * openings. On completion they are sent to the Handler from setHandler, which must be set before a
 * non-empty selection is confirmed.
 */
package com.qualezo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.qualezo.R;

import java.util.ArrayList;

public class MySpinner extends Button {
	private Handler handler;
	private ArrayList<Integer> list = new ArrayList<Integer>();
	private int MSG_WHAT_SENDUSERIDS = 9;
	public MySpinner(Context context) {
		super(context);
	}

	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	public void setText(CharSequence text, BufferType type) {
		// Every text set on the button gets the ▼ marker appended.
		super.setText(text + "    ▼", type);
	}

	
	
	/**
	 * choices supplies the list entries, and the positions kept in list index into it.
	 */
	public void initContent(final String[] choices){
		this.setText("请选择执行人", null);
		
		OnClickListener cl = new OnClickListener(){
			public void onClick(View v) {
				final SpinnerDialog dialog = new SpinnerDialog(getContext());
				
				TextView completeBtn = (TextView)dialog.findViewById(R.id.over_text);
				completeBtn.setText("完成");
				completeBtn.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						// Labels are joined in click order: with choices {a,b,c}, picking c then a
						// gives "c,a,", and substring drops the trailing comma. An empty selection
						// restores the prompt.
						if(list.size() != 0){
							StringBuffer br = new StringBuffer();
							for(int i=0, count = list.size(); i < count; i++){
								br.append(choices[list.get(i)] + ',');
							}
							MySpinner.this.setText(br.toString().substring(0, br.length()-1), null);
							Message msg = new Message();
							Bundle mBundle = new Bundle();
							mBundle.putIntegerArrayList("userIds", list);
							msg.setData(mBundle);
							msg.what = MSG_WHAT_SENDUSERIDS;
							// The message carries what 9 and the chosen positions under the key
							// userIds.
							handler.sendMessage(msg);
						}else{
							MySpinner.this.setText("请选择执行人", null);
						}
						dialog.cancel();
					}
				});
				dialog.show();
				
				ListView mListView = (ListView) dialog.findViewById(R.id.listview);
				mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						MySpinner.this.getContext(), android.R.layout.simple_list_item_multiple_choice, choices);
				mListView.setAdapter(adapter);
				// Restores ticks for positions chosen in earlier openings, since list outlives
				// each dialog.
				for(Integer pos : list){
					mListView.setItemChecked(pos, true);
				}
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Boxing to Integer makes remove(Object) delete this value rather than the
						// element at index arg2.
						Integer object = arg2;
						if(list.contains(object)){
							list.remove(object);
						} else{
							list.add(object);
						}
					}
				});
				
				dialog.show();
			}
		};
		
		super.setOnClickListener(cl);
	}
	

	private class SpinnerDialog extends Dialog{

		public SpinnerDialog(Context context) {
			super(context, R.style.Theme_dialog);
			this.setContentView(R.layout.spinner);
		}
		
	}
	
	
	
}
