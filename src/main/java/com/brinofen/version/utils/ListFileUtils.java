/*
 * Reads list files, which hold one path per line, and finds the .lst list file in a folder or
 * inside an archive. The single-argument reader returns every trimmed line. The prefixed readers
 * keep only lines that start with the prefix, strip the prefix and drop duplicates.
 * getListFileName unpacks the archive into a fresh FileUtils temporary directory and reports the
 * name of the first .lst found there.
 */
package com.brinofen.version.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ListFileUtils {
	
	public static List<String> readListfile(String listfilename,String StartWith) throws IOException{
		File file = new File(listfilename);
		return readListfile(file, StartWith);
	}

	
	/**
	 * 读取list文件
	 * @param listfile
	 * @throws IOException 
	 */
	public static List<String> readListfile(File listfile) throws IOException {

		List<String> list = new ArrayList<String>();
		FileReader fil_reader = null;
		BufferedReader reader = null;
		try {
			fil_reader = new FileReader(listfile);
			reader = new BufferedReader(fil_reader);
			while (true) {
				String filename = reader.readLine();

				// StringUtils.trim passes null through, which marks end of file. Blank lines are
				// kept as empty strings.
				filename = StringUtils.trim(filename);
				if (null == filename)
					break;

				list.add(filename);
			}

			return list;
		} catch (IOException e) {
			throw e;
		} finally {
			if (reader != null)
				reader.close();
			if (fil_reader != null)
				fil_reader.close();
		}
	}

	/**
	 * 读取list文件
	 * @param listfile
	 * @throws IOException 
	 */
	public static List<String> readListfile(File listfile,String StartWith) throws IOException {

		List<String> list = new ArrayList<String>();
		FileReader fil_reader = null;
		BufferedReader reader = null;
		try {
			fil_reader = new FileReader(listfile);
			reader = new BufferedReader(fil_reader);
			while (true) {
				String filename = reader.readLine();
				filename = StringUtils.trim(filename);
				if (null == filename)
					break;
				if(filename.endsWith("\r"))
					filename = filename.substring(0, filename.length() - 2);
				// Lines without the prefix are dropped. For example, with prefix "A ", the line "A
				// bin/x" becomes "bin/x".
				if (filename.startsWith(StartWith)) {
					filename = filename.substring(StartWith.length());
					list.add(filename);
				}
			}
			// Removes later duplicates in place, keeping the first occurrence and the original
			// order. The j-- rechecks the element that shifts into the removed slot.
			for (int i = 0; i < list.size() - 1; i++)
				for (int j = i + 1; j < list.size(); j++)
					if (list.get(i).equals(list.get(j))) {
						list.remove(j);
						j--;
					}
			return list;
		} catch (IOException e) {
			throw e;
		} finally {
			if (reader != null)
				reader.close();
			if (fil_reader != null)
				fil_reader.close();
		}
	}
	/**
	 * 获取压缩包的清单文件名
	 * @param tar
	 * @return
	 * @throws Exception 
	 */
	public static String getListFileName(File tar) throws Exception{
		// Only the name is returned because the unpacked copy is deleted in finally, whether or
		// not a list file was found.
		File folder = null;
		try {
			folder = FileUtils.createTempDir();
			CompressUtils.decompressArchiveFile(tar, folder);
			File file = getListFile(folder);
			if(file == null ){
				throw new IOException("None list file");
			}
			return file.getName();
		} catch (Exception e) {
			throw e;
		}finally{
			if( folder != null)	
				FileUtils.delLocalFile(folder);
		}
		
	
	}
	/**
	 * 获取清单文件
	 * @param listfolder
	 * @return
	 */
	public static File getListFile(File listfolder){
		// Takes the first match in listFiles order, which is not sorted, so with several .lst
		// files the choice is not fixed.
		for(File file:listfolder.listFiles()){
			if(file.getName().endsWith(".lst"))
				return file;
		}
		return null;
	}
	
}
