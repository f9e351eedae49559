/*
 * Handles "gmeInit". It gets the SDK context, installs TMGCallbackDispatcher as its delegate and
 * registers GmeGlobalEventHandler before calling Init, so events produced by Init reach the
 * handler. The static isInitialized flag lets repeat calls succeed without calling Init again.
 * Return codes 0 and 1003 both set the flag and start EnginePollHelper; any other code fails the
 * command. uninit reverses the setup (SDK Uninit, poll helper destroyed, handler unregistered,
 * flag cleared), while resetInitState clears only the flag.
 */
package org.cocos2dx.javascript.jsb.commandin.gme;

import android.app.Activity;

import com.gme.TMG.ITMGContext;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.JsbLogUtil;

public class GmeInitCommandIn extends BaseCommandIn
{
	public String sdkAppId;
	public String openId;
	
	@Override
	public String getCommandName()
	{
		return "gmeInit";
	}
	
	@Override
	public void onCommand()
	{
		JsbLogUtil.i("GME", "=== GmeInitCommandIn START ===");
		JsbLogUtil.i("GME", "GmeInitCommandIn - sdkAppId: " + sdkAppId + ", openId: " + openId);
		
		Activity currentActivity = BombApplication.getCurrentActivity();
		if(currentActivity == null)
		{
			JsbLogUtil.e("GME", "GmeInitCommandIn failed - Activity is null");
			fail("Activity is null");
			return;
		}
		
		try
		{
			// 获取 GME 实例
			ITMGContext context = ITMGContext.GetInstance(currentActivity);
			// The context is not null-checked: a null would throw at the next call and fail the
			// command through the catch block.
			JsbLogUtil.i("GME", "Step 1/4: ITMGContext instance obtained");
			
			// 设置 TMGCallbackDispatcher 作为回调处理器
			context.SetTMGDelegate(TMGCallbackDispatcher.getInstance());
			JsbLogUtil.i("GME", "Step 2/4: TMGCallbackDispatcher set as delegate");
			
			// 注册 GME 事件处理器
			GmeGlobalEventHandler.ensureRegistered();
			
			// 如果已经初始化，不要重复调用 Init()
			if(isInitialized)
			{
				// The delegate and handler registration above still run on this path, so a repeat
				// call reinstalls them even after unregister.
				JsbLogUtil.w("GME", "GME already initialized, skipping Init() call");
				addResult("result", "success");
				addResult("alreadyInitialized", true);
				success();
				return;
			}
			
			JsbLogUtil.i("GME", "Step 3/4: Calling Init with sdkAppId=" + sdkAppId + ", openId=" + openId);
			int retCode = context.Init(sdkAppId, openId);
			JsbLogUtil.i("GME", "Init returned: " + retCode);
			
			if (retCode == 0)
			{
				// 初始化成功
				isInitialized = true;
				
				// 创建事件轮询
				EnginePollHelper.createEnginePollHelper();
				JsbLogUtil.i("GME", "Step 4/4: EnginePollHelper started");
				
				JsbLogUtil.i("GME", "=== GmeInitCommandIn SUCCESS ===");
				addResult("result", "success");
				success();
			} 
			else if (retCode == 1003)
			{
				// AV_ERR_HAS_IN_THE_STATE - 已经初始化
				isInitialized = true;
				// Treated as success; the poll helper is created as on the 0 path (a no-op if it exists).
				EnginePollHelper.createEnginePollHelper();
				JsbLogUtil.w("GME", "Init returned AV_ERR_HAS_IN_THE_STATE (already initialized)");
				addResult("result", "success");
				addResult("alreadyInitialized", true);
				success();
			} 
			else
			{
				// 其他错误
				JsbLogUtil.e("GME", "Init failed with error code: " + retCode);
				// The code is carried into the message; for example, a return of 5 gives "Init
				// failed with code: 5".
				fail("Init failed with code: " + retCode);
			}
		} 
		catch (Exception e)
		{
			JsbLogUtil.e("GME", "GmeInitCommandIn exception", e);
			fail(e.getMessage());
		}
	}
	
	/**
	 * 重置初始化状态（供外部调用）
	 */
	public static void resetInitState()
	{
		JsbLogUtil.w("GME", "GmeInitCommandIn - Resetting init state");
		// Only the flag changes; the SDK, poll helper and handler are left as they are, so the
		// next gmeInit calls Init again.
		isInitialized = false;
	}

	/**
	 * 执行 GME 反初始化操作
	 */
	public static void uninit()
	{
		JsbLogUtil.i("GME", "GmeInitCommandIn - Uninit called");
		try {
			Activity activity = BombApplication.getCurrentActivity();
			// Without an activity the SDK Uninit is skipped, but the poll helper and handler are
			// still torn down.
			if (activity != null) {
				ITMGContext context = ITMGContext.GetInstance(activity);
				if (context != null) {
					context.Uninit();
					JsbLogUtil.i("GME", "GME Uninit completed");
				}
			}
			// 销毁事件轮询
			EnginePollHelper.destroyEnginePollHelper();
			// 注销事件处理器
			GmeGlobalEventHandler.unregister();
			// This is reached only if nothing above threw; after an exception, isInitialized stays
			// true.
			isInitialized = false;
		} catch (Exception e) {
			JsbLogUtil.e("GME", "Uninit error", e);
		}
	}
	
	// 标记是否已经初始化
	private static boolean isInitialized = false;
}
