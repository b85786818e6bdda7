/*
 * Pairs a slide's data with its editor and holds one callback, run when the slide ends its
 * entrance or the transition into it.
 */
package com.jalderel.animation.slide;

import app.canvas.SlideEditor;

import com.jalderel.animation.paint.dto.SlideDto;

/**
 * 一张幻灯片：它的数据和所属的编辑器；播放完成后交给播放者继续下一张
 */
public class SlideController {

	private final SlideEditor handler;
	private SlideDto dto;
	private Runnable next;

	public SlideController(SlideEditor handler, SlideDto dto) {
		this.handler = handler;
		this.dto = dto;
	}

	public final SlideEditor getHandler() {
		return handler;
	}

	public final SlideDto getDto() {
		return dto;
	}

	public final void setDto(SlideDto dto) {
		this.dto = dto;
	}

	/**
	 * 播放结束后要做的事（只执行一次）
	 */
	public final void setOnFinished(Runnable next) {
		this.next = next;
	}

	// 第一张幻灯片的进入动画结束
	public final void onPlayFinished() {
		finish();
	}

	// 从上一张过渡到本张结束
	public final void onTransitionFinished() {
		finish();
	}

	private void finish() {
		// Clearing before running makes the callback fire at most once, even if both events arrive
		// or it re-enters finish; set it again to reuse.
		Runnable todo = next;
		next = null;
		if (todo != null)
			todo.run();
	}
}
