/*
 * Holds one main page tile: a display name, a permission id, an icon resource and a background
 * resource.
 */
package com.qualezo.model;

import com.qualezo.R;

/**
 * 主页item数据模型
 */
public class MainPageItem
{
	private String name;
	private Integer imageresource;
	private Integer background;
	/**
	 * Holds 13 background drawables, with some colours repeated. The second constructor indexes
	 * into this palette, and the field is filled before either constructor body runs.
	 */
	private int[] list_bg = new int[]
	{ R.drawable.main_page_item_bg_blue, R.drawable.main_page_item_bg_green,
			R.drawable.main_page_item_bg_orange,
			R.drawable.main_page_item_bg_yellow,
			R.drawable.main_page_item_bg_darkblue,
			R.drawable.main_page_item_bg_red,
			R.drawable.main_page_item_bg_darkblue,
			R.drawable.main_page_item_bg_lawngreen,
			R.drawable.main_page_item_bg_violet,
			R.drawable.main_page_item_bg_blue,
			R.drawable.main_page_item_bg_green,
			R.drawable.main_page_item_bg_orange,
			R.drawable.main_page_item_bg_darkblue };
	private String permissionId;
	
	public MainPageItem(String name,String permissionId, Integer imageresource, Integer background)
	{
		super();
		this.name = name;
		this.permissionId = permissionId;
		this.imageresource = imageresource;
		this.background = background;
	}

	/**
	 * Chooses the background from the last two digits of the permission number instead of taking
	 * it directly.
	 */
	public MainPageItem(String name,String permissionId, Integer imageresource, String permissionNo)
	{
		super();
		this.name = name;
		this.permissionId = permissionId;
		this.imageresource = imageresource;
		// For example, " 103 " trims to 103, and 103 % 100 − 1 = 2 selects orange. The last two
		// digits must be 01 to 13; 00 or 14 and above fall outside the array, and text that is not
		// a number throws.
		this.background = list_bg[Integer.parseInt(permissionNo.trim()) % 100 - 1];
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Integer getImageresource()
	{
		return imageresource;
	}

	public void setImageresource(Integer imageresource)
	{
		this.imageresource = imageresource;
	}

	public Integer getBackground()
	{
		return background;
	}

	public void setBackground(Integer background)
	{
		this.background = background;
	}

	public String getPermissionId() {
		return permissionId;
	}

	public void setPermissionId(String permissionId) {
		this.permissionId = permissionId;
	}
	
}
