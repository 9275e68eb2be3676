/*
 * Callbacks through which the network tasks hand back exam data or report that the user stopped.
 */
package de.tordelio.epb.leo.Network;

import java.io.File;
import java.util.ArrayList;

public interface OnAsyncTaskFinished {

	public void onAsyncTaskFinished(ArrayList<File> result);

	public void onAsyncTaskFinished(String[] result);

	public void NotTryAgain();

}
