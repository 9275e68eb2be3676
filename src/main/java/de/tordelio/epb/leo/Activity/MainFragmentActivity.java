package de.tordelio.epb.leo.Activity;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.tordelio.epb.leo.Exercises.ExerciseTypes;
import de.tordelio.epb.leo.Fragment.AphorismFragment;
import de.tordelio.epb.leo.Fragment.ExerciseFragment;
import de.tordelio.epb.leo.Fragment.GardenerFragment;
import de.tordelio.epb.leo.Fragment.InfoApp;
import de.tordelio.epb.leo.Fragment.ShortNewsFragment;
import de.tordelio.epb.leo.Fragment.TestergebnisFragment;
import de.tordelio.epb.leo.Fragment.VisualTestFragment;
import de.tordelio.epb.leo.Fragment.WanderlustFragment;
import de.tordelio.epb.leo.Network.GetAsyncTask;
import de.tordelio.epb.leo.Network.OnAsyncTaskFinished;
import de.tordelio.epb.leo.R;
import de.tordelio.epb.leo.Util.JSON.JSONException;
import de.tordelio.epb.leo.Util.JSON.JSONObject;
import de.tordelio.epb.leo.Util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The app's one activity: the welcome screen, the exam check, the exercises one after another
 * through "weiter", and the result screen, all in the activity's content view.
 */
public class MainFragmentActivity extends SherlockFragmentActivity implements
		OnAsyncTaskFinished {
	/** Preference keys of the exam kept on the device. */
	private static final String EXAM_VERSION = "examVersion";
	private static final String EXAM_EXERCISES = "examExercises";
	private static final int MENU_WEITER = 1;
	/** The person estimate is looked for within this many logits of 0. */
	private static final double WLE_BOUND = 20.0;

	/** The exam's URL on the server. */
	public String PATH;
	/** True while any sound of the app plays. */
	public boolean _mediaPlayerIsPlaying = false;
	/** The action bar's title button; it plays and pauses the instructions. */
	public Button _imageButtonTitle;
	public MenuItem _menuItemWeiter;
	public boolean _exerciseFinished = false;

	private MediaPlayer _mediaPlayer;
	private Fragment _currentFragment;
	private ArrayList<Fragment> _exerciseFragments = new ArrayList<Fragment>();
	private int _exerciseIndex = -1;
	private float _sumScore = 0;
	private ArrayList<Double> _logits = new ArrayList<Double>();
	private JSONObject _uploadJSONObject = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PATH = getString(R.string.kBaseUrl) + "exam";

		_imageButtonTitle = new Button(this);
		_imageButtonTitle.setText(R.string.Anleitung);
		_imageButtonTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_mediaPlayer == null) {
					return;
				}
				if (_mediaPlayer.isPlaying()) {
					pauseMediaPlayer();
				} else if (!_mediaPlayerIsPlaying) {
					_mediaPlayerIsPlaying = true;
					_mediaPlayer.start();
				}
			}
		});
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(_imageButtonTitle);

		showFragment(new InfoApp(), null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		_menuItemWeiter = menu.add(Menu.NONE, MENU_WEITER, Menu.NONE, R.string.weiter);
		_menuItemWeiter.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		_menuItemWeiter.setVisible(!_exerciseFinished);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_WEITER) {
			return super.onOptionsItemSelected(item);
		}
		if (_currentFragment instanceof InfoApp) {
			// The figure flies from where it stands to the title button.
			int[] button = new int[2];
			int[] figure = new int[2];
			_imageButtonTitle.getLocationInWindow(button);
			findViewById(R.id.leoPerson).getLocationInWindow(figure);
			((InfoApp) _currentFragment).moveImage(new int[] { button[0] - figure[0],
					button[1] - figure[1] });
		} else if (_currentFragment instanceof ExerciseFragment) {
			ExerciseFragment exercise = (ExerciseFragment) _currentFragment;
			if (!exercise.isSomethingEntered()) {
				Toast.makeText(this, R.string.BitteAllesAusfuellen, Toast.LENGTH_LONG).show();
				return true;
			}
			_sumScore += exercise.calculateScore();
			_logits.addAll(exercise.getLogits());
			exercise.releaseMemory();
			loadingNextFragment();
		}
		return true;
	}

	/**
	 * The title button shows the figure that flew to it from the welcome screen.
	 */
	public void changeLeoIcon() {
		_imageButtonTitle.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(
				getResources(), Util.scaleBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.leo_person2x), 0.5f, this)), null, null, null);
	}

	/**
	 * After the welcome screen the exam check; after an exercise the next one, and after the last
	 * the result.
	 */
	public void loadingNextFragment() {
		pauseMediaPlayer();
		if (_currentFragment instanceof InfoApp) {
			searchForNewExam();
		} else {
			showNextExercise();
		}
	}

	private void showNextExercise() {
		// Sounds of the exercise that is left end with it.
		_mediaPlayerIsPlaying = false;
		_exerciseIndex++;
		if (_exerciseIndex < _exerciseFragments.size()) {
			Fragment fragment = _exerciseFragments.get(_exerciseIndex);
			showFragment(fragment, ((ExerciseFragment) fragment).getCustomTag());
			if (!((ExerciseFragment) fragment).isEveryFileAvailable(this)) {
				Util.exersiceNotCompleteReset(this);
			}
		} else {
			Bundle arguments = new Bundle();
			arguments.putDouble("wle", weightedLikelihoodEstimate(_sumScore, _logits));
			arguments.putString("JSONUploadString", _uploadJSONObject.toString());
			Fragment result = new TestergebnisFragment();
			result.setArguments(arguments);
			showFragment(result, null);
		}
	}

	private void showFragment(Fragment fragment, String tag) {
		_currentFragment = fragment;
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment, tag).commit();
		getSupportFragmentManager().executePendingTransactions();
	}

	private void searchForNewExam() {
		String version = getPreferences(MODE_PRIVATE).getString(EXAM_VERSION, "0");
		try {
			new GetAsyncTask(this, version, this).execute(new URL(PATH));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Files of the exam are missing: the device forgets its exam version and asks the server
	 * again, unless a check is on its way already.
	 */
	public void resetExam() {
		getPreferences(MODE_PRIVATE).edit().remove(EXAM_VERSION).commit();
		if (!_exerciseFragments.isEmpty()) {
			_exerciseFragments.clear();
			searchForNewExam();
		}
	}

	/**
	 * Keeps the exam {version, exercises JSON} and starts it at its first exercise.
	 */
	@Override
	public void onAsyncTaskFinished(String[] result) {
		getPreferences(MODE_PRIVATE).edit().putString(EXAM_VERSION, result[0])
				.putString(EXAM_EXERCISES, result[1]).commit();
		_exerciseFragments = new ArrayList<Fragment>();
		_exerciseIndex = -1;
		_sumScore = 0;
		_logits = new ArrayList<Double>();
		_uploadJSONObject = new JSONObject();
		try {
			JSONArray exercises = new JSONArray(result[1]);
			for (int i = 0; i < exercises.length(); i++) {
				org.json.JSONObject exercise = exercises.getJSONObject(i);
				Fragment fragment;
				String argumentKey;
				switch (ExerciseTypes.valueOf(exercise.getString("type"))) {
				case Gardener:
					fragment = new GardenerFragment();
					argumentKey = "GaertnerExercise";
					break;
				case Aphorism:
					fragment = new AphorismFragment();
					argumentKey = "AphorismExercise";
					break;
				case ShortNews:
					fragment = new ShortNewsFragment();
					argumentKey = "ShortNewsExercise";
					break;
				case VisualTest:
					fragment = new VisualTestFragment();
					argumentKey = "VisualTestExercise";
					break;
				default:
					fragment = new WanderlustFragment();
					argumentKey = "WanderlustExercise";
					break;
				}
				Bundle arguments = new Bundle();
				arguments.putString(argumentKey, exercise.toString());
				fragment.setArguments(arguments);
				((ExerciseFragment) fragment).setCustomTag(exercise.getString("type") + i);
				_exerciseFragments.add(fragment);
			}
		} catch (org.json.JSONException e) {
			e.printStackTrace();
		}
		showNextExercise();
	}

	@Override
	public void onAsyncTaskFinished(ArrayList<File> result) {
	}

	/**
	 * No new exam: the one kept on the device is taken, or the app closes without one.
	 */
	@Override
	public void NotTryAgain() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		String exercises = preferences.getString(EXAM_EXERCISES, null);
		if (exercises == null) {
			finish();
		} else {
			onAsyncTaskFinished(new String[] { preferences.getString(EXAM_VERSION, "0"),
					exercises });
		}
	}

	/**
	 * The instructions that the title button plays, from the file in getFilesDir().
	 */
	public void setMediaPlayerSong(String file) {
		if (_mediaPlayer != null) {
			_mediaPlayer.release();
		}
		_mediaPlayer = new MediaPlayer();
		try {
			FileInputStream fileInputStream = new FileInputStream(new File(getFilesDir(), file));
			_mediaPlayer.setDataSource(fileInputStream.getFD());
			fileInputStream.close();
			_mediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				_mediaPlayerIsPlaying = false;
			}
		});
	}

	public void pauseMediaPlayer() {
		if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
			_mediaPlayer.pause();
			_mediaPlayerIsPlaying = false;
		}
	}

	public void appendUploadExerciseResultObject(String key, JSONObject resultJSONObject) {
		try {
			_uploadJSONObject.append(key, resultJSONObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Warm's weighted likelihood estimate of the person in the Rasch model, for a total score on
	 * items of the given difficulties (logits): the theta at which score - sum(P) + J / (2 I) is 0,
	 * with P = 1 / (1 + exp(logit - theta)), I = sum(P (1 - P)) and J = sum(P (1 - P) (1 - 2 P)).
	 * That side falls as theta grows, so the root is found by halving. No items give 0.
	 */
	static double weightedLikelihoodEstimate(double score, List<Double> logits) {
		if (logits.isEmpty()) {
			return 0;
		}
		double low = -WLE_BOUND;
		double high = WLE_BOUND;
		for (int step = 0; step < 100; step++) {
			double theta = (low + high) / 2;
			double information = 0;
			double j = 0;
			double expected = 0;
			for (double logit : logits) {
				double p = 1 / (1 + Math.exp(logit - theta));
				expected += p;
				information += p * (1 - p);
				j += p * (1 - p) * (1 - 2 * p);
			}
			if (score - expected + j / (2 * information) > 0) {
				low = theta;
			} else {
				high = theta;
			}
		}
		return (low + high) / 2;
	}
}
