/*
 * Declares what each exercise screen must give its host: a score, an entry check, logits, file
 * availability, its source string and a custom tag.
 */
package de.tordelio.epb.leo.Fragment;

import android.content.Context;

import java.util.ArrayList;

public interface ExerciseFragment {
	public float calculateScore();
	public boolean isSomethingEntered();
	public ArrayList<Double> getLogits();
	public boolean releaseMemory();
	public String getAufgabenString();
	public boolean isEveryFileAvailable(Context context);
	public void setCustomTag(String tag);
	public String getCustomTag();
}
