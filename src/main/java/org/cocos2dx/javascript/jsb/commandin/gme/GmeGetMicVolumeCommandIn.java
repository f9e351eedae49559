/*
 * Handles "gmeGetMicVolume" by reading the microphone level from the SDK audio control and
 * returning it under "volume". Each missing prerequisite (activity, SDK context, audio control)
 * fails the command with its own message, and any exception fails it with the exception message.
 */
package org.cocos2dx.javascript.jsb.commandin.gme;

import android.app.Activity;

import com.gme.TMG.ITMGAudioCtrl;
import com.gme.TMG.ITMGContext;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.JsbLogUtil;

public class GmeGetMicVolumeCommandIn extends BaseCommandIn 
{
	@Override
	public String getCommandName()
	{
		return "gmeGetMicVolume";
	}

	@Override
	public void onCommand()
	{
		JsbLogUtil.i("GME", "GmeGetMicVolumeCommandIn called");
		
		Activity currentActivity = BombApplication.getCurrentActivity();
		if (currentActivity == null) 
		{
			JsbLogUtil.e("GME", "GmeGetMicVolumeCommandIn failed - Activity is null");
			fail("Activity is null");
			return;
		}
		
		try 
		{
			ITMGContext context = ITMGContext.GetInstance(currentActivity);
			if (context == null) 
			{
				JsbLogUtil.e("GME", "GmeGetMicVolumeCommandIn failed - GME not initialized");
				fail("GME not initialized");
				return;
			}
			
			ITMGAudioCtrl audioCtrl = context.GetAudioCtrl();
			if (audioCtrl == null) 
			{
				JsbLogUtil.e("GME", "GmeGetMicVolumeCommandIn failed - AudioCtrl is null");
				fail("AudioCtrl is null");
				return;
			}
			
			// The level is passed to the caller unchanged; nothing here checks or scales its
			// range.
			int volume = audioCtrl.GetMicLevel();
			
			JsbLogUtil.i("GME", "GmeGetMicVolumeCommandIn success - volume: " + volume);
			addResult("result", "success");
			addResult("volume", volume);
			success();
		} 
		catch (Exception e) 
		{
			JsbLogUtil.e("GME", "GmeGetMicVolumeCommandIn exception", e);
			fail(e.getMessage());
		}
	}
}
