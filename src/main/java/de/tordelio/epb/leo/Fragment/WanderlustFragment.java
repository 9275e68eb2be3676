/*
 * Runs a listening exercise: one example answer plays its audio in three parts while its text is
 * typed into a read-only field, and every other answer gets a play button with a limited number of
 * plays, a text field for what the learner heard, and an image with a letter drawn on it. onCreate
 * parses the exercise, onCreateView only keeps the inflater and container, and onResume builds
 * every view and player anew and attaches them to the container. Play buttons and players sit in
 * two parallel lists, so a button's position finds its player and its counter in _counter; the
 * example's button and player are in those lists too, while the answer field list holds only the
 * typed answers. A flag on MainFragmentActivity is checked before any player starts, so only one
 * plays at a time. calculateScore hands the typed answers to Wanderlust for scoring, and onStop,
 * releaseMemory and onDestroy stop and free players and bitmaps.
 */
package de.tordelio.epb.leo.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;

import de.tordelio.epb.leo.Activity.MainFragmentActivity;
import de.tordelio.epb.leo.Exercises.CalculatedResult;
import de.tordelio.epb.leo.Exercises.Wanderlust;
import de.tordelio.epb.leo.Exercises.WanderlustAnswer;
import de.tordelio.epb.leo.R;
import de.tordelio.epb.leo.Util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

/**
 * This fragment displays the Wanderlust exercise and coordinates all activity that takes place while the exercise is
 * displayed.
 */
public class WanderlustFragment extends SherlockFragment implements ExerciseFragment {
    /**
     * Task to render character on images
     */
    private BitmapWorkerTask _taskBitmap;

    /**
     * A list of EditText that is used to validate the result
     */
    private ArrayList<EditText> _arrayListAnswersEditTexts = new ArrayList<EditText>();

    /**
     * A list of ImageButt that is used to get the click event
     */
    private ArrayList<ImageButton> _arrayListImageButtons = new ArrayList<ImageButton>();


    /**
     * Position of the example among the answers; onResume sets it, and the example's completion
     * listener uses it to pick the example's own image from _imageViewsAnswers when scrolling.
     */
    private int _exerciseExampleNumber;

    /**
     * The JSON string of the exercise
     */
    private String _jsonObjectExerciseWanderlust = "";

    /**
     * The Wanderlust object
     */
    private Wanderlust _wanderlust;

    /**
     * Here are all MediaPlayer stored
     */
    private ArrayList<MediaPlayer> _arrayListMediaPlayer = new ArrayList<MediaPlayer>();

    /**
     * Container View (we use it to show the root view).
     */
    private ViewGroup _container;

    /**
     * Inflater to inflate the views.
     */
    private LayoutInflater _inflater;

    /**
     * The root view.
     */
    private View _rootView;

    /**
     * scrollViewRoot
     */
    private ScrollView _rootScrollView;

    /**
     * array for alphabet
     */
    private String[] _letterArray;

    /**
     * horizontal linearLayouts holding the play button and the EditText of each answer
     */
    private ArrayList<LinearLayout> _linearLayoutsAnswers = new ArrayList<LinearLayout>();

    /**
     * ImageViews of the answers
     */
    private ArrayList<ImageView> _imageViewsAnswers = new ArrayList<ImageView>();

    /**
     * the play counter
     */
    private int[] _counter;



    /**
     * Examples Audio file split at, MP3
     */
    private String[] _exampleAudio;

    /**
     * Example text for TypeWriter Animation
     */
    private String _exampleText = "";

    /**
     * Example EditText, to enter letters with animation
     */
    private EditText _exampleEditText;

    /**
     * The Character count from the example
     */
    private int _indexExampleEditText = 1;

    /**
     * The index to do the animation after the complete first sound is played
     */
    private int _indexExampleAnimation = 0;

    /**
     * Handler to animate the entering of the letters
     */
    private Handler _handler;


    /**
     * MediaPlayer of the example, started after the typewriter animation
     */
    private MediaPlayer _mediaPlayerExample;

    /**
     * custom tag
     */
    private String _tag = "";

    /**
     * If tablet inch==true from Util.isTablet()
     */
    private boolean _isTablet;

    /**
     * Reads the exercise from the arguments
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments must hold the exercise JSON under "WanderlustExercise"; it is kept as the
        // raw string for getAufgabenString and also parsed into _wanderlust, which every later
        // step reads. _isTablet decides later whether the answer fields enlarge their text.
        Bundle bundle = this.getArguments();
        _jsonObjectExerciseWanderlust = bundle.getString("WanderlustExercise");
        _wanderlust = new Wanderlust(bundle.getString("WanderlustExercise"));
        _isTablet = Util.isTablet(getSherlockActivity());
        super.onCreate(savedInstanceState);
    }

    /**
     * Only keeps the inflater and container and returns an empty placeholder view; the real layout
     * is inflated in onResume and added straight to the container, which is emptied here first so
     * no earlier content stays visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _inflater = inflater;
        _container = container;
        container.removeAllViews();

        return new View(getSherlockActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Views and players are rebuilt on every resume. Fresh lists keep the indexes starting at
        // 0 and aligned with the new buttons; the players of the last resume are released.
        for (MediaPlayer mediaPlayer : _arrayListMediaPlayer) {
            mediaPlayer.release();
        }
        _arrayListMediaPlayer = new ArrayList<MediaPlayer>();
        _arrayListAnswersEditTexts = new ArrayList<EditText>();
        _arrayListImageButtons = new ArrayList<ImageButton>();
        _linearLayoutsAnswers = new ArrayList<LinearLayout>();
        _imageViewsAnswers = new ArrayList<ImageView>();

        // Inflate view
        _rootView = _inflater.inflate(R.layout.wanderlust_layout, _container, false);

        // set the scrollview
        _rootScrollView = (ScrollView) _rootView.findViewById(R.id.wanderlustScrollView);

        // get layout
        LinearLayout linearLayoutWanderlust = (LinearLayout) _rootView.findViewById(R.id.wanderlustLinearLayout);

        // set song in activity
        ((MainFragmentActivity) getSherlockActivity()).setMediaPlayerSong(_wanderlust.getAudioFileName());


        // get Answers
        ArrayList<WanderlustAnswer> wanderLustAnswers = _wanderlust.getArrayListWanderLustAnswer();
        // One label per answer, picked by the answer index i below and drawn onto that answer's
        // image, so the example's image gets a label too.
        _letterArray = Util.getLetterArray(wanderLustAnswers.size());

        // go threw
        for (int i = 0; i < wanderLustAnswers.size(); i++) {
            WanderlustAnswer wanderLustAnswer = wanderLustAnswers.get(i);

            boolean isExample = wanderLustAnswer.isExample();
            if (isExample) {
                _exerciseExampleNumber = i;
                _exampleAudio = wanderLustAnswer.getAudioFileString().split(",");
                // Only the row is used; the example's image is created below like every other
                // answer's. No row means the exercise was reset for a missing example audio file.
                Pair<LinearLayout, ImageView> example = constructLinearLayoutExample(wanderLustAnswer);
                if (example == null) {
                    return;
                }
                LinearLayout linearLayoutExample = example.first;
                // Added during the loop, so the example row comes before the images and answer
                // rows that are added after it.
                linearLayoutWanderlust.addView(linearLayoutExample);
            }

            if (!isExample) {

                ImageButton imageButton = new ImageButton(getSherlockActivity());
                imageButton.setImageResource(R.drawable.play_button);
                imageButton.setBackgroundColor(Color.TRANSPARENT);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ImageButton imageButton = (ImageButton) v;

                        // The button's position in _arrayListImageButtons is also the position of
                        // its player in _arrayListMediaPlayer and of its counter in _counter,
                        // since buttons and players are added in pairs and the counters are sized
                        // to match.
                        int index = _arrayListImageButtons.indexOf(imageButton);
                        MediaPlayer mp = _arrayListMediaPlayer.get(index);

                        // A press while playing stops playback without giving the play back;
                        // prepare and seekTo(0) are needed because a stopped MediaPlayer must be
                        // prepared again before start may be called.
                        if (mp.isPlaying()) {
                            mp.stop();
                            ((MainFragmentActivity) getSherlockActivity())._mediaPlayerIsPlaying = false;
                            imageButton.setImageResource(R.drawable.play_button);
                            try {
                                mp.prepare();
                                mp.seekTo(0);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else if (((MainFragmentActivity) getSherlockActivity())._mediaPlayerIsPlaying == false) {
                            // Starts only when no player of the activity is flagged as playing;
                            // otherwise the press is ignored. Each start uses one play from
                            // _counter: with the initial 3, the fourth press shows the limit
                            // dialog instead.
                            if (_counter[_arrayListImageButtons.indexOf(imageButton)] > 0) {
                                _counter[_arrayListImageButtons.indexOf(imageButton)]--;

                                try {
                                    mp.start();
                                    ((MainFragmentActivity) getSherlockActivity())._mediaPlayerIsPlaying = true;
                                    imageButton.setImageResource(R.drawable.pause_button);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // User can not play anymore
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getSherlockActivity());
                                // The dialog only informs; its button closes it and the counter
                                // stays at 0, so every further press shows it again.
                                alertBuilder.setMessage(R.string.MaximaleAnzahlWiedergabenNachricht).setTitle(
                                        R.string.MaximaleAnzahlWiedergabenTitel);
                                alertBuilder.setPositiveButton(getString(R.string.Okay),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog dialog = alertBuilder.create();
                                dialog.setCancelable(true);
                                dialog.show();
                            }
                        }
                    }
                });

                MediaPlayer mediaPlayer = new MediaPlayer();

                FileInputStream fileInputStream;

                try {
                    // A missing audio file calls Util.exersiceNotCompleteReset and leaves onResume
                    // before any built view reaches the container; the lists keep what was added
                    // so far.
                    File fileFromInternalStorageAudio = new File(getSherlockActivity().getFilesDir() + File.separator
                            + wanderLustAnswer.getAudioFileString());
                    // fallback if file is not there
                    if (!fileFromInternalStorageAudio.exists()) {
                        Util.exersiceNotCompleteReset((MainFragmentActivity) getActivity());
                        return;
                    }
                    fileInputStream = new FileInputStream(fileFromInternalStorageAudio);
                    // The player reads through the file descriptor, which MediaPlayer lets the
                    // caller close once setDataSource has returned.
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                    fileInputStream.close();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Clears the activity's playing flag and puts the play icon back on the button
                // whose player finished, found by the player's position in _arrayListMediaPlayer.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        ((MainFragmentActivity) getSherlockActivity())._mediaPlayerIsPlaying = false;
                        int index = _arrayListMediaPlayer.indexOf(mp);
                        _arrayListImageButtons.get(index).setImageResource(R.drawable.play_button);
                    }
                });

                try {
                    // Prepares in the background so onResume does not wait on each file; the
                    // player can be started once preparation has ended.
                    mediaPlayer.prepareAsync();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // create the gui element
                final EditText editText = new EditText(getSherlockActivity());
                editText.setBackgroundResource(R.drawable.rounded_edit_text);

                editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // setInputType replaces the value set just above rather than adding to it, so the
                // field keeps only these flags.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // Keeps the keyboard from switching to its full-screen extract editor, for example
                // in landscape.
                editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                editText.setLayoutParams(Util.getLayoutParamsForEditText(getResources()));

                editText.setTag("EditText");

                editText.addTextChangedListener(new TextWatcher() {
                    // Cursor position after the latest edit: start plus the inserted length, so
                    // typing one letter at offset 3 gives 4.
                    int position = 0;

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        position = start + after;
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The watcher removes itself before setText and adds itself back after,
                        // since setText would otherwise fire afterTextChanged again without end.
                        // On tablets the text is replaced by a span 1.5 times the size, and
                        // setSelection restores the cursor saved in beforeTextChanged, since
                        // replacing the whole text does not keep it.
                        editText.removeTextChangedListener(this);
                        if (_isTablet) {
                            editText.setText(Util.getSpannableForTextStringWithRelativeSize(getSherlockActivity(), 1.5f, s.toString()));
                            editText.setSelection(position);
                        }
                        editText.addTextChangedListener(this);
                    }
                });

                //Add component to horizontal linearlayout
                LinearLayout linearLayoutHorizontalAnswer = new LinearLayout(getSherlockActivity());
                // Each row holds the play button and then its answer field.
                linearLayoutHorizontalAnswer.setOrientation(LinearLayout.HORIZONTAL);
                linearLayoutHorizontalAnswer.addView(imageButton);
                linearLayoutHorizontalAnswer.addView(editText);

                _linearLayoutsAnswers.add(linearLayoutHorizontalAnswer);

                //Add element to array, to be able to get the activity by click
                _arrayListMediaPlayer.add(mediaPlayer);
                _arrayListImageButtons.add(imageButton);
                _arrayListAnswersEditTexts.add(editText);

            } // isExample

            // One image per answer, example included; decoding and drawing the label run off the
            // main thread in BitmapWorkerTask.
            ImageView imageViewAnswer = new ImageView(getSherlockActivity());
            String imageFileString = wanderLustAnswer.getImageFileString();
            // _taskBitmap is overwritten on each pass, so after the loop it refers to the task
            // started last.
            _taskBitmap = new BitmapWorkerTask(imageViewAnswer);
            // The task gets the image file name and this answer's label to draw on it.
            _taskBitmap.execute(imageFileString, _letterArray[i]);
            // 15 dp converted to pixels, used as the margin on all four sides of each image.
            int marginResInPx = Util.computeDP(15, getSherlockActivity().getResources());

            LinearLayout.LayoutParams lpImageViewAnswer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpImageViewAnswer.gravity = Gravity.CENTER;
            lpImageViewAnswer.setMargins(marginResInPx, marginResInPx, marginResInPx, marginResInPx);

            imageViewAnswer.setAdjustViewBounds(true);
            imageViewAnswer.setBackgroundResource(R.layout.rounded_corner);
            imageViewAnswer.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageViewAnswer.setLayoutParams(lpImageViewAnswer);

            // add them to Array
            _imageViewsAnswers.add(imageViewAnswer);

        } // go threw


        // Images are added after the loop, so they all come below the example row and above the
        // block of answer rows.
        for (int i = 0; i < _imageViewsAnswers.size(); i++) {
            linearLayoutWanderlust.addView(_imageViewsAnswers.get(i));
        }

        LinearLayout linearLayoutAnswers = new LinearLayout(getSherlockActivity());
        linearLayoutAnswers.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < _linearLayoutsAnswers.size(); i++) {
            linearLayoutAnswers.addView(_linearLayoutsAnswers.get(i));
        }

        linearLayoutWanderlust.addView(linearLayoutAnswers);


        // Counters are made only when none exist yet, so the plays left survive later resumes of
        // the same fragment instance. There is one per player, example included, each starting at
        // 3: an example plus four answers gives five counters of 3.
        if ((_counter != null && _counter.length < 1) || _counter == null) {
            _counter = new int[_arrayListMediaPlayer.size()];
            for (int i = 0; i < _arrayListMediaPlayer.size(); i++) {
                _counter[i] = 3;

            }
        }


        // Replaces the placeholder from onCreateView, or the layout of an earlier resume, with the
        // freshly built one.
        _container.removeAllViews();
        _container.addView(_rootView);

    }


    /**
     * Gets an AsyncTask is the Task for the image that has to decode it self and put after that the Bitmap in the
     * ImageView
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Pair<Bitmap, Boolean>> {
        /**
         * Kept after doInBackground so onPostExecute can draw the image again from the same file
         * and text.
         */
        private String data = "";
        private String charToWrite = "";
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Pair<Bitmap, Boolean> doInBackground(String... params) {
            data = params[0];
            charToWrite = params[1];

            if (getSherlockActivity() == null || getSherlockActivity().getResources() == null) {
                return null;
            }

            // The path from Util.getFilePathAcordingToResulution is the one checked and decoded; a
            // missing file calls Util.exersiceNotCompleteReset and cancels the task, and a
            // cancelled AsyncTask does not run onPostExecute.
            String imageFileString = Util.getFilePathAcordingToResulution(getSherlockActivity(), data);

            File checkFileExist = new File(imageFileString);
            if (!checkFileExist.exists()) {
                Util.exersiceNotCompleteReset((MainFragmentActivity) getActivity());
                if (_taskBitmap != null && !_taskBitmap.isCancelled()) {
                    _taskBitmap.cancel(true);
                }
                cancel(true);
                return null;
            }


            // The pair holds the drawn bitmap and a flag that onPostExecute reads as whether
            // writing the text succeeded.
            return Util.writeTextOnDrawable(imageFileString, charToWrite, getSherlockActivity().getResources(), false, getSherlockActivity());
        }

        // Once complete, set the ImageView with the BitMap
        @Override
        protected void onPostExecute(Pair<Bitmap, Boolean> pairBitmap) {

            // A null result, a null bitmap or a collected ImageView leave the view unchanged. A
            // new ImageView has no drawable yet, so a first load takes the lower branch; the upper
            // branch sets images only while the view's current bitmap is not recycled.
            if (pairBitmap != null) {
                Bitmap bitmap = pairBitmap.first;
                boolean successWrite = pairBitmap.second;
                try {
                    if (imageViewReference != null) {
                        if (bitmap != null) {
                            final ImageView imageView = imageViewReference.get();
                            if (imageView != null) {
                                Drawable drawable = imageView.getDrawable();
                                if (drawable != null) {
                                    if (drawable instanceof BitmapDrawable) {

                                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                        Bitmap imageViewBM = bitmapDrawable.getBitmap();
                                        if (!imageViewBM.isRecycled()) {
                                            imageView.setImageBitmap(bitmap);
                                            if (!successWrite) {
                                                imageView.setImageBitmap(Util.bitmapWithCarackter(Util.getFilePathAcordingToResulution(getSherlockActivity(), data), charToWrite, getResources(), false, getSherlockActivity()));
                                                imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                            } else {
                                                if (!bitmap.isRecycled()) {
                                                    imageView.setImageBitmap(bitmap);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // if image View has no Drawable
                                    if (!successWrite) {
                                        Log.e("LEO", "!success " + imageView.getTag());
                                        // The image is drawn again with Util.bitmapWithCarackter,
                                        // and the first result, if not recycled, becomes the
                                        // background.
                                        imageView.setImageBitmap(Util.bitmapWithCarackter(Util.getFilePathAcordingToResulution(getSherlockActivity(), data), charToWrite, getResources(), false, getSherlockActivity()));

                                        if (!bitmap.isRecycled()) {
                                            imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                        }
                                    } else {
                                        if (!bitmap.isRecycled()) {
                                            imageView.setImageBitmap(bitmap);
                                        }
                                    }
                                }
                            } // !=null
                        } // if (bitmap != null)
                    } // if (imageViewReference != null)
                } catch (RuntimeException e) {
                    // A runtime failure while setting images is logged, and the view keeps
                    // whatever it had reached.
                    Log.e("LEO", "Error bitmap");
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Typewriter animation that enters the example text letter by letter into the example EditText
     *
     * @param mediaPlayer
     */
    public void animateTypeWriter(final MediaPlayer mediaPlayer) {

        // The player is kept for afterTypewriterRunnable, which starts it once typing ends.
        _mediaPlayerExample = mediaPlayer;
        _exampleEditText.setText("");

        // Handler() binds to the calling thread's looper; onStop removes every post it still
        // holds.
        _handler = new Handler();

        Runnable typeWriterRunnable = new Runnable() {

            @Override
            public void run() {

                // Shows the first _indexExampleEditText characters, then posts itself again after
                // a random 500 to 1199 ms until the whole text shows. For "cat" with the index at
                // 1: "c", "ca", "cat", then the index is 4, past the length 3, and the last part
                // is started. The index must start at 1 and the blocking filter must be gone for
                // setText to write; the example's click handler sees to both.
                _exampleEditText.setText(_exampleText.subSequence(0, _indexExampleEditText));
                _indexExampleEditText++;
                if (_indexExampleEditText <= _exampleText.length()) {
                    Random random = new Random();
                    int randomNr = random.nextInt(700) + 500;
                    _handler.postDelayed(this, randomNr);
                } else {
                    _handler.post(afterTypewriterRunnable);
                }
            }
        };
        _handler.post(typeWriterRunnable);
    }


    /**
     * After typeWriter is done, start last sound
     */
    Runnable afterTypewriterRunnable = new Runnable() {
        @Override
        public void run() {
            // Plays the last example part, which stage 1 of the example's completion listener
            // loaded and prepared in the background.
            _mediaPlayerExample.start();
        }
    };


    @Override
    public float calculateScore() {
        // Only non-example fields are in the list, so the typed answers reach calc in answer order
        // without the example. The result's JSON is appended to the activity's upload under
        // "exercise_results_attributes" and its score returned.
        ArrayList<String> arrayListAnswersEditTextsChanged = new ArrayList<String>();
        for (EditText e : _arrayListAnswersEditTexts) {
            arrayListAnswersEditTextsChanged.add(e.getText().toString());
        }
        CalculatedResult result = _wanderlust.calc(arrayListAnswersEditTextsChanged);
        ((MainFragmentActivity) getActivity()).appendUploadExerciseResultObject("exercise_results_attributes", result._resultJSONObject);
        return result._score;
    }

    @Override
    public boolean isSomethingEntered() {
        // True only if every answer field holds text; one empty field gives false, and with no
        // answer fields the result is true. The example field is not part of the list.
        boolean entered = true;
        for (int i = 0; i < _arrayListAnswersEditTexts.size(); i++) {
            EditText editText = _arrayListAnswersEditTexts.get(i);
            if (editText.getText().toString().equals("") == true) {
                entered = false;
                break;
            }
        }

        return entered;
    }


    /**
     * Builds the example row with a pulsing play button and a read-only field, registers its
     * button and player in the shared lists, and returns the row with an image. It returns null
     * after calling Util.exersiceNotCompleteReset when the first audio part is missing. The
     * example's audio string must name at least three files, separated by commas, played in that
     * order.
     */
    public Pair<LinearLayout, ImageView> constructLinearLayoutExample(WanderlustAnswer exampleWanderlustAnswer) {

        final ImageButton imageButton = new ImageButton(getSherlockActivity());
        imageButton.setImageResource(R.drawable.play_button);
        imageButton.setBackgroundColor(Color.TRANSPARENT);

        EditText editText = new EditText(getSherlockActivity());
        // The first valid answer is the text the typewriter writes into the field.
        _exampleText = exampleWanderlustAnswer.getValidAnswersArray().get(0);

        editText.setTag("EditText");
        _exampleEditText = editText;

        _exampleEditText.setBackgroundResource(R.drawable.rounded_edit_text);

        _exampleEditText.setLayoutParams(Util.getLayoutParamsForEditText(getResources()));

        //Block any input
        _exampleEditText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An insertion (non-empty source) is replaced by nothing, and a deletion (empty
                // source) is undone by returning the text it would remove, so the field cannot
                // change. Filters also run on setText, so typing by code is blocked as well until
                // the click handler clears them.
                if (source.length() < 1) {
                    return (dest.subSequence(dstart, dend));
                } else {
                    return "";
                }
            }
        }});

        // TYPE_NULL keeps the soft keyboard from opening for this field.
        _exampleEditText.setInputType(InputType.TYPE_NULL);

        // split the audio file string into the parts of the example
        _exampleAudio = exampleWanderlustAnswer.getAudioFileString().split(",");

        // Grows the button to 115 % and back every 1.3 s without end, pivoting at its top-left
        // corner, until an accepted press clears the animation.
        ScaleAnimation scaleAnimationBig = new ScaleAnimation(1, 1.15f, 1, 1.15f);
        scaleAnimationBig.setInterpolator(new LinearInterpolator());
        scaleAnimationBig.setDuration(1300);
        scaleAnimationBig.setRepeatCount(ScaleAnimation.INFINITE);
        scaleAnimationBig.setRepeatMode(ScaleAnimation.REVERSE);

        imageButton.setAnimation(scaleAnimationBig);

        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageButton imageButton = (ImageButton) v;

                // Same lookup as for the answer buttons; the example's entry sits at the example's
                // position among the answers.
                int index = _arrayListImageButtons.indexOf(imageButton);
                final MediaPlayer mediaPlayer = _arrayListMediaPlayer.get(index);

                // A press while any player is flagged as playing does nothing, so the example has
                // no pause and its sequence runs to the end.
                if (((MainFragmentActivity) getSherlockActivity())._mediaPlayerIsPlaying == false) {

                    imageButton.clearAnimation();

                    _exampleEditText.setText("");
                    // Each full run takes two plays, one here and one in stage 2 of the completion
                    // listener. From 3, the first run leaves 1, the second leaves -1, and the
                    // third press shows the limit dialog.
                    if (_counter[_arrayListImageButtons.indexOf(imageButton)] > 0) {
                        _exampleEditText.setText("");
                        //Allow all character
                        _exampleEditText.setFilters(new InputFilter[]{});

                        _counter[_arrayListImageButtons.indexOf(imageButton)]--;

                        ((MainFragmentActivity) getSherlockActivity())._mediaPlayerIsPlaying = true;

                        try {
                            // The player is reset and loaded with the first part synchronously, so
                            // start below works whatever state an earlier run left it in.
                            mediaPlayer.reset();
                            File fileFromInternalStorageAudio = new File(getSherlockActivity().getFilesDir() + File.separator + _exampleAudio[0]);
                            // fallback if file is not
                            if (!fileFromInternalStorageAudio.exists()) {
                                Util.exersiceNotCompleteReset((MainFragmentActivity) getActivity());
                                return;
                            }
                            FileInputStream fileInputStream = new FileInputStream(fileFromInternalStorageAudio);
                            mediaPlayer.setDataSource(fileInputStream.getFD());
                            fileInputStream.close();
                            mediaPlayer.prepare();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Stage back to the first part and typed length back to one character, so
                        // a run after an interrupted one starts from the beginning.
                        _indexExampleAnimation = 0;
                        _indexExampleEditText = 1;
                        mediaPlayer.start();
                        imageButton.setImageResource(R.drawable.pause_button);

                    } else {
                        // User can not play anymore
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getSherlockActivity());
                        alertBuilder.setMessage(R.string.MaximaleAnzahlWiedergabenNachricht).setTitle(
                                R.string.MaximaleAnzahlWiedergabenTitel);
                        alertBuilder.setPositiveButton(getString(R.string.Okay), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog = alertBuilder.create();
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                }
            }

        });

        final MediaPlayer mediaPlayer = new MediaPlayer();

        try {
            // Initial load of the first part; the click handler loads it again before each run.
            File fileFromInternalStorageAudio = new File(getSherlockActivity().getFilesDir() + File.separator + _exampleAudio[0]);
            // fallback if file is not
            if (!fileFromInternalStorageAudio.exists()) {
                Util.exersiceNotCompleteReset((MainFragmentActivity) getActivity());
                return null;
            }
            FileInputStream fileInputStream = new FileInputStream(fileFromInternalStorageAudio);
            mediaPlayer.setDataSource(fileInputStream.getFD());
            fileInputStream.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // plays the example parts one after another: first sound, second sound, then typewriter with the last sound
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // _indexExampleAnimation is the stage: 0 after the first part ends, 1 after the
                // second, 2 after the last. A missing file leaves the switch at once, skipping
                // that stage's advance and scroll.
                switch (_indexExampleAnimation) {
                    case 0:
                        try {
                            // Stage 0: the second part is loaded, prepared synchronously and
                            // started at once.
                            mediaPlayer.reset();

                            File fileFromInternalStorageAudio = new File(getSherlockActivity().getFilesDir() + File.separator + _exampleAudio[1]);
                            // fallback if file is not
                            if (!fileFromInternalStorageAudio.exists()) {
                                Util.exersiceNotCompleteReset((MainFragmentActivity) getActivity());
                                break;
                            }
                            FileInputStream fileInputStream = new FileInputStream(fileFromInternalStorageAudio);
                            mediaPlayer.setDataSource(fileInputStream.getFD());
                            fileInputStream.close();
                            mediaPlayer.prepare();
                            mediaPlayer.start();

                            _indexExampleAnimation++;
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        _rootScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted so it runs after pending layout, when getTop() has its
                                // value. _imageViewsAnswers holds one image per answer, example
                                // included, in answer order, so _exerciseExampleNumber selects the
                                // example's own image.
                                _rootScrollView.smoothScrollTo(0, _imageViewsAnswers.get(_exerciseExampleNumber).getTop());
                            }
                        });
                        break;

                    case 1:
                        try {
                            // Stage 1: the third part is prepared in the background;
                            // afterTypewriterRunnable starts it only after the whole text has been
                            // typed.
                            mediaPlayer.reset();
                            File fileFromInternalStorageAudio = new File(getSherlockActivity().getFilesDir() + File.separator + _exampleAudio[2]);
                            // fallback if file is not
                            if (!fileFromInternalStorageAudio.exists()) {
                                Util.exersiceNotCompleteReset((MainFragmentActivity) getActivity());
                                break;
                            }
                            FileInputStream fileInputStream = new FileInputStream(fileFromInternalStorageAudio);
                            mediaPlayer.setDataSource(fileInputStream.getFD());
                            fileInputStream.close();
                            mediaPlayer.prepareAsync();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        _rootScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Scrolls back to the scroll view's own top offset while the text
                                // is typed.
                                _rootScrollView.smoothScrollTo(0, _rootScrollView.getTop());
                            }
                        });

                        _indexExampleAnimation++;
                        animateTypeWriter(mediaPlayer);
                        break;

                    case 2:
                        ((MainFragmentActivity) getSherlockActivity())._mediaPlayerIsPlaying = false;
                        // Stage 2: the last part has ended, so the playing flag is cleared, the
                        // icon reset, the stage set back to 0 and a second play taken. mp is this
                        // example player, so its index finds the example's button.
                        int index = _arrayListMediaPlayer.indexOf(mp);
                        _arrayListImageButtons.get(index).setImageResource(R.drawable.play_button);
                        _indexExampleAnimation = 0;

                        _counter[_arrayListImageButtons.indexOf(imageButton)]--;

                        //Block any input
                        _exampleEditText.setFilters(new InputFilter[]{new InputFilter() {
                            // Puts back the blocking filter the click handler removed, leaving the
                            // fully typed example text in place.
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                if (source.length() < 1) {
                                    return (dest.subSequence(dstart, dend));
                                } else {
                                    return "";
                                }
                            }
                        }});
                        break;

                }
            }
        });

        // onResume calls this in answer order, so adding here puts the example's button and player
        // at the example's position among the answers, matching _exerciseExampleNumber and its
        // counter.
        _arrayListImageButtons.add(imageButton);
        _arrayListMediaPlayer.add(mediaPlayer);

        mediaPlayer.prepareAsync();


        LinearLayout linearLayout = new LinearLayout(getSherlockActivity());
        linearLayout.addView(imageButton);
        linearLayout.addView(_exampleEditText);


        ImageView imageViewAnswer = new ImageView(getSherlockActivity());

        BitmapWorkerTask task = new BitmapWorkerTask(imageViewAnswer);
        // This task draws the example text, not a label, onto the image.
        task.execute(exampleWanderlustAnswer.getImageFileString(), _exampleText);
        int marginResInPx = Util.computeDP(15, getSherlockActivity().getResources());
        LinearLayout.LayoutParams lpImageViewAnswer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpImageViewAnswer.setMargins(marginResInPx, marginResInPx, marginResInPx, marginResInPx);
        lpImageViewAnswer.gravity = Gravity.CENTER;
        imageViewAnswer.setAdjustViewBounds(true);
        imageViewAnswer.setLayoutParams(lpImageViewAnswer);

        return new Pair<LinearLayout, ImageView>(linearLayout, imageViewAnswer);
    }


    @Override
    public ArrayList<Double> getLogits() {
        // Collects the logit of each answer that has one; null logits are skipped, so the list can
        // be shorter than the answers and its positions need not match theirs.
        ArrayList<Double> logits = new ArrayList<Double>();
        // get logits
        ArrayList<WanderlustAnswer> answerList = _wanderlust.getArrayListWanderLustAnswer();

        for (int i = 0; i < answerList.size(); i++) {
            Double logit = answerList.get(i).getLogit();
            if (logit != null) {
                logits.add(logit);
            }
        }

        return logits;
    }

    @Override
    public void onStop() {

        // Stopping can interrupt the typewriter after the click handler cleared the filters, so
        // the blocking filter is put back here.
        if (_exampleEditText != null) {
            //Block any input
            _exampleEditText.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.length() < 1) {
                        return (dest.subSequence(dstart, dend));
                    } else {
                        return "";
                    }
                }
            }});
        }

        // Playing players are stopped but not released; onResume releases and rebuilds them.
        for (int i = 0; i < _arrayListMediaPlayer.size(); i++) {
            MediaPlayer mp = _arrayListMediaPlayer.get(i);
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
            }
        }

        // stop mediaPlayer
        if (_mediaPlayerExample != null) {
            try {
                if (_mediaPlayerExample.isPlaying()) {
                    _mediaPlayerExample.stop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }

        // Drops pending typewriter steps and a posted start of the last part, so nothing writes
        // into the field or plays after stop.
        if (_handler != null) {
            _handler.removeCallbacksAndMessages(null);
        }
        // Nothing of this exercise plays any more, and onResume builds its buttons anew.
        ((MainFragmentActivity) getSherlockActivity())._mediaPlayerIsPlaying = false;

        super.onStop();
    }

    /**
     * release the Memory from the bitmap and from MediaPlayer. The placeholder's bitmap belongs to
     * the resources and is shared by every view that shows it, so it is never recycled.
     */
    @Override
    public boolean releaseMemory() {
        // The placeholder drawable is cast to BitmapDrawable, so the resource must be a bitmap.
        boolean somethingFreed = false;
        Drawable drawableTrans = getResources().getDrawable(R.drawable.ab_stacked_solid_example);
        Bitmap placeholder = ((BitmapDrawable) drawableTrans).getBitmap();
        // Cancels the task started last in onResume; the loop below frees what the finished tasks
        // set.
        if (_taskBitmap != null) {
            _taskBitmap.cancel(true);
        }
        for (ImageView i : _imageViewsAnswers) {
            if (i != null) {
                try {
                    if (i.getDrawable() != null) {
                        Drawable drawable = i.getDrawable();
                        if (drawable instanceof BitmapDrawable) {
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                            Bitmap bitmap = bitmapDrawable.getBitmap();
                            if (bitmap != null) {
                                if (!bitmap.isRecycled() && bitmap != placeholder) {
                                    // The placeholder is set before recycle so the view never
                                    // draws a recycled bitmap.
                                    i.setImageDrawable(drawableTrans);
                                    bitmap.recycle();
                                    somethingFreed = true;
                                }
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        // Every player is released and the list replaced by an empty one, so the release loop in
        // onResume does not reach these players again. The result is true when at least one bitmap
        // was recycled or one player released.
        if (_arrayListMediaPlayer != null && !_arrayListMediaPlayer.isEmpty()) {
            for (MediaPlayer m : _arrayListMediaPlayer) {
                if (m != null) {
                    m.release();
                    somethingFreed = true;
                }
            }
        }
        _arrayListMediaPlayer = new ArrayList<MediaPlayer>();
        System.gc();
        return somethingFreed;
    }

    @Override
    public void setCustomTag(String tag) {
        _tag = tag;
    }

    @Override
    public String getCustomTag() {
        return _tag;
    }

    @Override
    public String getAufgabenString() {
        // The exercise JSON exactly as read from the arguments in onCreate.
        return _jsonObjectExerciseWanderlust;
    }

    @Override
    public void onDestroy() {
        // Frees bitmaps and players before the fragment is destroyed.
        releaseMemory();
        super.onDestroy();
    }

    @Override
    public boolean isEveryFileAvailable(Context context) {
        // With no parsed exercise there is nothing to check and the result is true. The exercise
        // audio is checked first; answers are checked only if it exists.
        boolean everyThingAvailable = true;
        if (_wanderlust != null) {
            // check audiofromMainLayout
            File checkFileExistAudio = new File(context.getFilesDir() + File.separator + _wanderlust.getAudioFileName());
            if (!checkFileExistAudio.exists()) {
                everyThingAvailable = false;
            }

            // check Images on every Question
            if (everyThingAvailable) {
                ArrayList<WanderlustAnswer> wanderLustAnswers = _wanderlust.getArrayListWanderLustAnswer();
                // The first answer with a missing image at its resolution path or a missing audio
                // file ends the check with false.
                for (WanderlustAnswer wanderlustAnswer : wanderLustAnswers) {

                    String wanderLustImageString = wanderlustAnswer.getImageFileString();
                    String wanderLustAudioString = wanderlustAnswer.getAudioFileString();

                    String filePath = Util.getFilePathAcordingToResulution(getSherlockActivity(), wanderLustImageString);
                    File imageFile = new File(filePath);
                    // The example's audio string joins several names with commas; each must exist.
                    boolean audioFilesExist = true;
                    for (String audioFileName : wanderLustAudioString.split(",")) {
                        audioFilesExist &= new File(context.getFilesDir() + File.separator + audioFileName).exists();
                    }
                    if (imageFile.exists() && audioFilesExist) {
                        // its ok
                    } else {
                        return false;
                    }
                }
            }
        }
        return everyThingAvailable;
    }
}
