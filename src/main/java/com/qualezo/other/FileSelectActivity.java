/*
 * Lets the user walk the folder tree from a start directory and return a choice to the caller.
 * onCreate builds the list and opens the start folder, and open refills the shared files list and
 * refreshes the adapter. Tapping a folder descends into it, the up button climbs, and choose ends
 * the screen with a result. Subclasses change the layout, whether plain files are listed, and what
 * choosing a file does.
 */
package com.qualezo.other;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.tool.Utility;

/**
 * 选择存储目录：逐级浏览文件夹，确定后以请求码返回所选目录（extra "Path"）
 */
public class FileSelectActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * The folder on screen; the up and confirm buttons act on it.
	 */
	protected File current;
	/**
	 * Backing list of the adapter; only open changes it.
	 */
	private final List<File> files = new ArrayList<File>();
	private TextView tv_path;
	private ArrayAdapter<File> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout());
		tv_path = (TextView) findViewById(R.id.fileexplorer_path);
		findViewById(R.id.fileexplorer_back).setOnClickListener(this);
		findViewById(R.id.fileexplorer_last).setOnClickListener(this);
		findViewById(R.id.fileexplorer_button).setOnClickListener(this);
		adapter = new ArrayAdapter<File>(this, R.layout.selectfile_item_layout, R.id.file_list_label, files) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Shows the bare name instead of the full path that File.toString would give the
				// default ArrayAdapter label.
				TextView tv = (TextView) super.getView(position, convertView, parent);
				File f = getItem(position);
				tv.setText(f.getName());
				tv.setCompoundDrawablesWithIntrinsicBounds(f.isDirectory() ? R.drawable.ex_folder
						: R.drawable.ex_doc, 0, 0, 0);
				return tv;
			}
		};
		ListView lv = (ListView) findViewById(R.id.fileexplorer_listView);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		// The start folder comes from extra "path", then from the saved "Path" preference. An
		// empty string falls back to the external storage root.
		String start = getIntent().getStringExtra("path");
		if (start == null)
			start = Utility.ReadPreference(this, "Path");
		open(start.equals("") ? Environment.getExternalStorageDirectory() : new File(start));
	}

	protected int layout() {
		return R.layout.activity_fileselect;
	}

	/** 是否列出文件（选择目录时只列文件夹） */
	protected boolean showFiles() {
		return false;
	}

	protected void open(File dir) {
		current = dir;
		tv_path.setText(dir.getPath());
		files.clear();
		// listFiles returns null for unreadable or non-directory paths, which leaves the list
		// empty.
		File[] list = dir.listFiles();
		if (list != null) {
			// Files sort by pathname, so entries appear alphabetically with folders and files
			// mixed.
			Arrays.sort(list);
			for (File f : list)
				if (!f.isHidden() && (f.isDirectory() || showFiles()))
					files.add(f);
		}
		adapter.notifyDataSetChanged();
	}

	/** 选中一个文件或目录，以请求码返回 */
	protected void choose(Intent data) {
		// The result code is the caller's "requestCode" extra, or RESULT_OK when that extra is
		// absent.
		setResult(getIntent().getIntExtra("requestCode", RESULT_OK), data);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File f = files.get(position);
		// This class lists only folders, so the file branch is reached only from subclasses that
		// list files.
		if (f.isDirectory())
			open(f);
		else
			choose(new Intent().setData(android.net.Uri.fromFile(f)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fileexplorer_back:
			finish();
			break;
		case R.id.fileexplorer_last:
			// At the filesystem root there is no parent, so the button does nothing.
			if (current.getParentFile() != null)
				open(current.getParentFile());
			break;
		case R.id.fileexplorer_button:
			// Returns the folder being shown, not a tapped entry.
			choose(new Intent().putExtra("Path", current.getPath()));
			break;
		default:
			break;
		}
	}
}
