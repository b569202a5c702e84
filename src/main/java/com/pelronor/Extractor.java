package com.pelronor;

import java.io.InputStream;

/**
 * Both methods report failure as false rather than throwing.
 */
public interface Extractor {
	
	/**
	 * 解压
	 * @param in  待解压文件流
	 * @param path  指定到某个磁盘路径
	 * @return  是否成功
	 */
	boolean extract(InputStream in,String path);
	
	/**
	 * 
	 * @param from 待解压文件路径
	 * @param to   指定到某个磁盘路径
	 * @param defalutEntry 默认解压入口
	 * @return 是否成功
	 */
	boolean extractZip(String from,String to,String defalutEntry);
}
