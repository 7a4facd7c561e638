package com.cn21.flowcon.api;

/**
 * 简单的键值对对象
 * @param <O> key类型
 * @param <T> value类型
 */
public class Pair<O, T> {
	public O first;
	public T second;
}
