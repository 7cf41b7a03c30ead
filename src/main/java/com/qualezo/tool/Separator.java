/*
 * Splits a file into numbered block files inside a freshly emptied temp folder and records their
 * paths. separatorFile reads the file's name and size, computes the block count, and recreates the
 * folder. It then calls writeFile once per block with an increasing start offset. The paths of
 * written blocks collect in list, which getList returns, so read it after separatorFile and before
 * the next call clears it. FileName, FileSize and BlockNum are overwritten on each call.
 */
package com.qualezo.tool;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Separator {
	String FileName = null;
	long FileSize = 0;
	long BlockNum = 0;

	List<String> list=new ArrayList<String>();


	/************************** 获取文件名和文件大小 *************************************/
	private void getFileAttribute(String fileAndPath) {
		File file = new File(fileAndPath); // 获取文件属性

		FileName = file.getName();
		FileSize = file.length();
	}


	/*************************** 获取文件被拆成数量块 *************************************/
	private long getBlockNum(long blockSize) {

		// 文件大于指定就分块
		if (FileSize > blockSize) {
			// Ceiling division: 500000 bytes in 204800-byte blocks is 2 whole blocks with 90400
			// left over, so 3. Any size up to blockSize, including 0, gives 1.
			if (FileSize % blockSize > 0) {
				return (FileSize / blockSize + 1);
			} else {
				return (FileSize / blockSize);
			}
		}

		return 1;
	}

	/**************************************************************************
	 * 生成唯一文件名（服务上）
	 *
	 *
	 */
	private String generateServerFileName( String fileName )
	{

		// 用时间和随机数生成唯一文件名

		String timeString = Utility.getSysTime();  // 系统当前时间


		//防止在服务器生成文件相同的情况，所以增加一个随机数
		Random rnd = new Random();
		// nextInt yields 0 to 99999998. The remainder by 90000000 is 0 to 89999999, so adding
		// 10000000 always gives 8 digits; for example, 95000000 becomes 5000000 and then 15000000.
		String rndNum = ( rnd.nextInt( 99999999 ) % 90000000 + 10000000 ) + "";

		String serverFileName = timeString + rndNum + "_" + fileName;
		return serverFileName;
	}

	/******************************************************************************
	 * 文件拆分写入文件
	 *
	 * @param fileAndPath	：要拆分的文件
	 * @param fileSeparateName	：拆分后文件名
	 * @param blockSize	：块（byte单位）
	 * @param beginPos	：起始位置（byte单位）
	 * @return 成功返回true
	 */
	private boolean writeFile(String fileAndPath, String fileSeparateName, long blockSize, long beginPos) {

		RandomAccessFile raf = null;
		FileOutputStream fos = null;
		byte[] bt = new byte[1024];


		int len;
		boolean b_success = true;

		try {

		raf = new RandomAccessFile(fileAndPath, "r"); //读指定文件
		raf.seek(beginPos);   //找到开始
		fos = new FileOutputStream(fileSeparateName);

		long writeByte = 0;
		// 读到文件末尾为止，只写入blockSize字节
		while ((len = raf.read(bt)) > 0)
		{
			// Reading continues to end of file, but once blockSize bytes are written the rest is
			// read and skipped. With blockSize 1500, the second 1024-byte read overshoots by 548,
			// so only 476 of its bytes are written.
			if (writeByte < blockSize)
			{
				writeByte += len;
				if (writeByte <= blockSize)
				{
					fos.write(bt, 0, len);
				} else
				{
					len -= (writeByte - blockSize);
					fos.write(bt, 0, len);

				}
			}
		}

		fos.close();
		raf.close();

	} catch (Exception e) {
		e.printStackTrace();

		// On any failure, both streams are closed if they were opened, and false is returned.
		b_success = false;
		try {
			if (fos != null)
				fos.close();
			if (raf != null)
				raf.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

		return b_success;
	}

	/*******************************************************************************
	 * 拆分文件
	 *
	 * @param fileAndPath 文件路径
	 * @param fileName 文件名称
	 * @param blockSize 块大小（byte单位）
	 */
	public boolean separatorFile(Context _ct,String fileAndPath, String fileName, long blockSize) {

		getFileAttribute(fileAndPath);
		BlockNum = getBlockNum(blockSize);

		// 获取文件总大小
		if (BlockNum == 1)
			blockSize = FileSize;  // 如果一个块大，重新给blockSize赋值

		long writeTotal = 0;

		// 在保存路径中生成一个temp文件夹
		String Path ="";
		// An empty PATH preference selects the default folder; otherwise tempFile is placed under
		// the saved path.
		if(Utility.ReadPreference(_ct,Globle.PATH).equals(""))
		{
		  Path = FilePath.getFilePath(File.separator+ "MCRM" + File.separator +
				 "tempFile" + File.separator);
		}
		else
		{
			Path = Utility.ReadPreference(_ct,Globle.PATH) + File.separator + "tempFile" + File.separator ;
		}

		File file = new File(Path);

		// Deleting an existing folder first removes blocks from an earlier split, so the folder
		// holds only this call's files.
		if (file.exists()) {
			//如果存在先删除，再创建
			delete(file);
			file.mkdir();
		} else {
			file.mkdir();
		}



		// 生产唯一文件名，之后循环块后面都增加_0 _1 ......，pk时候能对上
		String ServerFileName = generateServerFileName(fileName);

		list.clear();

		boolean b = true;
		// Every block shares the same unique prefix plus _0, _1 and so on, so block order can be
		// recovered from the names.
		for (int i = 0; i < BlockNum; i++)
		{
			// 每个块保存blockSize，最后一个块写到文件末尾为止
			long writeSize = (i < BlockNum ?  blockSize : (FileSize - writeTotal));


			// 给每个块区分名，这些名称最后要持久化集合到文件中，方便pk时候使用
			String FileCurrentNameAndPath = Path + ServerFileName + "_" + i;

			// item方式那么blockSize = FileSize,那么从头开始取
			b = writeFile(fileAndPath, FileCurrentNameAndPath, writeSize, writeTotal);
			// A failed block stops the split at once, and list then holds only the blocks already
			// written.
			if (!b)
			{
				return b;
			}

			// Block i therefore starts at byte i × blockSize. Because writeFile stops at end of
			// file, the last block holds only the remaining bytes.
			writeTotal += writeSize;

			// add 每一块文件名
			list.add(FileCurrentNameAndPath);

		}

		return b;
	}


	/************************* 递归删除文件夹下的文件（删除空文件夹） ***********************************/
	public static void delete(File file) {
		// Removes files directly and directories after their contents. A path that is neither,
		// such as one that does not exist, is left untouched.
		if (file.isFile()) {
			file.delete();
			return;
		}

		if(file.isDirectory()){
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}

			for (int i = 0; i < childFiles.length; i++) {
				delete(childFiles[i]);
			}
			file.delete();
		}
	}


	public  List<String> getList(){

		// Returns the field itself, not a copy, so the next separatorFile call clears what a
		// caller holds.
		return list;

	}


}
