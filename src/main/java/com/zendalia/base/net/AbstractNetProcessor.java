package com.zendalia.base.net;

import com.zendalia.base.AbstractProcessor;
import com.zendalia.base.AbstractTask;

/**
 * 网络请求处理器的父类，任务的返回结果为字符串
 */
public abstract class AbstractNetProcessor extends AbstractProcessor<AbstractTask, Object> {
}
