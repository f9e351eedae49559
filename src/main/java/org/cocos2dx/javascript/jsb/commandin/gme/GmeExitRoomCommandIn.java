/*
 * Handles the "gmeExitRoom" bridge command by asking the voice SDK context to leave the room, then
 * finishing later rather than inside onCommand. Completion comes from whichever happens first:
 * GmeGlobalEventHandler forwarding the exit-room event to onExitRoomCallback, or a 5000 ms timer
 * on the main looper. Both paths share the static pendingCommand; the first one to run clears it,
 * so the other finds no match and does nothing. A new command replaces a still-pending one, whose
 * timer then sees a different instance and never completes it.
 */
package org.cocos2dx.javascript.jsb.commandin.gme;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.gme.TMG.ITMGContext;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.JsbLogUtil;

public class GmeExitRoomCommandIn extends BaseCommandIn 
{
	@Override
	public String getCommandName()
	{
		return "gmeExitRoom";
	}

	@Override
	public void onCommand()
	{
		JsbLogUtil.i("GME", "=== GmeExitRoomCommandIn START ===");
		
		Activity currentActivity = BombApplication.getCurrentActivity();
		if (currentActivity == null) 
		{
			JsbLogUtil.e("GME", "GmeExitRoomCommandIn failed - Activity is null");
			fail("Activity is null");
			return;
		}
		
		try 
		{
			ITMGContext context = ITMGContext.GetInstance(currentActivity);
			if (context == null) 
			{
				JsbLogUtil.e("GME", "GmeExitRoomCommandIn failed - GME not initialized");
				fail("GME not initialized");
				return;
			}
			
			// 保存当前命令实例，用于异步回调
			if (pendingCommand != null) 
			{
				JsbLogUtil.w("GME", "Another ExitRoom command is pending, will be replaced");
			}
			// Set before the timer is posted and ExitRoom is called, so a callback that arrives
			// during or right after ExitRoom already finds this instance.
			pendingCommand = this;
			
			// 启动超时定时器
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					// The identity check fires the timeout only if neither the callback nor a
					// newer command has taken the slot; the timeout is reported as success with
					// timeout=true.
					if (pendingCommand == GmeExitRoomCommandIn.this) 
					{
						JsbLogUtil.w("GME", "GmeExitRoomCommandIn timeout, treating as success");
						pendingCommand = null;
						addResult("result", "success");
						addResult("timeout", true);
						success();
					}
				}
			}, EXIT_ROOM_TIMEOUT);
			
			// 调用ExitRoom，异步回调将在 onExitRoomCallback 中处理
			JsbLogUtil.i("GME", "Calling ExitRoom...");
			context.ExitRoom();
			
			JsbLogUtil.i("GME", "ExitRoom called, waiting for callback...");
			// 不在这里返回成功，等待 onExitRoomCallback 的结果
			
		} 
		catch (Exception e) 
		{
			// Cleared so that a later exit event or the already-posted timer does not complete a
			// command that has already failed.
			pendingCommand = null;
			JsbLogUtil.e("GME", "GmeExitRoomCommandIn exception", e);
			fail(e.getMessage());
		}
	}
	
	/**
	 * 退出房间回调
	 */
	public static void onExitRoomCallback(int result, String errorInfo) 
	{
		// result and errorInfo are only logged: any result, nonzero included, completes the
		// pending command as success.
		JsbLogUtil.i("GME", "🎯 onExitRoomCallback called - result: " + result + ", errorInfo: " + errorInfo);
		if (pendingCommand != null) 
		{
			pendingCommand.addResult("result", "success");
			pendingCommand.success();
			JsbLogUtil.i("GME", "✅ ExitRoom Command SUCCESS");
			pendingCommand = null;
		}
		else
		{
			JsbLogUtil.w("GME", "onExitRoomCallback called but pendingCommand is null!");
		}
	}

	// 等待退出房间回调的命令实例
	private static GmeExitRoomCommandIn pendingCommand = null;
	
	// 超时时间（毫秒）
	private static final int EXIT_ROOM_TIMEOUT = 5000;
}
