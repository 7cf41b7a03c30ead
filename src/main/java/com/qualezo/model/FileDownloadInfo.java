/*
 * Holds the mutable state of one file download: its end and in-progress flags, the file details
 * and link, and the progress bar, text view and button that display it.
 */
package com.qualezo.model;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 
 * 文件下载info
 */
public class FileDownloadInfo {
	public boolean endFlag;
	public boolean downloading;
	public String fileName;
	public String fileType;
	public int blockNum;
	public String link;
	public ProgressBar progressBar;
	public TextView resultView;
	public Button btn;
	
	public boolean isEndFlag() {
		return endFlag;
	}
	public boolean isDownloading() {
		return downloading;
	}
	
	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
	
	public void setEndFlag(boolean endFlag) {
		this.endFlag = endFlag;
	}
	
	
}
