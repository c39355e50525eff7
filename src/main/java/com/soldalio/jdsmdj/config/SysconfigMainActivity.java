/*
 * Builds the settings menu. Four list rows are described as maps of icon, title and arrow icon and
 * bound to the row layout by a SimpleAdapter. A click on a row opens the matching screen or starts
 * an update check. The click handler's position numbers rely on the order the rows are added: 0
 * address, 1 current user, 2 password change, 3 update. The running instance is also published in
 * a static field for other code and cleared again when it is destroyed.
 */
package com.soldalio.jdsmdj.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.soldalio.jdsmdj.updateApk.UpdateInfoService;
import com.soldalio.jdsmdj_zz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 系统设置
 */
public class SysconfigMainActivity extends Activity implements View.OnClickListener {
	
	private Context mContext;
	//系统设置列表
	private ListView sysconfig_main_listview;
	//返回按钮
	private ImageView back_btn_imageview;
	SimpleAdapter mSimpleAdapter;
	/**
	 * Holds the most recently created instance. It is set in onCreate and reset to null in
	 * onDestroy only when it still refers to the instance being destroyed.
	 */
	public static Activity thisActivity;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.htja_sfzhy_sysconfig_main_activity);
	    mContext = this;
	    thisActivity = this;
	    back_btn_imageview = (ImageView)findViewById(R.id.back_btn_imageview);
	    back_btn_imageview.setOnClickListener(this);
	    
	    sysconfig_main_listview = (ListView)findViewById(R.id.sysconfig_main_listview);
	    // Each map's keys must match the from-array given to the adapter below, or that view of
	    // the row is left unbound.
	    List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
	    
	    //设置上传地址
	    Map<String, Object> map0 = new HashMap<String, Object>();
	    // Image values here are drawable resource ids (Integers), not Bitmaps.
	    map0.put("sysconfigMainItemImage", R.drawable.system_config);//系统设置图标
		map0.put("sysconfigMainItemTitle", "上传地址设置");
		map0.put("sysconfigMainItemImageD", R.drawable.br_next_2);//右节点标志
		listItem.add(map0);
		
		//当前登录人员
	    Map<String, Object> map1 = new HashMap<String, Object>();
	    map1.put("sysconfigMainItemImage", R.drawable.user_male);//系统设置图标
		map1.put("sysconfigMainItemTitle", "当前登录用户");
		map1.put("sysconfigMainItemImageD", R.drawable.br_next_2);//右节点标志
		listItem.add(map1);
		
		//修改登录密码
		Map<String, Object> xtuser_map = new HashMap<String, Object>();
		xtuser_map.put("sysconfigMainItemImage", R.drawable.user_group);//系统设置图标
		xtuser_map.put("sysconfigMainItemTitle", "修改密码");
		xtuser_map.put("sysconfigMainItemImageD", R.drawable.br_next_2);//右节点标志
		listItem.add(xtuser_map);
		//系统更新
		Map<String, Object> update_map = new HashMap<String, Object>();
		update_map.put("sysconfigMainItemImage", R.drawable.update);//系统设置图标
		update_map.put("sysconfigMainItemTitle", "系统更新");
		update_map.put("sysconfigMainItemImageD", R.drawable.br_next_2);//右节点标志
		listItem.add(update_map);
		
		//新建 SimpleAdapter
		mSimpleAdapter = new SimpleAdapter(
							mContext,
							listItem,
							R.layout.htja_sfzhy_sysconfig_main_listview_item,
							new String[]{"sysconfigMainItemImage","sysconfigMainItemTitle","sysconfigMainItemImageD"},
							new int[]{R.id.sysconfigMainItemImage,R.id.sysconfigMainItemTitle,R.id.sysconfigMainItemImageD} );
		//处理图片无法载入的情况
		mSimpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder(){
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// Only Bitmap data is handled here. Returning false for the Integer resource ids
				// and title strings used above lets SimpleAdapter apply its default binding, which
				// sets the image resource or the text.
				if(view instanceof ImageView && data instanceof Bitmap){
					ImageView i = (ImageView)view;
					i.setImageBitmap((Bitmap) data);
					return true;
				}
				return false;
			}
		});
		
		sysconfig_main_listview.setAdapter(mSimpleAdapter);
		
		//单击事件处理
		sysconfig_main_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
				// Positions follow the order the maps were added to listItem, so inserting a row
				// above another changes which action each click starts.
				switch(position){
				case 0://设置系统地址
					Intent param_intent = new Intent(SysconfigMainActivity.this, SysAddressConfigActivity.class);
					startActivity(param_intent);
					break;
				case 1://当前登录用户
					Intent curuser_intent = new Intent(SysconfigMainActivity.this, CurUserActivity.class);
					startActivity(curuser_intent);
					break;
				case 2://修改登录密码
					Intent xtuser_intent = new Intent(SysconfigMainActivity.this, ChangePwdActivity.class);
					startActivity(xtuser_intent);
					break;
				case 3://系统更新
					// Unlike the other rows this starts no screen directly; the check runs through
					// UpdateInfoService with this activity as its context.
					new UpdateInfoService(SysconfigMainActivity.this).checkUpdate("1");
					break;
				}
			}
		});
	}
	@Override
	protected void onDestroy() {
		//关闭后不再持有本界面
		if (thisActivity == this) {
			thisActivity = null;
		}
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn_imageview:
			finish();
			break;
		}
	}
}
