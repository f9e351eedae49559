/*
 * Handles "gmeMuteRemoteAudio" by adding openId to the SDK audio blacklist when mute is true, or
 * removing it when mute is false. A return of 0 is success and echoes openId and muted back to the
 * caller; any other code fails the command and includes the code in the message. Missing activity,
 * context or audio control each fail the command early.
 */
package org.cocos2dx.javascript.jsb.commandin.gme;

import android.app.Activity;

import com.gme.TMG.ITMGAudioCtrl;
import com.gme.TMG.ITMGContext;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.JsbLogUtil;

public class GmeMuteRemoteAudioCommandIn extends BaseCommandIn 
{
	/**
	 * openId is not checked here; whatever value is set goes straight to the blacklist call.
	 */
	public String openId;
	/**
	 * Because the default is true, a command that leaves mute unset blacklists the user.
	 */
	public boolean mute = true;

	@Override
	public String getCommandName()
	{
		return "gmeMuteRemoteAudio";
	}

	@Override
	public void onCommand()
	{
		JsbLogUtil.i("GME", "GmeMuteRemoteAudioCommandIn called - openId: " + openId + ", mute: " + mute);
		
		Activity currentActivity = BombApplication.getCurrentActivity();
		if (currentActivity == null) 
		{
			JsbLogUtil.e("GME", "GmeMuteRemoteAudioCommandIn failed - Activity is null");
			fail("Activity is null");
			return;
		}
		
		try 
		{
			ITMGContext context = ITMGContext.GetInstance(currentActivity);
			if (context == null) 
			{
				JsbLogUtil.e("GME", "GmeMuteRemoteAudioCommandIn failed - GME not initialized");
				fail("GME not initialized");
				return;
			}
			
			ITMGAudioCtrl audioCtrl = context.GetAudioCtrl();
			if (audioCtrl == null) 
			{
				JsbLogUtil.e("GME", "GmeMuteRemoteAudioCommandIn failed - AudioCtrl is null");
				fail("AudioCtrl is null");
				return;
			}
			
			int result;
			if (mute) 
			{
				// 禁止播放指定用户的音频：AddAudioBlackList
				result = audioCtrl.AddAudioBlackList(openId);
			}
			else 
			{
				// 允许播放指定用户的音频：RemoveAudioBlackList
				result = audioCtrl.RemoveAudioBlackList(openId);
			}
			
			JsbLogUtil.i("GME", "GmeMuteRemoteAudioCommandIn - operation returned: " + result);
			// A nonzero code, for example 3, fails with "MuteRemoteAudio failed with code: 3".
			if (result == 0) 
			{
				JsbLogUtil.i("GME", "GmeMuteRemoteAudioCommandIn success - openId: " + openId + ", muted: " + mute);
				addResult("result", "success");
				addResult("openId", openId);
				addResult("muted", mute);
				success();
			} 
			else 
			{
				JsbLogUtil.e("GME", "GmeMuteRemoteAudioCommandIn failed with code: " + result);
				fail("MuteRemoteAudio failed with code: " + result);
			}
		} 
		catch (Exception e) 
		{
			JsbLogUtil.e("GME", "GmeMuteRemoteAudioCommandIn exception", e);
			fail(e.getMessage());
		}
	}
}
