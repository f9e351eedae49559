package org.cocos2dx.javascript.jsb.commandin.gme;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.gme.TMG.ITMGContext;

import org.cocos2dx.javascript.BombApplication;
import org.cocos2dx.javascript.util.JsbLogUtil;

/**
 * EnginePollHelper - GME 事件轮询
 * 
 * GME 的事件只在 Poll() 时回调给 delegate，所以初始化成功后要在主线程定时调用 Poll()。
 */
public class EnginePollHelper
{
	/**
	 * At most one helper polls at a time; create and destroy are no-ops when repeated.
	 */
	private static EnginePollHelper instance;
	
	// 轮询间隔（毫秒），约每秒 30 次
	private static final int POLL_INTERVAL = 33;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean isPolling = false;
	
	private final Runnable pollRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isPolling)
			{
				return;
			}
			// Without a current Activity this round is skipped, but polling goes on.
			Activity activity = BombApplication.getCurrentActivity();
			if (activity != null)
			{
				ITMGContext.GetInstance(activity).Poll();
			}
			handler.postDelayed(this, POLL_INTERVAL);
		}
	};
	
	private EnginePollHelper()
	{
		// 私有构造函数
	}
	
	/**
	 * 创建并开始轮询
	 */
	public static void createEnginePollHelper()
	{
		if (instance == null)
		{
			instance = new EnginePollHelper();
			instance.startPoll();
			JsbLogUtil.i("GME", "EnginePollHelper created");
		}
	}
	
	/**
	 * 停止轮询并销毁
	 */
	public static void destroyEnginePollHelper()
	{
		if (instance != null)
		{
			instance.stopPoll();
			instance = null;
			JsbLogUtil.i("GME", "EnginePollHelper destroyed");
		}
	}
	
	private void startPoll()
	{
		isPolling = true;
		handler.postDelayed(pollRunnable, POLL_INTERVAL);
	}
	
	private void stopPoll()
	{
		isPolling = false;
		handler.removeCallbacks(pollRunnable);
	}
}
