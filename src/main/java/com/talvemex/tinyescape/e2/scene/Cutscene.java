/*
 * Runs a cutscene as a list of timed callbacks, played in chunks. Each next() call queues steps
 * from the current index up to and including the first step marked to pause, and starts them as
 * one sequence on the shared TweenManager. The following call resumes just after that pausing
 * step.
 */
package com.talvemex.tinyescape.e2.scene;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.talvemex.tinyescape.e2.Main;

public class Cutscene
{
	private Play[] plays;
	private Main main;
	private TweenManager tweens;
	/**
	 * Starts at -1 so the first next() begins at index 0.
	 */
	private int currPlay = -1;
	
	public static class Play
	{
		private TweenCallback callback;
		private float delay;
		private boolean pause;
		
		public Play(TweenCallback callback, float delay, boolean pause)
		{
			this.callback = callback;
			this.delay = delay;
			this.pause = pause;
		}
	}
	
	public Cutscene(Play[] plays, Main main, TweenManager tweens)
	{
		this.plays = plays;
		this.main = main;
		this.tweens = tweens;
	}
	
	public void next()
	{
		currPlay++;
		// create timeline
		
		Timeline timeline = Timeline.createSequence();
		
		while(currPlay < plays.length)
		{
			Play currentPlay = plays[currPlay];
			timeline.push(
				Tween.call(currentPlay.callback).delay(currentPlay.delay));
			
			// Check if we should pause after that step
			if(currentPlay.pause)
			{
				break;
			}
			currPlay++;
		}
		timeline.start(tweens);
		
		if(main.historyMode)
		{
			// Advancing the timeline past its full duration fires every queued callback at once,
			// skipping the delays.
			timeline.update(timeline.getFullDuration() + 1);
		}
	}
}
