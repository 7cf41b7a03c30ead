/*
 * Shows one product passed in the intent under "Product" and, when it has an image path, downloads
 * that image block by block into a local file and previews it. onCreate binds the views before
 * loadIntentData fills them and requests block 0. Each server reply arrives on handler, which
 * passes it to to_ShowDownloadPhoto. That method appends the block, updates the progress dialog
 * and either requests the next block or shows the finished file. str_ImagePath and the path from
 * getPhotPath are shared by these calls, so every reply appends to the same file.
 */
package com.qualezo.paidactivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.model.Product;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.io.File;

/*
 * 产品详情
 */
public class ProductDetailActivity extends BaseActivity
{
	private TextView tv_productID, tv_productName,tv_Style ,tv_Param,tv_Price,
	tv_Productor,tv_SupplierID,tv_ServicerID,tv_DistributerID;
	private ImageView iv_Image;    //图片预览
	private ProgressDialog pd;
	/**
	 * Server path of the image, kept so each follow-up block request names the same file.
	 */
	private String str_ImagePath;
	/**
	 * Tag of download replies; to_ShowDownloadPhoto ignores messages with any other what value.
	 */
	private int MSG_WHAT_DownLoadFile=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);     //隐藏标题栏
		
		setContentView(R.layout.activity_productdetail);
		initView();
		loadIntentData();
	}
	
	
	/*      初始化视图     */	
	private void initView()
	{
		tv_productID=(TextView) findViewById(R.id.productdetail_product_id);
		tv_productName=(TextView) findViewById(R.id.productdetail_product_name);
		tv_Style=(TextView) findViewById(R.id.productdetail_style);
		tv_Param=(TextView) findViewById(R.id.productdetail_param);
		tv_Price=(TextView) findViewById(R.id.productdetail_price);
		tv_Productor=(TextView) findViewById(R.id.productdetail_productor);
		tv_SupplierID=(TextView) findViewById(R.id.productdetail_supplier_id);
		tv_ServicerID=(TextView) findViewById(R.id.productdetail_servicer_id);
		tv_DistributerID=(TextView) findViewById(R.id.productdetail_distributer_id);
		
		findViewById(R.id.productdetail_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		iv_Image=(ImageView) findViewById(R.id.productdetail_photoreview);
	}
	
	
	/*      加载数据     */	
	private void loadIntentData()
	{
		Product p=(Product) getIntent().getSerializableExtra("Product");
		
		str_ImagePath=p.ImagePath;
		if(str_ImagePath!=null&&!str_ImagePath.equals(""))
		{
			Utility.checkLoadStatus(ProductDetailActivity.this);
			// Blocks are appended to this one file, so a leftover copy from an earlier product is
			// removed first; otherwise the new image would be written after the old bytes.
			File file=new File(getPhotPath());
			if(file.exists())
			{
				file.delete();
			}
			pd=getProgressDialog("正在加载图片...");    //加载进度条
			// Requests block 0; later blocks are requested one at a time from
			// to_ShowDownloadPhoto, using the block number in each reply.
			Utility.downLoadFileByBlock(str_ImagePath,"图片",Globle.curUser.Corp_ID,0,204800,handler,MSG_WHAT_DownLoadFile);  //根据图片路径下载图片
		}
		
		tv_productID.setText(p.Product_ID);
		tv_productName.setText(p.Product_Name);
		tv_Style.setText(p.Style);
		tv_Param.setText(p.Param);
		tv_Price.setText(p.Price+"元");
		tv_Productor.setText(p.PName);
		tv_SupplierID.setText(p.Supplier_IDName);
		tv_ServicerID.setText(p.Servicer_IDName);
		tv_DistributerID.setText(p.Distributer_IDName);
	}
	
	/*   获得文件存储路径   */
	private String getPhotPath()
	{
		String str_filePath="";
		// An empty "Path" preference falls back to the MCRM/pics folder from FilePath; otherwise
		// pics is created under the chosen folder. Either way every product uses the name
		// product.jpg, so only the latest image is kept.
		if(Utility.ReadPreference(ProductDetailActivity.this, "Path").equals(""))
		{
			str_filePath=FilePath.getFilePath(File.separator+"MCRM"+File.separator+"pics"+File.separator);//手机中下载路径
		}
		else 
		{
			str_filePath=Utility.ReadPreference(ProductDetailActivity.this, "Path")+File.separator+"pics"+File.separator;
			File file=new File(str_filePath);
			if(!file.exists())
			{
				file.mkdir();
			}
		}
		return str_filePath+"product.jpg";
	}
	
	
	 @SuppressLint("HandlerLeak")
	 public Handler handler=new Handler()
	 {
			@Override
			public void handleMessage(Message msg) 
		     {
				 super.handleMessage(msg);	
				 // Every message is passed on; to_ShowDownloadPhoto filters by what itself.
				 to_ShowDownloadPhoto(msg);
		     }
		};
		
		
	/*      显示下载图片     */
	private void to_ShowDownloadPhoto(Message msg)
	{
		if(msg.what==MSG_WHAT_DownLoadFile)
		{
			String str_msg=msg.obj.toString();    //服务器返回结果
			if(Utility.isQuerySuccess(str_msg))
			{
				String data=Utility.getQueryResultData(str_msg); //获得本块数据
				
				FileUtil.CombFileBlock(getPhotPath(), data);  //把每次获得的数据块拼接成文件

				int totalBlock=Integer.parseInt(Utility.getDownloadFileTotalBlock(str_msg));
				int blockNum=Integer.parseInt(Utility.getDownloadFileBlockNum(str_msg));
				int progress=FileUtil.getDownloadProgress(totalBlock, blockNum);
				pd.setProgress(progress);    //进度条
				// Blocks are numbered from 0. With totalBlock 3, the reply for block 1 requests
				// block 2, and the reply for block 2 takes the last-block branch instead.
				if((totalBlock-1)>blockNum)
				{
					Utility.downLoadFileByBlock(str_ImagePath,"图片",Globle.curUser.Corp_ID,blockNum+1,204800,handler,MSG_WHAT_DownLoadFile);
				}
				else if((totalBlock-1)==blockNum)
				{
					// The image is shown from the local file only after the last block has been
					// appended.
					Uri uri=Uri.parse(getPhotPath());
					iv_Image.setImageURI(uri);
					dismissPD(pd);   //关闭进度条
				}
			}
			else dismissPD(pd);
		}
	}
	
		
}
