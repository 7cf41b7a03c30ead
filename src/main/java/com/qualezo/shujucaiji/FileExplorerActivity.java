/*
 * Reuses the folder browser with its own layout and with plain files listed. A chosen file is
 * returned to the caller when a "requestCode" extra is present; otherwise the file is opened and
 * the screen stays.
 */
package com.qualezo.shujucaiji;

import java.io.File;

import android.content.Intent;

import com.qualezo.R;
import com.qualezo.other.FileSelectActivity;
import com.qualezo.tool.FileUtil;

/**
 * 选择文件：逐级浏览文件夹（extra "path" 为起始目录），点选文件后以请求码（extra "requestCode"）返回其Uri；
 * 不带请求码打开时只浏览，点选文件即打开它
 */
public class FileExplorerActivity extends FileSelectActivity {

	@Override
	protected int layout() {
		return R.layout.activity_fileexplorer;
	}

	@Override
	protected boolean showFiles() {
		return true;
	}

	@Override
	protected void choose(Intent data) {
		if (getIntent().hasExtra("requestCode"))
			super.choose(data);
		else
			FileUtil.openFile(this, new File(data.getData().getPath()));
	}
}
