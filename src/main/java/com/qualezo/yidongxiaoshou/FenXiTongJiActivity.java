/*
 * Shows a grid menu of four analysis screens and opens the matching screen when a cell is tapped.
 * onCreate fills the item list, hands it to a MyGridViewAdapter, and registers the activity as the
 * grid's click listener. The back button only finishes the activity. Each cell's position in the
 * list is the key that onItemClick uses to choose which activity to start.
 */
package com.qualezo.yidongxiaoshou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.qualezo.R;
import com.qualezo.adpter.MyGridViewAdapter;
import com.qualezo.model.MainPageItem;
import com.qualezo.paidactivity.GongSiYeJiActivity;
import com.qualezo.paidactivity.KeHuFenLeiActivity;
import com.qualezo.paidactivity.KeHuJiaZhiFenXiActivity;
import com.qualezo.paidactivity.YuanGongYeJiActivity;

import java.util.ArrayList;
import java.util.List;

public class FenXiTongJiActivity extends Activity implements AdapterView.OnItemClickListener {
	private GridView gridView;
	private List<MainPageItem> list = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置为无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must be set before findViewById, or the grid and back button lookups find
		// nothing.
		setContentView(R.layout.activity_fenxitongji);
		//绑定控件
		gridView = (GridView) findViewById(R.id.fenxitongji_gridView);
		//加载元素
		loadMenuList();
		
		//创建适配器
		MyGridViewAdapter myAdapter = new MyGridViewAdapter(this,list);
		//设置适配器
		gridView.setAdapter(myAdapter);
		
		//设置条目点击监听器
		gridView.setOnItemClickListener(this);
		
		//BACK
		findViewById(R.id.fenxitongji_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
	}
	//加载菜单
	protected void loadMenuList() {
		// Must run before the adapter is created in onCreate, since list starts as null. The
		// insertion order here is the position order that onItemClick switches on.
		list = new ArrayList<MainPageItem>();
		MainPageItem item = new MainPageItem("价值分析","KeHuJiaZhiFenXiActivity",
				R.drawable.jiazhifenxi,R.drawable.main_page_item_bg_darkblue);
		list.add(item);
		item = new MainPageItem("客户分类","KeHuFenLeiActivity",
				R.drawable.kehufenlei,R.drawable.main_page_item_bg_orange);
		list.add(item);
		item = new MainPageItem("公司业绩","GongSiYeJiActivity",
				R.drawable.gongsiyeji,R.drawable.main_page_item_bg_green);
		list.add(item);
		item = new MainPageItem("员工业绩","YuanGongYeJiActivity",
				R.drawable.yuangongyeji,R.drawable.main_page_item_bg_blue);
		list.add(item);
	}
	//条目点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is mapped to a fixed class, not read from the item. Reordering or inserting
		// menu items therefore needs the same change here, or taps will open the wrong screen.
		switch (position) {
		case 0:
			Intent intent = new Intent(this, KeHuJiaZhiFenXiActivity.class);
			startActivity(intent);
			break;
		case 1:
			intent = new Intent(this, KeHuFenLeiActivity.class);
			startActivity(intent);
			break;
		case 2:
			intent = new Intent(this, GongSiYeJiActivity.class);
			startActivity(intent);
			break;
		case 3:
			intent = new Intent(this, YuanGongYeJiActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
