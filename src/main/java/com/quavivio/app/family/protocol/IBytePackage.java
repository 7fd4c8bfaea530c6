package com.quavivio.app.family.protocol;

import java.io.IOException;

/**
 * 字节打包
 */
public interface IBytePackage {
	/**
	 * 获取长度
	 * 
	 * @return 长度
	 */
	int length();

	/**
	 * 将属性值打包为字节
	 * 
	 * @return 属性值数组
	 */
	byte[] pack() throws IOException;
}
