/*
 * Static helpers for file names, extensions and sizes, for opening a local file with a viewer app,
 * and for moving files to and from a server in blocks. Uploads go three ways: reading a byte range
 * per call (cutFileUpload, then blockFileUpload for each later block), splitting through Separator
 * and sending every piece, or posting the whole file as multipart HTTP. Block names have the form
 * time + 8-digit random + "_" + name + "_" + index, and progress and next-block logic parse the
 * index after the last underscore. Download blocks arrive as Base64 text and are appended to the
 * end of the local file by CombFileBlock, so they must be combined in order.
 */
package com.qualezo.tool;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.kobjects.base64.Base64;

/**
 * 文件操作工具类
 * */
public class FileUtil 
{
	/**
	 * 获得文件名称
	 * */
	public static String getFileName(String path)
	{
		File file=new File(path);
		return file.getName();
	}
	/**
	 * 获得文件路径中文件名的后缀
	 * */
	public static String getPathEnd(String path)
	{
		// Takes the extension of the last path segment only, from its last dot, lowercased, so
		// "/x/a.B.PDF" gives ".pdf"; with no dot it returns a sentinel that differs from getEnd's,
		// so equalType never matches two names that both lack a dot.
		File file=new File(path);
		String fName=file.getName();
		int idx=fName.lastIndexOf(".");
		String end= idx==-1? "。": fName.substring(idx,fName.length()).toLowerCase();
		return end;
	}
	/**
	 * 获得从一个字符串中取出后缀
	 * */
	public static String getEnd(String s)
	{
		// Works on the whole string, so a dot in an earlier directory of a path counts when the
		// final segment has none.
		int idx=s.lastIndexOf(".");
		String end= idx==-1? "，": s.substring(idx,s.length()).toLowerCase();
		return end;
	}
	/**
	 * 检查文件名后缀是否与文件后缀一致
	 * 一致则返回true,否则返回false
	 * */
	public static boolean equalType(String fileName,String filePath)
	{
		// The path side goes through getPathEnd, so only its last segment matters; with
		// "report.pdf" and ".../f.PDF" both sides give ".pdf" and the result is true.
		String fN_end=getEnd(fileName);//获得文件名后缀
		String fP_end=getPathEnd(filePath);//获得文件后缀
		return fN_end.equalsIgnoreCase(fP_end)?true:false;
	}
	/**
	 * 检查文件名后缀是否与文件后缀一致
	 * 一致则返回true,否则返回false
	 * */
	public static boolean equalEnd(String fileName,String filePath)
	{
		// Unlike equalType, both sides use getEnd, so two strings without any dot return the same
		// sentinel and compare equal.
		String fN_end=getEnd(fileName);//获得文件名后缀
		String fP_end=getEnd(filePath);//获得文件后缀
		return fN_end.equalsIgnoreCase(fP_end)?true:false;
	}
	/**
	 * 获得文件大小
	 * @param S 文件名和路径
	 * */
	public static String getFileSize(String S)
	{
		File file=new File(S);
		
		// A file that does not exist has length 0, so it reports "0" just like an empty file.
		return file.length()+"";
	}
	/**
	 * 打开文件
	 * */
	public static void openFile(Context context,File file)
	{
		try
		{
			//定义Intent为ACTION_VIEW
			Intent intent=new Intent();
			// Needed because the context may not be an Activity, and starting an activity from
			// such a context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			//取得文件的MIME类型
			String type=getMIMEType(file);
			LogUtil.e("文件","文件名："+file.getName()+",文件类型："+type);
			//设置intent的data和Type属性
			if(type.equals("*/*"))
			{
				Toast.makeText(context, "对不起，无法打开该类型文件！", 500).show();
			}
			else
			{
				intent.setDataAndType(Uri.fromFile(file),type);
				context.startActivity(intent);
			}
		}
		//捕获异常
		catch(ActivityNotFoundException ae)
		{
			Toast.makeText(context, "对不起，附件不能打开，请下载相关软件！", 500).show();
		}
	}
	/**
	 * 获得文件的MIME类型
	 * */
	private static String getMIMEType(File file)
	{
		String type="*/*";//定义全部文件的类型
		String fName=file.getName();
		int dotIndex=fName.lastIndexOf(".");
		if(dotIndex<0)
		{
			return type;
		}
		String end=fName.substring(dotIndex,fName.length()).toLowerCase();
		if(end=="")
			return type;
		// The scan does not stop at a hit, so with duplicate keys the last row would win; the
		// extension is lowercased first, so ".PNG" matches ".png".
		for(int i=0;i< MIME_MapTable.length;i++)
		{
			//循环比较
			if(end.equals(MIME_MapTable[i][0]))
				type=MIME_MapTable[i][1];
		}
		return type;
	}
	/**
	 * 定义常量数组
	 * */
	private static String[][] MIME_MapTable={
			//Image
			{".png","image/png"},
			//Audio
			{".mp3","audio/x-mpeg"},
			//Video
			{".3gp","video/3gpp"},
			//wen'dan
			{".jpg","image/jpeg"},
			{".bmp","image/bmp"},
			{".txt","text/plain"},
			{".doc","application/msword"},
			{".xls","application/vnd.ms-excel"},
			{".ppt","application/vnd.ms-powerpoint"},
			{".pdf","application/pdf"}
	};
	 
	 /**
	  * 文件分块上传
	 * @param fileType 类型
	 * @param fileAndPath 文件路径
	 * @param fileName 服务器上显示的文件名
	  * @param handler  返回消息处理
	  * */
	 public static void cutFileUpload(String fileType,String fileAndPath,String fileName,Handler handler,int msgNo)
	 {

		// Sends only block 0, starting at byte 0; each later block is sent by blockFileUpload from
		// the name this call builds.
		int mBufferSize=204800;
		int blockCount=getFileBlockNum( fileAndPath, mBufferSize);
		
		//文件分块上传
		
	    long nStart = 0;			
	    int i=0;//文件分割块的序列号
	    long fileLength=getFileLength(fileAndPath);       
        // Shrinking the buffer keeps FileAccessI from reading past the end of a file smaller than
        // one block.
        if(fileLength < mBufferSize)       //如果文件小于分块大小时，修改分块大小
            mBufferSize = (int)fileLength;
        
		FileAccessI fi=new FileAccessI(mBufferSize);
		FileAccessI.Detail d=fi.getContent(fileAndPath, nStart);
		
		String fileBlockName=createServerFileName(fileName)+"_"+i;//生成服务器文件名
		// Only the upload of the final block passes msgNo; for other blocks 0 is passed.
		if(i==blockCount-1)
			Utility.UploadFileBlock(d.bytes, fileBlockName,blockCount, fileType,Globle.curUser.Corp_ID,handler, msgNo);//最后一块
		else
			Utility.UploadFileBlock(d.bytes, fileBlockName,blockCount, fileType,Globle.curUser.Corp_ID,handler, 0);
		
	 }
	
	   /**
	  * 文件分块上传
	 * @param fileType 类型
	 * @param fileAndPath 文件路径
	 * @param fileName 服务器上显示的文件名
	  * @param handler  返回消息处理
	  * */
	 public static void blockFileUpload(String fileType,String fileAndPath,String fileName,Handler handler,int msgNo)
	 {
		 //服务器文件名
		 int mBufferSize=204800;
		 int blockCount=FileUtil.getFileBlockNum( fileAndPath, mBufferSize);//获得文件划分的块数量
		 // The index after the last "_" is the block just sent, so "..._1" makes this call send
		 // block 2.
		 int i=Integer.parseInt(fileName.substring(fileName.lastIndexOf("_")+1))+1;//最后一个"_"后面的数值加1
		 //文件分块上传	
	     long nStart=i*mBufferSize;  //这里才是每次读取的开始位置
	     long fileLength=FileUtil.getFileLength(fileAndPath);//获得文件长度
         // Example: a 500000-byte file has 3 blocks; block 2 starts at 409600, only 90400 bytes
         // remain, so the buffer is cut to 90400.
         if(fileLength-nStart < mBufferSize)       //如果剩余字节不足一块时，修改分块大小
             mBufferSize = (int)(fileLength-nStart);//大小设置为剩余的字节数
        
		 FileAccessI fi=new FileAccessI(mBufferSize);
		 FileAccessI.Detail d=fi.getContent(fileAndPath, nStart);
			
		 // Keeps the prefix up to the last "_" so every block of one file shares the same time and
		 // random part.
		 String fileBlockName=fileName.substring(0,fileName.lastIndexOf("_"))+"_"+i;//生成服务器文件名

		 if(i==blockCount-1)
			Utility.UploadFileBlock(d.bytes, fileBlockName,blockCount, fileType,Globle.curUser.Corp_ID,handler, msgNo);//最后一块
		 else
			Utility.UploadFileBlock(d.bytes, fileBlockName,blockCount, fileType,Globle.curUser.Corp_ID,handler, 0);//不是最后一块

	 }
	 //--获取文件的大小
	private static long getFileLength(String fileAndPath)
	{
		 // A missing file is treated as length 0, so callers cannot tell it from an empty file.
		 File file=new File(fileAndPath);
		 if(!file.exists())
			return 0;
		else
			return file.length();
	}
	
	
	/**
	 * 获得文件被划分的块数
	 * @param sName 原文件绝对路径
	 * @param len  原文件想要被划分的块大小，以字节为单位
	 * */
	public static int getFileBlockNum(String sName,int len)
	{
		 // Rounds up: 500000 bytes with len 204800 gives 2 with a remainder, so 3; an empty or
		 // missing file gives 0, and len 0 throws ArithmeticException.
		 int result=(int)(getFileLength(sName)/len);
		 if(getFileLength(sName)%len!=0)
			 result++;//剩余的字节
		 return result;
	}
	
	/**
	 * 获得文件的上传进度
	 * @param fileName 服务器文件块名称
	 * @param fileAndPath 文件路径
	 * */
	public static int getUploadProgress(String fileName,String fileAndPath)
	{
		int n=Integer.parseInt(fileName.substring(fileName.lastIndexOf("_")+1))+1;//上传文件块序号
		
		
		// Uses the same 204800 block size as the upload methods; after the block ending "_0" of a
		// 3-block file this gives 100/3 = 33.
		return  (n*100)/FileUtil.getFileBlockNum(fileAndPath, 204800);//返回进度百分比
		
	}
	/**
	 * 获得文件的下载进度百分比 
	 * @param totalBlock 文件划分块数量
	 * @param blockIndex 当前文件块序号
	 * */
	public static int getDownloadProgress(int totalBlock,int blockIndex)
	{
		// Integer division truncates, so 1 of 3 gives 33. A totalBlock of 0 throws
		// ArithmeticException.
		return (blockIndex*100)/totalBlock;
	}
	/**
	 * 文件折分并上传
	 * @param context 上下文
	 * @param fileType //文件类型
	 * @param fileAndPath 文件及路径
	 * @param fileName 上传的文件名称
	 * @param handler 返回消息处理器
	 * @param msgNo 最后一块上传完成后的消息号
	 * */
	public static void cutFileAndUpload(Context context,String fileType,String fileAndPath,String fileName,Handler handler,int msgNo)
	{
		long blockSize=512000;//默认文件块为500kb
		Separator s=new Separator();
		// Pieces are 512000 bytes, unlike the 204800 used by the byte-range upload methods.
		if(s.separatorFile(context, fileAndPath, fileName, blockSize))//执行文件折分
		{
			List<String> files=s.getList();//获得以文件折分后的文件名
			for(int i=0;i<files.size();i++)
			{
				byte[] fileBinary=readFile(files.get(i));
				File file=new File(files.get(i));
				//上传文件
				String fName=file.getName();//获得文件块服务器名称
				// Every piece is sent in list order and reports the total piece count; only the
				// last carries msgNo.
				if(i==files.size()-1)
					Utility.UploadFileBlock(fileBinary, fName,files.size() ,fileType, Globle.curUser.Corp_ID, handler,msgNo);//最后一个
				else
					Utility.UploadFileBlock(fileBinary, fName, files.size(),fileType, Globle.curUser.Corp_ID, handler,0);
			}
		}
		else
		{
			System.out.println("文件折分失败！");
		}
		
	}
	
	
	public static void bigFileUpload(String fileAndPath,String fileType,String Corp_ID,Handler handler,int msgNo) throws ClientProtocolException, IOException, JSONException
	{
    	// Posts the whole file in one request instead of in blocks; IO and protocol errors
    	// propagate to the caller and no message reaches the handler then.
    	String urlServer="http://192.168.0.154:8010/androidFileService.ashx";
    	HttpClient httpclient = new DefaultHttpClient();
    	try {

    	httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
  
    	HttpPost httppost = new HttpPost(urlServer);
    	httppost.setHeader("Connection", "keep-alive");

        File file=new File(fileAndPath);//原文件或文件块地址
        
    	// The multipart body has three parts: the file under "userfile", plus Corp_ID and fileType
    	// as text.
    	MultipartEntity mpEntity = new MultipartEntity();//附加实体
        ContentBody cbFile = new FileBody(file);
        mpEntity.addPart("userfile", cbFile);
        mpEntity.addPart("Corp_ID",new StringBody(Corp_ID));
        mpEntity.addPart("fileType",new StringBody(fileType));
        
        httppost.setEntity(mpEntity);

        System.out.println("executing request " + httppost.getRequestLine());
        HttpResponse response = httpclient.execute(httppost);//发送

        HttpEntity resEntity = response.getEntity();//获得返回对象

        System.out.println(response.getStatusLine());
        String resp="";
        // The body is read as UTF-8 text; with no entity the handler receives an empty string.
        if (resEntity != null) {
        	resp=EntityUtils.toString(resEntity, "utf-8");
            System.out.println(resp);
        }
       
        if (resEntity != null) {
            resEntity.consumeContent();
        }

        // The finally block shuts the connection manager down again, so it is also released when
        // execute or reading throws.
        httpclient.getConnectionManager().shutdown();
        //发送到处理器
        Message msg=new Message();
        // The handler gets what = msgNo and the raw response text as obj.
        msg.what = msgNo;
        msg.obj=resp;
        handler.sendMessage(msg);
    	} finally {
    		httpclient.getConnectionManager().shutdown();
    	}
	}
	
	
	/**
	 * 创建上传到服务器的文件块名称
	 * */
	private static String createServerFileName(String fileName)
	{
		String timeString=Utility.getSysTime();
		//产生8位随机数
		Random rnd=new Random();
		// nextInt gives 0 to 99999998, the modulo maps that to 0 to 89999999 and the addition to
		// 10000000 to 99999999, so the number always has 8 digits; 95000000 becomes 5000000 +
		// 10000000 = 15000000.
		String rndNum=((rnd.nextInt(99999999)) %90000000+10000000)+"";//随机数
		// The block name becomes time+random+"_"+fileName+"_"+index. The index is read after the
		// last underscore, so fileName may contain underscores.
		String blockName=timeString+rndNum+"_"+fileName;
		return blockName;
	}
	///读取文件
	public static byte[] readFile(String path)
	{
		// Copies the file into memory in 1024-byte chunks.
		FileInputStream is=null;//输入流
		ByteArrayOutputStream bo=new ByteArrayOutputStream();//写入实体
	    byte[] buffer=new byte[1024];//缓存
		try {
			  is=new FileInputStream(path);     
			  int len=0;//长度
		      while((len=is.read(buffer))!=-1){
		          bo.write(buffer, 0, len);
		          
		      }
		} 
		catch (Exception e) 
		{//捕获异常
			 Log.i("读取文件异常", e.toString());
		}
		finally
		{
			try
			{
				if(is!=null)
					is.close();//关闭流
			}
			catch(Exception e)
			{
				
			}
		}
		// Any exception is only logged, so a missing file yields an empty array and a failed read
		// yields the bytes read before the failure.
		return bo.toByteArray();
	}
	/**
	 * 获得文件全路径
	 * */
	public static String getFilePath(Context context,String V_Name,String V_Address)
	{
		String V_Path="";
		// The base folder is the "Path" preference when set, otherwise the default MCRM folder,
		// and always ends with a separator.
		if(Utility.ReadPreference(context, "Path").equals(""))//检查是否设置了下载路径
			V_Path=FilePath.getFilePath(File.separator+"MCRM"+File.separator);//未设置路径时使用默认路径
		else
			V_Path=Utility.ReadPreference(context, "Path")+File.separator;//使用设置的下载路径
		// Three cases: a name whose extension matches the address is used as is; another non-blank
		// name gets the address's extension appended, so "report" with ".../f.pdf" becomes
		// "report.pdf"; a blank or null name falls back to the address itself.
		if(V_Name!=null&&!V_Name.trim().equals("")&&FileUtil.equalType(V_Name,V_Address))//文件名不为空且后缀与下载地址一致
			V_Path=resolveInFolder(V_Path,V_Name);
		else if(V_Name!=null&&!V_Name.trim().equals(""))//判断文件名字为不为空
		{
			V_Path=resolveInFolder(V_Path,V_Name+FileUtil.getEnd(V_Address));
		}
		else
			V_Path=resolveInFolder(V_Path,V_Address);
		return V_Path;
	}
	
	/**
	 * 拼接下载目录与文件名，结果保持在下载目录之内
	 * */
	private static String resolveInFolder(String folder,String name)
	{
		// Joins folder and name, then accepts the result only if its canonical form lies strictly
		// inside the canonical folder.
		String path=folder+name;
		try
		{
			String folderCanon=new File(folder).getCanonicalPath();
			String pathCanon=new File(path).getCanonicalPath();
			// Appending a separator before startsWith stops a sibling such as "/a/MCRM2" from
			// passing as a child of "/a/MCRM", and the equals check rejects a name that resolves
			// to the folder itself.
			if(pathCanon.startsWith(folderCanon.endsWith(File.separator)?folderCanon:folderCanon+File.separator)
					&&!pathCanon.equals(folderCanon))
				return path;
		}
		catch(IOException e)
		{
			Log.i("文件路径异常", e.toString());
		}
		// Fallback when the check fails or canonicalisation throws: only the last segment is kept,
		// so with folder "/a/MCRM/" the name "../x.doc" gives "/a/MCRM/x.doc"; "." or ".." become
		// empty, leaving the folder path.
		String fName=new File(name).getName();
		if(fName.equals("..")||fName.equals("."))
			fName="";
		return folder+fName;
	}
	
    /**
     * 文件块合并
     * @param fileAndPath 文件路径
     * @param fileStream 文件块字符串
     * */
	public static void CombFileBlock(String fileAndPath,String fileStream)
	{
		// Each call appends one decoded block at the current end of the file, so blocks must come
		// in order and the file must start absent or empty; sending a block twice writes it twice.
		byte[] buffer=Base64.decode(fileStream);
		File file = new File(fileAndPath);
		RandomAccessFile raf=null;
	    long alreadyWrite=file.length();//已经下载长度
		try {
		raf=new RandomAccessFile(fileAndPath, "rw");
		raf.seek(alreadyWrite);//从已经下载数据的位置开始写文件
		raf.write(buffer, 0, buffer.length);//文件写入
		raf.close();
		} catch (Exception e) {
		// A failure is only printed, so the caller is not told that this block was not written.
		e.printStackTrace();
		if(raf!=null)
		{
			try {
				raf.close();
				} catch (IOException f) {
				f.printStackTrace();
				}
		}
		}

	}

}
