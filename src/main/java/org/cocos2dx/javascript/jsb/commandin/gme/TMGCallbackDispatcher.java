/*
 * Acts as the GME SDK's event delegate and fans each event out to the registered sub-dispatchers
 * in registration order. getInstance lazily creates the one shared instance; sub-dispatchers join
 * and leave through the register and unregister methods.
 */
package org.cocos2dx.javascript.jsb.commandin.gme;

import android.content.Intent;

import com.gme.TMG.ITMGContext;
import com.gme.TMG.ITMGType;

import org.cocos2dx.javascript.util.JsbLogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TMGCallbackDispatcher - GME SDK 的回调代理（单例）
 * 
 * - 通过 ITMGContext.SetTMGDelegate 设置给 SDK
 * - 把每个事件原样交给所有已注册的子分发器（TMGDispatcherBase）
 */
public class TMGCallbackDispatcher extends ITMGContext.ITMGDelegate
{
	private static TMGCallbackDispatcher instance;
	
	/**
	 * Copy-on-write, so a sub-dispatcher may register or unregister from inside OnEvent.
	 */
	private final List<TMGDispatcherBase> subDispatchers = new CopyOnWriteArrayList<>();
	
	private TMGCallbackDispatcher()
	{
		// 私有构造函数
	}
	
	/**
	 * Synchronized so two threads calling at the same moment still end up sharing one instance.
	 */
	public static synchronized TMGCallbackDispatcher getInstance()
	{
		if (instance == null)
		{
			instance = new TMGCallbackDispatcher();
		}
		return instance;
	}
	
	/**
	 * 注册子分发器（同一个实例只加入一次）
	 */
	public void registerSubDispatcher(TMGDispatcherBase dispatcher)
	{
		// Membership is checked first, so registering the same dispatcher twice does not make it
		// receive each event twice.
		if (!subDispatchers.contains(dispatcher))
		{
			subDispatchers.add(dispatcher);
		}
	}
	
	/**
	 * 注销子分发器
	 */
	public void unregisterSubDispatcher(TMGDispatcherBase dispatcher)
	{
		subDispatchers.remove(dispatcher);
	}
	
	/**
	 * SDK 事件回调，按注册顺序分发给每个子分发器
	 */
	@Override
	public void OnEvent(ITMGType.ITMG_MAIN_EVENT_TYPE type, Intent data)
	{
		JsbLogUtil.d("GME", "TMGCallbackDispatcher.OnEvent: " + type);
		// Each sub-dispatcher gets the same Intent; iteration runs over a snapshot, so changes
		// made during the loop apply from the next event, and an exception thrown by one skips the
		// rest for this event.
		for (TMGDispatcherBase dispatcher : subDispatchers)
		{
			dispatcher.OnEvent(type, data);
		}
	}
}
