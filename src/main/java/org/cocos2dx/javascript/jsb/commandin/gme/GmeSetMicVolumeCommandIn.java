/*
 * Handles "gmeSetMicVolume" by passing volume to the SDK audio control's SetMicVolume. A return of
 * 0 echoes the requested volume back to the caller; any other code fails the command with that
 * code. A missing activity, context or audio control, or any exception, fails the command first.
 */
package org.cocos2dx.javascript.jsb.commandin.gme;

import android.app.Activity;

import com.gme.TMG.ITMGAudioCtrl;
import com.gme.TMG.ITMGContext;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.cocos2dx.javascript.util.JsbLogUtil;

public class GmeSetMicVolumeCommandIn extends BaseCommandIn 
{
	/**
	 * No clamping happens here, so any int, negative or above 100, reaches SetMicVolume as is.
	 */
	public int volume = 100;  // 默认值100

	@Override
	public String getCommandName()
	{
		return "gmeSetMicVolume";
	}

	@Override
	public void onCommand()
	{
		JsbLogUtil.i("GME", "GmeSetMicVolumeCommandIn called - volume: " + volume);
		
		Activity currentActivity = BombApplication.getCurrentActivity();
		if (currentActivity == null) 
		{
			JsbLogUtil.e("GME", "GmeSetMicVolumeCommandIn failed - Activity is null");
			fail("Activity is null");
			return;
		}
		
		try 
		{
			ITMGContext context = ITMGContext.GetInstance(currentActivity);
			if (context == null) 
			{
				JsbLogUtil.e("GME", "GmeSetMicVolumeCommandIn failed - GME not initialized");
				fail("GME not initialized");
				return;
			}
			
			ITMGAudioCtrl audioCtrl = context.GetAudioCtrl();
			if (audioCtrl == null) 
			{
				JsbLogUtil.e("GME", "GmeSetMicVolumeCommandIn failed - AudioCtrl is null");
				fail("AudioCtrl is null");
				return;
			}
			
			int result = audioCtrl.SetMicVolume(volume);
			
			JsbLogUtil.i("GME", "GmeSetMicVolumeCommandIn - SetMicVolume returned: " + result);
			if (result == 0) 
			{
				JsbLogUtil.i("GME", "GmeSetMicVolumeCommandIn success - volume: " + volume);
				addResult("result", "success");
				// This echoes the requested value; it does not read the level back from the SDK.
				addResult("volume", volume);
				success();
			} 
			else 
			{
				JsbLogUtil.e("GME", "GmeSetMicVolumeCommandIn failed with code: " + result);
				fail("SetMicVolume failed with code: " + result);
			}
		} 
		catch (Exception e) 
		{
			JsbLogUtil.e("GME", "GmeSetMicVolumeCommandIn exception", e);
			fail(e.getMessage());
		}
	}
}
