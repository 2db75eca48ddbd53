/*
 * Holds one prompt text, filled from the prompt column by PromptCache.
 */
package com.lf.lfbase.common;

public final class AreaItemPrompt {
	public String prompt;
}
