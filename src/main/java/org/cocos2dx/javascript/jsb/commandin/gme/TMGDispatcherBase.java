/*
 * Contract for the sub-dispatchers that TMGCallbackDispatcher forwards each SDK event type and its
 * Intent payload to.
 */
package org.cocos2dx.javascript.jsb.commandin.gme;

import android.content.Intent;

import com.gme.TMG.ITMGType;

public interface TMGDispatcherBase 
{
	public void OnEvent(ITMGType.ITMG_MAIN_EVENT_TYPE eventType, Intent data);
}
