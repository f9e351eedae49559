/*
 * Receives SDK events as a single sub-dispatcher of TMGCallbackDispatcher, parses each Intent to
 * JSON through GmeDataParser, and routes the result by event type. Enter-room events complete the
 * pending enter-room command and go to script as LOCAL_JOIN; user updates with event_id 1 go out
 * as REMOTE_USER_JOIN; volume updates go out wrapped under "userVolumes"; exit-room events
 * complete the pending exit-room command. Registration state is static, so ensureRegistered can be
 * called on every init, and unregister undoes it.
 */
package org.cocos2dx.javascript.jsb.commandin.gme;

import android.content.Intent;

import com.gme.TMG.ITMGType;

import org.cocos2dx.javascript.jsb.commandout.gme.GmeEventSender;
import org.cocos2dx.javascript.util.JsbLogUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GmeGlobalEventHandler - 常驻的GME事件处理器
 * 
 * - 初始化一次后持续注册
 * - 监听GME回调事件
 * - 分发事件到相应的业务处理逻辑
 */
public class GmeGlobalEventHandler implements TMGDispatcherBase
{
	private static GmeGlobalEventHandler instance;
	private static boolean isRegistered = false;
	
	private GmeGlobalEventHandler()
	{
		// 私有构造函数
	}
	
	/**
	 * 注册事件处理器（仅注册一次）
	 */
	public static void ensureRegistered()
	{
		// This guard keeps repeated init calls from registering the same handler twice.
		if (!isRegistered)
		{
			if (instance == null)
			{
				// The instance is kept after unregister, so a later registration reuses the same
				// object.
				instance = new GmeGlobalEventHandler();
			}
			
			// 通过 TMGCallbackDispatcher 子分发器注册
			TMGCallbackDispatcher callbackDispatcher = TMGCallbackDispatcher.getInstance();
			callbackDispatcher.registerSubDispatcher(instance);
			
			isRegistered = true;
			JsbLogUtil.i("GME", "GmeGlobalEventHandler registered");
		}
	}
	
	/**
	 * 注销事件处理器
	 */
	public static void unregister()
	{
		if (isRegistered && instance != null)
		{
			TMGCallbackDispatcher.getInstance().unregisterSubDispatcher(instance);
			isRegistered = false;
			JsbLogUtil.i("GME", "GmeGlobalEventHandler unregistered");
		}
	}
	
	// ============================================
	// 事件回调处理
	// ============================================
	
	/**
	 * GME事件回调
	 * 
	 * @param eventType 事件类型
	 * @param data 事件数据
	 */
	@Override
	public void OnEvent(ITMGType.ITMG_MAIN_EVENT_TYPE eventType, Intent data)
	{
		JSONObject eventData;
		try
		{
			eventData = GmeDataParser.parseEventData(eventType, data);
		}
		catch (Exception e)
		{
			JsbLogUtil.e("GME", "Failed to parse event data", e);
			// On a parse failure the event is dropped entirely; a pending exit-room command then
			// completes only through its timeout.
			return;
		}
		
		JsbLogUtil.d("GME", "GmeGlobalEventHandler.OnEvent: " + eventType + " " + eventData);
		
		// 根据事件类型分发到相应的处理逻辑
		switch (eventType)
		{
			case ITMG_MAIN_EVENT_TYPE_ENTER_ROOM:
				// 处理进房事件
				handleEnterRoomEvent(eventData);
				break;
				
			case ITMG_MAIN_EVENT_TYPE_USER_UPDATE:
				// 处理用户更新事件
				handleUserUpdateEvent(eventData);
				break;
				
			case ITMG_MAIN_EVENT_TYPE_USER_VOLUMES:
				// 处理音量变化
				handleVolumeChange(eventData);
				break;
				
			case ITMG_MAIN_EVENT_TYPE_EXIT_ROOM:
				// 处理退房事件，通知退房命令处理类
				GmeExitRoomCommandIn.onExitRoomCallback(eventData.optInt("result"), eventData.optString("error_info"));
				break;
				
			default:
				JsbLogUtil.d("GME", "Unhandled event type: " + eventType);
				break;
		}
	}
	
	/**
	 * 处理进房事件
	 */
	private void handleEnterRoomEvent(JSONObject eventData)
	{
		// 检查错误码
		int error;
		String errorInfo;
		try
		{
			// getInt and getString throw when a key is missing, so such an event reaches neither
			// the enter-room callback nor LOCAL_JOIN.
			error = eventData.getInt("result");
			errorInfo = eventData.getString("error_info");
		} catch (JSONException e)
		{
			return;
		}
		// 通知进房命令处理类
		GmeEnterRoomCommandIn.onEnterRoomCallback(error, errorInfo);
		GmeEventSender.sendGmeEvent("LOCAL_JOIN", eventData.toString());
	}
	
	/**
	 * 处理用户更新事件
	 */
	private void handleUserUpdateEvent(JSONObject eventData)
	{
		JsbLogUtil.w("GME", "ITMG_MAIN_EVENT_TYPE_USER_UPDATE: " + eventData.toString());
		// 远程用户进房事件，首先从 JSON 中解析事件 id
		int eventId;
		try
		{
			eventId = eventData.getInt("event_id");
			// Only event_id 1 is forwarded; any other id is just logged at warning level above.
			if(1 == eventId)// 进房
			{
				GmeEventSender.sendGmeEvent("REMOTE_USER_JOIN", eventData.toString());
			}
		} catch (JSONException e)
		{
			JsbLogUtil.e("GME", "handleUserUpdateEvent error", e);
		}
	}
	
	/**
	 * 处理音量变化
	 */
	private void handleVolumeChange(JSONObject eventData)
	{
		// 将音量数据包装为 JSONObject，并标注为 userVolumes
		try
		{
			JSONObject obj = new JSONObject();
			// The whole parsed object is nested, so script receives {"userVolumes": {...}}.
			obj.put("userVolumes", eventData);
			GmeEventSender.sendGmeEvent("REMOTE_AUDIO_VOLUME_UPDATE", obj.toString());
		} catch (JSONException e)
		{
			JsbLogUtil.e("GME", "handleVolumeChangeEvent error", e);
		}
	}
}
