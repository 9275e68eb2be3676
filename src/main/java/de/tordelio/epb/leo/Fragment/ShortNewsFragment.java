/*
 * Builds and grades a drag-and-drop matching exercise: the answer images sit in a right-hand list,
 * and each answer text sits in a left-hand row with an empty drop zone. onCreate parses the
 * exercise from the fragment arguments. onResume inflates the layout and adds every view to the
 * container. onTouch moves images between the source list and the zones. View tags hold the state:
 * a source or a filled zone carries its image key, and an empty zone carries "Destination".
 * calculateScore reads those tags to grade the answers, and releaseMemory recycles the image
 * bitmaps when the fragment is destroyed.
 */
package de.tordelio.epb.leo.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.tordelio.epb.leo.Activity.MainFragmentActivity;
import de.tordelio.epb.leo.Exercises.CalculatedResult;
import de.tordelio.epb.leo.Exercises.ShortNews;
import de.tordelio.epb.leo.Exercises.ShortNewsAnswer;
import de.tordelio.epb.leo.R;
import de.tordelio.epb.leo.Util.CustomScrollView;
import de.tordelio.epb.leo.Util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * In der Klasse ShortNewsFragment wird der Dragmechanismus umgesetzt. Desweiteren wird die Klasse
 * genutzt um den KurzNews-Übungstyp zu erstellen, zu Rechnen.
 * 
 */
public class ShortNewsFragment extends SherlockFragment implements ExerciseFragment,View.OnTouchListener {
	
	/**
	 * Raw exercise string taken from the arguments in onCreate and handed back unchanged by
	 * getAufgabenString.
	 */
	private String _jsonObjectExerciseShortNews = "";

	private ShortNews _shortNews;
	private ArrayList<String> _textStringArrayList = new ArrayList<String>();
	private ArrayList<ImageView> _imageViewDestinations = new ArrayList<ImageView>();
	private ArrayList<LinearLayout> _linearLayoutsAnswer = new ArrayList<LinearLayout>();
	/**
	 * Indexed in parallel with _sourceImageViewArrayList; a true entry means that source image may
	 * still be dragged. Both flag arrays hold three entries, so the lists whose positions index
	 * them must not grow beyond three.
	 */
	private boolean[] _isSourceImageViewEnabledArray = new boolean[3];
	/**
	 * Indexed in parallel with _imageViewDestinations; a true entry means that zone holds an image
	 * that can be dragged on. onTouch recomputes it from the zone tags on every event.
	 */
	private boolean[] _isDestImageViewEnabledArray = new boolean[3];
	private ArrayList<ImageView> _sourceImageViewArrayList = new ArrayList<ImageView>();
	private int actionBarHeight=0;
	private int statusBarHeight=0;
	
	/**
	 * Maps each image key to its answer text; it also serves as the set of images that
	 * isEveryFileAvailable checks.
	 */
	private HashMap<String, String> _imageStringFilesMap;
	private LayoutInflater _inflater;
	private ViewGroup _container;
	/**
	 * Floating copy shown under the finger during a drag, while _imageViewTouchDrag is the view
	 * the drag started from.
	 */
	private ImageView _imageViewDragged;
	private FrameLayout _dragLayer;
	private View _imageViewTouchDrag;
	private String _tag = "";
	private boolean _isTablet = false;
	
	private CustomScrollView _scrollViewLeft;
	private CustomScrollView _scrollViewRight;
	
	/**
	 * This is set on ACTION_DOWN and cleared on ACTION_UP. ACTION_MOVE and ACTION_UP act on the
	 * copy only while it is set, so a finger that came down while a list scrolled drops nothing.
	 */
	private boolean _dragged;
	private boolean _isScrolling = false;
	
	public void setCustomTag(String pTag){
		_tag = pTag;
	}
	
	public String getCustomTag(){
		return _tag;
	}
	
	/**
	 * Reads the "ShortNewsExercise" argument, so getArguments must not be null; the string is
	 * parsed into the ShortNews model that every later step reads.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		_jsonObjectExerciseShortNews = bundle.getString("ShortNewsExercise");
		_shortNews = new ShortNews(bundle.getString("ShortNewsExercise"));
		super.onCreate(savedInstanceState);
	}

	/**
	 * Returns only a blank placeholder view. onResume later clears the container and adds the real
	 * layout, which is why the inflater and container are kept here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.removeAllViews();
		_container = container;
		_inflater = inflater;
		return new View(getSherlockActivity());
	}
	
	/**
	 * Rebuilds the whole exercise on every resume, so views from an earlier resume are dropped and
	 * all flags start fresh.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		
		_isTablet = Util.isTablet(getSherlockActivity());
		
		_sourceImageViewArrayList = new ArrayList<ImageView>();
		_imageViewDestinations = new ArrayList<ImageView>();
		_linearLayoutsAnswer = new ArrayList<LinearLayout>();
		// These two heights are subtracted from raw touch Y in ACTION_MOVE to place the dragged
		// copy inside the container.
		actionBarHeight = Util.getActionBarHeight(getSherlockActivity());
		statusBarHeight = Util.getStatusBarHeight(getResources());
		
		// Alle Quellbilder freigeben, alle Zielfelder sperren
		for(int i = 0;i < _isSourceImageViewEnabledArray.length;i++){
			_isSourceImageViewEnabledArray[i] = true;
			_isDestImageViewEnabledArray[i] = false;
		}
		
		View baseView = _inflater.inflate(R.layout.short_news_layout, _container, false);
		/**
		 * Platz für das Bild.
		 */
		_dragLayer = (FrameLayout) baseView.findViewById(R.id.drag_layer);
		LinearLayout rightLinearLayout = (LinearLayout) baseView
				.findViewById(R.id.shortNewsayoutLinearLayoutRight);
		LinearLayout leftLinearLayout = (LinearLayout) baseView
				.findViewById(R.id.shortNewsayoutLinearLayoutLeft);
		_scrollViewLeft = (CustomScrollView) baseView.findViewById(R.id.shortNewsLayoutScrollViewLeft);
		_scrollViewRight = (CustomScrollView) baseView .findViewById(R.id.shortNewsLayoutScrollViewRight);
		
		((MainFragmentActivity) getSherlockActivity()).setMediaPlayerSong(_shortNews.getAudioFileName());

		ArrayList<ShortNewsAnswer> shortNewsAnswerList = _shortNews
				.getShortNewsAnswerList();
		_imageStringFilesMap = new HashMap<String, String>();
		_textStringArrayList = new ArrayList<String>();
		
		for(ShortNewsAnswer shortNewsAnswer : shortNewsAnswerList){
			// Answers that share an image key collapse to one map entry with the last text, while
			// the text list still keeps every answer, so there can be fewer sources than zones.
			_imageStringFilesMap.put(shortNewsAnswer._imageFileString, shortNewsAnswer._text);
			_textStringArrayList.add(shortNewsAnswer._text);
		}
		
		// Source images follow HashMap iteration order, not answer order, so an image's position
		// on the right does not reveal its matching text.
		for (String imageString : _imageStringFilesMap.keySet()) {
			ImageView imageView = new ImageView(getSherlockActivity());
			// Images are scaled 2.5 times, or 2 times on a tablet.
			float scale = 2.5f;
			if(Util.isTablet(getSherlockActivity())){
				scale = 2f;
			}
			
			String filePath = Util.getFilePathAcordingToResulution(getSherlockActivity(), imageString);
			File file = new File(filePath);
			// A missing image resets the exercise through Util and returns before the inflated
			// layout is added to the container.
			if(!file.exists()){
				Util.exersiceNotCompleteReset((MainFragmentActivity) getActivity());
				return;
			}
			
			// The file is decoded at full size and then scaled by the factor chosen above.
			imageView.setImageBitmap(Util.scaleBitmap(BitmapFactory.decodeFile(filePath), scale ,getSherlockActivity()));
			imageView.setTag(imageString);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(Util.computeDP(5, getResources()),0, Util.computeDP(5, getResources()), Util.computeDP(5, getResources()));
			lp.gravity = Gravity.CENTER;
			imageView.setLayoutParams(lp);
			
		    rightLinearLayout.addView(imageView);
			
		    imageView.setOnTouchListener(this);
			_sourceImageViewArrayList.add(imageView);
		}
		
		for (String textString : _textStringArrayList) {
			TextView textView = new TextView(getSherlockActivity());
			
			if(_isTablet){
				textView.setText(Util.getSpannableForTextStringWithRelativeSize(getSherlockActivity(), 2.5f, textString));
			}else{
				textView.setText(textString);
			}
			
			LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			textView.setLayoutParams(lpText);
		    ImageView imageViewDestination = new ImageView(getSherlockActivity());
		    // Every empty zone shows the drop-zone drawable as its background, scaled by 1.2, and
		    // is marked by the "Destination" tag.
		    imageViewDestination.setBackgroundDrawable(new BitmapDrawable(getResources(), Util.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.short_news_exercise_dropzone2), 1.2f, getSherlockActivity())));
		    
		    imageViewDestination.setTag("Destination");
		    LinearLayout linearLayoutAnswer = new LinearLayout(getSherlockActivity());
		    linearLayoutAnswer.setOrientation(LinearLayout.HORIZONTAL);
		    // rounded_corner is the normal row background; ACTION_MOVE switches it to
		    // rounded_corner_black while the finger is over the row.
		    linearLayoutAnswer.setBackgroundResource(R.layout.rounded_corner);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(Util.computeDP(5, getResources()), Util.computeDP(5, getResources()), Util.computeDP(5, getResources()), Util.computeDP(5, getResources()));
			lp.gravity = Gravity.CENTER;
			
			linearLayoutAnswer.setLayoutParams(lp);
			linearLayoutAnswer.addView(textView);
			linearLayoutAnswer.addView(imageViewDestination);
		    
		    _imageViewDestinations.add(imageViewDestination);
		    leftLinearLayout.addView(linearLayoutAnswer);
			_linearLayoutsAnswer.add(linearLayoutAnswer);
		}
		
		_container.removeAllViews();
		_container.addView(baseView);
	}
	
	/**
	 * Passes the answer texts and the zone tags in matching order to ShortNews.calc, appends the
	 * result JSON to the activity under "exercise_results_attributes", and returns the score. It
	 * needs the zones built by onResume.
	 */
	public float calculateScore() {
		ArrayList<String> imageTagPerText = new ArrayList<String>();

		for (int i = 0; i < _imageViewDestinations.size(); i++) {
			ImageView imageView = _imageViewDestinations.get(i);
			// Destinations were built in the same loop and order as _textStringArrayList, so
			// entry i here answers text i. An empty zone contributes "Destination".
			imageTagPerText.add(imageView.getTag().toString());
		}

		CalculatedResult result = _shortNews.calc(
				_textStringArrayList, imageTagPerText);
		((MainFragmentActivity) getActivity()).appendUploadExerciseResultObject(
				"exercise_results_attributes", result.getResultJSONObject());
		return result.getScore();	
	}

	/**
	 * Returns false at the first zone still tagged "Destination", so it is true only when every
	 * zone holds an image; with no zones it is true.
	 */
	public boolean isSomethingEntered() {
		for (int i = 0; i < _imageViewDestinations.size(); i++) {
			ImageView imageView = _imageViewDestinations.get(i);
			if (imageView.getTag().equals("Destination")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Handles the whole drag gesture for both source images and filled zones. DOWN creates a
	 * hidden copy, MOVE shows it under the finger, and UP drops it on the answer row under the
	 * finger or returns it.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Zone flags come from the tags on every event, so the tag is the single record of whether
		// a zone is filled.
		for (int i = 0; i < _imageViewDestinations.size(); i++) {
			if (_imageViewDestinations.get(i).getTag().equals("Destination")) {
				_isDestImageViewEnabledArray[i] = false;// empty placeholder, nothing to move
			} else {
				_isDestImageViewEnabledArray[i] = true;// an image is placed here, so it can be moved
			}
		}
	
		// Only the pointer with id 0 is handled, and nothing starts while either list is still
		// scrolling.
		if(ev.getPointerId(ev.getActionIndex()) < 1 && (!(_scrollViewLeft.isScrolling() || _scrollViewRight.isScrolling()))){
			int index = _sourceImageViewArrayList.indexOf(v);
			boolean isSourceAndEnabled = false;
			// A view that is not a source is looked up among the zones, and the matching flag
			// decides whether it may be dragged.
			if(index==-1){
				index = _imageViewDestinations.indexOf(v);
				isSourceAndEnabled = _isDestImageViewEnabledArray[index];
			}else{
				isSourceAndEnabled = _isSourceImageViewEnabledArray[index];
			}
			
			
			if (ev.getAction() == MotionEvent.ACTION_DOWN  && isSourceAndEnabled==true) {	
				_dragged = true;
				_imageViewTouchDrag = v;
				// Both lists stop scrolling for the length of the drag; ACTION_UP turns scrolling
				// back on.
				_scrollViewRight.setScrollingEnabled(false);
				_scrollViewLeft.setScrollingEnabled(false);
				
				FrameLayout backgroundDrag = new FrameLayout(getSherlockActivity());
				
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				            ViewGroup.LayoutParams.WRAP_CONTENT);
				
				backgroundDrag.setLayoutParams(params);
				// The copy takes the touched view's tag, decodes the same file scaled by 1.7, and
				// stays invisible until the first MOVE, so a tap that does not move shows nothing.
				_imageViewDragged = new ImageView(getSherlockActivity());
				_imageViewDragged.setTag(_imageViewTouchDrag.getTag());
				ImageView imgV = (ImageView)v;
				
				_imageViewDragged.setImageBitmap(Util.scaleBitmap(BitmapFactory.decodeFile(Util.getFilePathAcordingToResulution(getSherlockActivity(), imgV.getTag().toString())), 1.7f, getSherlockActivity()));
				_imageViewDragged.setScaleType(ScaleType.CENTER);
			    FrameLayout.LayoutParams layoutParamsImageView = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			    layoutParamsImageView.gravity = Gravity.CENTER;
				_imageViewDragged.setLayoutParams(layoutParamsImageView);
				
				_imageViewDragged.setVisibility(View.INVISIBLE);
				backgroundDrag.addView(_imageViewDragged);	
				_container.invalidate();
				
				backgroundDrag.bringToFront();
				backgroundDrag.requestLayout();
				backgroundDrag.invalidate();
				
				// The copy's frame is added last to the container, so it draws above the exercise
				// layout.
				_container.addView(backgroundDrag);
				_container.invalidate();

				// Dims the touched view to 40 percent. Fill-after keeps it dim until a full-alpha
				// animation is applied on drop.
				AlphaAnimation alpha = new AlphaAnimation(0.4F, 0.4F);
			    
			    alpha.setDuration(0);
			    alpha.setFillAfter(true);
			    alpha.setDuration(2400);
			    _imageViewTouchDrag.startAnimation(alpha);
	
				return true;
			}else if (ev.getAction() == MotionEvent.ACTION_UP  && isSourceAndEnabled==true && _dragged==true) {	
				_dragged = false;
				_imageViewDragged.setVisibility(View.INVISIBLE);
				// The copy's frame was added to the container on ACTION_DOWN and goes with the drop.
				_container.removeView((View) _imageViewDragged.getParent());
				boolean hitDropzone = false;
				
				for (LinearLayout destination : _linearLayoutsAnswer) {
					int indexLinearLayoutAnsw = _linearLayoutsAnswer
							.indexOf(destination);
					// Tests raw screen coordinates against each answer row, and the break below
					// makes the first matching row win.
					if (Util.coordinatesinViewBounds(destination, (int) ev.getRawX(), (int)ev.getRawY())) {
						// The drag started from a filled zone: that zone is emptied first, then
						// the target zone receives the image.
						if(_sourceImageViewArrayList.indexOf(v)==-1){
							int indexImageViewDestination = _imageViewDestinations.indexOf(v);
							_imageViewDestinations.get(indexImageViewDestination).setImageResource(R.drawable.short_news_exercise_dropzone2);
							_imageViewDestinations.get(indexImageViewDestination).setBackgroundResource(R.drawable.short_news_exercise_dropzone2);
							_imageViewDestinations.get(indexImageViewDestination).setTag("Destination");
							
							// The copy still holds the image key that the origin zone just lost to
							// the "Destination" tag above.
							String tag = (String) _imageViewDragged.getTag();
							_imageViewDestinations.get(indexLinearLayoutAnsw).setImageDrawable(_imageViewDragged.getDrawable());
							_imageViewDestinations.get(indexLinearLayoutAnsw).startAnimation(this.newAlphaAnimation(1.0f));
							// Pins the zone to its current width and height in pixels, so the new
							// drawable does not change the zone's size.
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(_imageViewDestinations.get(indexLinearLayoutAnsw).getWidth(), _imageViewDestinations.get(indexLinearLayoutAnsw).getHeight());
							_imageViewDestinations.get(indexLinearLayoutAnsw).setLayoutParams(layoutParams);
							hitDropzone = true;
							destination.setBackgroundResource(R.layout.rounded_corner);
							
							// Read before the setTag below overwrites it. If the target zone held
							// another image, that image's source is re-enabled. Dropping back on
							// the origin zone gives "Destination" here, because the origin was
							// just cleared.
							String oldTag = (String) _imageViewDestinations.get(indexLinearLayoutAnsw).getTag();
							
							if(!oldTag.equals("Destination")){
								int _indexImageViewDestination = _imageViewDestinations.indexOf(v);
								_imageViewDestinations.get(_indexImageViewDestination).setImageResource(R.drawable.short_news_exercise_dropzone2);
								_imageViewDestinations.get(_indexImageViewDestination).setBackgroundResource(R.drawable.short_news_exercise_dropzone2);
								_isDestImageViewEnabledArray[_indexImageViewDestination] = false;
								v.setTag("Destination");
								
								for (int j = 0;j < _sourceImageViewArrayList.size(); j++) {
									ImageView toAlter = _sourceImageViewArrayList.get(j);
									if (toAlter.getTag().equals(oldTag)) {
										AlphaAnimation alpha = new AlphaAnimation(1.0F, 1.0F);
									    alpha.setDuration(300);
									    alpha.setFillAfter(true);
									    toAlter.startAnimation(alpha);
									    _isSourceImageViewEnabledArray[j] = true;
									}
								}
							}
							
							_imageViewDestinations.get(indexLinearLayoutAnsw).setTag(tag);
							_imageViewDestinations.get(indexLinearLayoutAnsw).setOnTouchListener(this);
							_isDestImageViewEnabledArray[indexLinearLayoutAnsw] = true;
							// The target zone becomes draggable, and the origin zone is marked
							// empty.
							_isDestImageViewEnabledArray[indexImageViewDestination] = false;
						}else{
							// The drag started from the source list, so the source's own drawable
							// is placed into the target zone.
							_imageViewDestinations.get(indexLinearLayoutAnsw).setImageDrawable(((ImageView)v).getDrawable());
							_imageViewDestinations.get(indexLinearLayoutAnsw).startAnimation(this.newAlphaAnimation(1.0f));
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(_imageViewDestinations.get(indexLinearLayoutAnsw).getWidth(), _imageViewDestinations.get(indexLinearLayoutAnsw).getHeight());
							_imageViewDestinations.get(indexLinearLayoutAnsw).setLayoutParams(layoutParams);
							hitDropzone = true;
							destination.setBackgroundResource(R.layout.rounded_corner);
							
							// As above, a displaced image's source is brought back to full alpha
							// and made draggable again before the zone takes the new tag.
							String oldTag = (String) _imageViewDestinations.get(indexLinearLayoutAnsw).getTag();
							
							if(!oldTag.equals("Destination")){
								for (int j = 0;j < _sourceImageViewArrayList.size(); j++) {
									ImageView toAlter = _sourceImageViewArrayList.get(j);
									if (toAlter.getTag().equals(oldTag)) {
										AlphaAnimation alpha = new AlphaAnimation(1.0F, 1.0F);
									    alpha.setDuration(300);
									    alpha.setFillAfter(true);
									    toAlter.startAnimation(alpha);
									    _isSourceImageViewEnabledArray[j] = true;
									}
								}
							}
							
							_imageViewDestinations.get(indexLinearLayoutAnsw).setTag(v.getTag());
							_imageViewDestinations.get(indexLinearLayoutAnsw).setOnTouchListener(this);
							_isDestImageViewEnabledArray[indexLinearLayoutAnsw] = true;
							// The placed source is disabled, so one image cannot fill two zones,
							// and it stays dimmed from ACTION_DOWN.
							_isSourceImageViewEnabledArray[_sourceImageViewArrayList.indexOf(v)] = false;
						}
						break;
					}
				}
				
				// The drop missed every row.
				if(!hitDropzone){
					// Dropped from a zone: the zone is emptied and the matching source is restored
					// to full alpha and enabled, which returns the image to the list.
					if(_sourceImageViewArrayList.indexOf(v)==-1){
						int indexImageView = _imageViewDestinations.indexOf(v);
						_imageViewDestinations.get(indexImageView).setImageResource(R.drawable.short_news_exercise_dropzone2);
						_imageViewDestinations.get(indexImageView).setBackgroundResource(R.drawable.short_news_exercise_dropzone2);
						_imageViewDestinations.get(indexImageView).setTag("Destination");
						
						String tag = (String) _imageViewDragged.getTag();
						
						for(int i = 0; i < _sourceImageViewArrayList.size();i++){
							ImageView imageView = _sourceImageViewArrayList.get(i);
							String tag2 = (String) imageView.getTag();
							if(tag.equals(tag2)){
								AlphaAnimation alpha = new AlphaAnimation(1.0F, 1.0F);
							    alpha.setDuration(300);
							    alpha.setFillAfter(true);
							    imageView.startAnimation(alpha);
							    _isSourceImageViewEnabledArray[i] = true;
							    _isDestImageViewEnabledArray[indexImageView] = true;
								break;
							}
						}
					}else{
						// Dropped from the source list: only the dim is undone, and the source
						// keeps its enabled flag.
						String tag = (String) _imageViewTouchDrag.getTag();
						
						for(int i = 0; i < _sourceImageViewArrayList.size();i++){
							ImageView imageView = _sourceImageViewArrayList.get(i);
							String tag2 = (String) imageView.getTag();
								
							if(tag.equals(tag2)){
								AlphaAnimation alpha = new AlphaAnimation(1.0F, 1.0F);
								alpha.setDuration(300);
								alpha.setFillAfter(true);
								imageView.startAnimation(alpha);
								_isSourceImageViewEnabledArray[i] = true;
								break;
							}
						}
					}
				}
				_scrollViewRight.setScrollingEnabled(true);
				_scrollViewLeft.setScrollingEnabled(true);
				return true;
			}else if (ev.getAction() == MotionEvent.ACTION_MOVE && isSourceAndEnabled==true && _dragged==true) {							
				_imageViewDragged.setVisibility(View.VISIBLE);
	
				int[] location = new int[2];
				_imageViewDragged.getLocationInWindow(location);
				
				// For example, a raw Y of 500 with a 96 px action bar and a 48 px status bar gives
				// a top padding of 356. The padding offsets the copy inside its frame.
				int y = (int)ev.getRawY()  - actionBarHeight - statusBarHeight;
				_imageViewDragged.setPadding(((int)ev.getRawX()), y, 0, 0);
				
				// Highlights the row under the finger and resets all the others.
				for (LinearLayout destination : _linearLayoutsAnswer) {
					if (Util.coordinatesinViewBounds(destination, (int) ev.getRawX(), (int) ev.getRawY())) {
						destination.setBackgroundResource(R.layout.rounded_corner_black);
					} else {
						destination.setBackgroundResource(R.layout.rounded_corner);
					}
				}

				_imageViewDragged.invalidate();
				_container.invalidate();
				return true;
			}
		}
		// Every event is consumed, including filtered ones, so the touched view keeps receiving
		// the rest of the gesture.
		return true;
	}
	


	@Override
	public ArrayList<Double> getLogits() {
		// One logit per answer, in the order the answer list holds them.
		ArrayList<Double> logits = new ArrayList<Double>();
		
		ArrayList<ShortNewsAnswer> answerList = 	_shortNews.getShortNewsAnswerList();
		for(int i = 0; i < answerList.size(); i++){
			logits.add(answerList.get(i)._logit);
		}
	
		return logits;
		
	}
	
	/**
	 * Builds an animation that holds the given alpha as a constant and keeps it after its 300 ms
	 * run, so the view stays at that level.
	 */
	public AlphaAnimation newAlphaAnimation(float visibility){
		AlphaAnimation alpha = new AlphaAnimation(visibility, visibility);
	    alpha.setDuration(300);
	    alpha.setFillAfter(true);
	    return alpha;
	 }

	/**
	 * Recycles the images' bitmaps. The drop zone placeholder's bitmap belongs to the resources
	 * and is shared by every view that shows it, so it is never recycled.
	 */
	@Override
	public boolean releaseMemory() {
		boolean released = false;
		// The placeholder bitmap is compared by identity, so only bitmaps that differ from it are
		// recycled.
		Drawable drawableTrans = getResources().getDrawable(R.drawable.short_news_exercise_dropzone2);
		Bitmap placeholder = ((BitmapDrawable) drawableTrans).getBitmap();
		for(ImageView imageView : _imageViewDestinations){
			if(imageView != null){
				// Only the zone loop catches exceptions, printing them and continuing with the
				// next zone.
				try{
					Drawable drawable = imageView.getDrawable();
					if(drawable != null && drawable instanceof BitmapDrawable){
						BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						if(bitmap != null && !bitmap.isRecycled() && bitmap != placeholder){
							// The view is switched to the placeholder before the recycle, so it
							// never draws a recycled bitmap. The method returns true if any bitmap
							// was recycled.
							imageView.setImageDrawable(drawableTrans);
							bitmap.recycle();
							released = true;
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		for(ImageView imageView : _sourceImageViewArrayList){
			if(imageView != null){
				Drawable drawable = imageView.getDrawable();
				if(drawable != null && drawable instanceof BitmapDrawable){
					BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					if(bitmap != null && !bitmap.isRecycled() && bitmap != placeholder){
						imageView.setImageDrawable(drawableTrans);
						bitmap.recycle();
						released = true;
					}
				}
			}
		}
		
		// Asks the runtime to collect the freed bitmaps.
		System.gc();
		return released;
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// Bitmaps are released before the superclass tears the fragment down.
		releaseMemory();
		super.onDestroy();
	}

	public String getAufgabenString(){
		return _jsonObjectExerciseShortNews;
	}
	
	/**
	 * Checks the audio file in the app files directory first and then each image path, stopping at
	 * the first missing file. Before onResume fills the image map, only the audio is checked.
	 */
	public boolean isEveryFileAvailable(Context context){
		boolean everyThingAvailable = true;
		
		if(_shortNews != null){
			String testObjectString =  _shortNews.getAudioFileName();
			File f = new File(context.getFilesDir() + File.separator + testObjectString);
					 
			if(!f.exists()){
				everyThingAvailable = false;
			}
		}
		
		if(everyThingAvailable){
			if(_imageStringFilesMap != null){
				for(String imageString : _imageStringFilesMap.keySet()){
					String filePath = Util.getFilePathAcordingToResulution(getSherlockActivity(), imageString);
					File file = new File(filePath);
					if(!file.exists()){
						everyThingAvailable = false;
						break;
					}
				}
			}
		}
		return everyThingAvailable;
	}
	
}
