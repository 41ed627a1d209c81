/*
 * ipu-basic 的替代实现（该库未在公共仓库发布）：以无参构造创建实例。
 */
package com.ai.ipu.basic.instance;

public class InstanceManager {

	public static <T> T createBean(Class<T> clazz) throws Exception {
		return clazz.getDeclaredConstructor().newInstance();
	}
}
