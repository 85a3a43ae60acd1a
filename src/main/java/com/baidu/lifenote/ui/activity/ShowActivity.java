/*
 * Shows a full-screen timeline of notes for one template (love, slim or durex), chosen by the
 * intent's filter extra. loadTimeline queries active notes of that template and walks them from
 * the last row to the first. It turns each note into a TemplateItem with a name, icon, date label
 * and vertical level; slim items get their level from their weight rank rather than at random. The
 * items go to a ShowTemplatePathView, which calls back closeShow, animationOver and scrollTo
 * through ShowAnimationCallback. If no usable note is found, a toast is shown and the activity
 * finishes.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.template.DurexTemplate;
import com.baidu.lifenote.template.LoveTemplate;
import com.baidu.lifenote.template.SlimTemplate;
import com.baidu.lifenote.template.Template;
import com.baidu.lifenote.template.TemplateElement;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.ui.helper.TemplateItem;
import com.baidu.lifenote.ui.widget.ShowAnimationCallback;
import com.baidu.lifenote.ui.widget.ShowTemplatePathView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;

public class ShowActivity extends BaseNoteActivity implements View.OnClickListener, ShowAnimationCallback {

	public static final String TAG = ShowActivity.class.getSimpleName();

	/**
	 * slideOutAnimation gets a ShowAnimationListener in loadTimeline; slideInAnimation plays on
	 * the control panel when the path animation ends.
	 */
	Animation slideInAnimation, slideOutAnimation;
	private ImageView backButton;
	RelativeLayout controlPanel;
	private LinearLayout listContainer;
	ScrollView scrollView;
	/**
	 * False from onCreate until animationOver sets it true.
	 */
	boolean animationFinished;
	/**
	 * Last y received through scrollTo.
	 */
	int scrollPosition;
	
	private String noteId;
	private NoteHelper notesHelper;
	/**
	 * Raw list of TemplateItem in build order; the slim layout ranks a clone of it.
	 */
	private LinkedList timelineItems;
	/**
	 * Template name from the intent, defaulting to "love" when the intent or the extra is missing.
	 */
	private String filter;
	private final Random rangeRandom = new Random();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_show);
    	listContainer = (LinearLayout) findViewById(R.id.listLinearlayout);
    	controlPanel = (RelativeLayout) findViewById(R.id.showControlPannel);
    	scrollView = (ScrollView) findViewById(R.id.showScrollview);
    	backButton = (ImageView) findViewById(R.id.showBackBtn);
    	
    	// Stays hidden until animationOver slides it in.
    	controlPanel.setVisibility(View.GONE);
    	animationFinished = false;
    	
    	backButton.setOnClickListener(this);
    	scrollView.setOnTouchListener(new ShowTouchListener(this));
    	
    	loadTimeline();
    }
    
    /**
     * 获取笔记分布图
     * 
     */
    private void loadTimeline(){
		timelineItems = new LinkedList();
		String whereClause;
		Intent intent=getIntent();
		// With no intent, no selection is passed on and the love template is shown.
		if(intent == null){
			whereClause = null;
			filter = "love";
		}else{
			whereClause = intent.getStringExtra("selection");
			filter = intent.getStringExtra("filter");
			if(filter == null){
				filter = "love";
			}
			noteId = intent.getStringExtra("noteId");
		}
		// Any filter other than these three leaves the scroll view's background unchanged.
		if(filter.equals("love")){
			scrollView.setBackgroundResource(R.drawable.love_show);
		}else if(filter.equals("slim")){
			scrollView.setBackgroundResource(R.drawable.slim_show);
		}else if(filter.equals("durex")){
			scrollView.setBackgroundResource(R.drawable.education_sex_bg_1);
		}
		// The query uses only templateName and active=1 from buildTemplateWhereClause; the
		// intent's selection is handed to the path view instead.
		notesHelper = createNotesHelperByFliter(buildTemplateWhereClause(filter));
		int lastYear = 0;
		int currentYear = 0;
		
		slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_menu);
		slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_menu);
		slideOutAnimation.setAnimationListener(new ShowAnimationListener(this));
		
		// Returns before any view is added, so the rest of the method can assume at least one row.
		if(notesHelper==null||notesHelper.getCount()==0){
			Toast.makeText(this, R.string.template_show, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		TemplateItem item;
		Note note;
		String date;
		Template template;
		String name;
		String icon;
		String weight_value;
		TemplateElement element;
		LoveTemplate lt;
		SlimTemplate st;
		DurexTemplate dt;
		// Walks rows from the last index down to 0, so items are built in reverse of the helper's
		// order and each item's count is its row index.
		for (int i = notesHelper.getCount()-1; i >=0 ; i--) {
			note = notesHelper.getFullNote(i);
			if(note != null){
				template = note.getTemplate();
				if(template != null){
					item = new TemplateItem();
					// The template name decides the cast, so a template named "love" must be a
					// LoveTemplate or a ClassCastException is thrown.
					if(template.getName().equals("love")){
						lt = (LoveTemplate)template;
						if(lt != null){
							name = lt.getEventName();
							icon = lt.getEmotionId();
						}else{
							name = "";
							icon = "";
						}
						item.setName(name);
						item.setIcon(icon);
					}
					else if(template.getName().equals("durex")){
						dt = (DurexTemplate)template;
						if(dt!=null){
							name = dt.getLocationName();
						}else{
							name = "";
						}
						item.setName(name);
					}
					else if(template.getName().equals("slim")){
						// Name comes from the first action element; the ratio is the weight value
						// parsed as a float, so "62.5" gives ratio 62.5 and icon "62.5KG". A
						// non-numeric value makes Float.parseFloat throw NumberFormatException.
						st = (SlimTemplate)template;
						element = st.getFirstElement("action");
						if(element != null){
							name = element.getName();
						}else{
							name = "";
						}
						item.setName(name);
						element = st.getFirstElement("weight");
						if(element != null){
							weight_value = st.getWeightValue();
							float ratio = 0;
							if(weight_value != null){
								ratio = Float.parseFloat(weight_value);
							}
							item.setRatio(ratio);
						}else{
							weight_value = "";
						}
						// With no weight element the icon reads just "KG" and the ratio keeps its
						// default.
						item.setIcon(weight_value+"KG");
					}
					
					
					currentYear = getYear(note.getCreated());
					// The year is shown on the first item and wherever the year differs from the
					// previous item's: years A, A, B give labels with year, without, with.
					if(currentYear != lastYear){
						date = formatDate(note.getCreated(), true);
					}else{
						date = formatDate(note.getCreated(), false);
					}
					item.setCategory(date);
					item.setDescription(note.getGuid());
					item.setCount(i);
					item.setLabel(template.getName());
					// Random pixel level in [60dp, 200dp); slim items get a new level below.
					item.setLevel(randomInRange(AppInfoUtil.dipToPx(this, 60),
							AppInfoUtil.dipToPx(this, 200)));
					timelineItems.add(item);
					lastYear = currentYear;
				}
			}			
		}
		// Reached when every row lacked a note or a template.
		if(timelineItems == null || timelineItems.size()==0){
			Toast.makeText(this, R.string.template_show, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		
		int tmp_pages = timelineItems.size();
		int max_pages = tmp_pages/7+1;
		if(max_pages%7 == 0){
			max_pages--;
		}
		
		
		
		
		
		if(filter.equals("slim")){
			LinkedList<TemplateItem> spaceList = new LinkedList<TemplateItem>();
			// LinkedList.clone is shallow, so the sorted copy holds the same TemplateItem objects.
			// Positions set on it are seen when timelineItems is walked below, and timelineItems
			// keeps its original order.
			Object result = timelineItems.clone();
			if(result instanceof LinkedList){
				spaceList = (LinkedList<TemplateItem>)result;
			}
			Collections.sort(spaceList, new PointComparator(this));
			// Zero only for an empty list; forced to at least 1.
			int weight_count = countDistinctWeights(spaceList);
			if(weight_count == 0){
				weight_count = 1;
			}
			int space_height = AppInfoUtil.dipToPx(this, 140);
			// Splits 140dp into weight_count+1 bands. At density 1 with 3 distinct weights, each
			// band is 140/4 = 35px and the base is 35+60 = 95px, so ranks 0, 1, 2 get levels 95,
			// 130, 165.
			int each_space_height = space_height/(weight_count+1);
			int slim_base = each_space_height + AppInfoUtil.dipToPx(this, 60);
			TemplateItem temItem;
			TemplateItem nextItem;
			
			float currRatio,nextRatio;
			int overlapCount = 0;
			for (int i = 0; i < spaceList.size(); i++) {
				temItem = spaceList.get(i);
				if(temItem != null){
					if (i == 0 ) {
						temItem.setPosition(0);
					}else if(i >= 1){
						nextItem = spaceList.get(i-1);
						if(nextItem != null){
							currRatio = temItem.getRatio();
							nextRatio = nextItem.getRatio();
							// Position is the index minus the equal neighbours seen so far. Sorted
							// ratios 60, 60, 62, 65 get positions 0, 0, 1, 2, as long as equal
							// ratios sit next to each other after the sort.
							if(currRatio == nextRatio){
								overlapCount++;
							}
							temItem.setPosition(i-overlapCount);
						}
					}
				}
			}
			for (int i = 0; i < timelineItems.size(); i++) {
				temItem = (TemplateItem)timelineItems.get(i);
				if(temItem != null){
					int p = temItem.getPosition();
					// An item whose position is -1 keeps its random level.
					if(p != -1){
						temItem.setLevel(slim_base + each_space_height*p);
					}
				}
			}
			
		}
		

		// The view receives the intent's selection, this activity as its dismiss callback, and the
		// items plus noteId to animate.
		ShowTemplatePathView showTemplatePathView = new ShowTemplatePathView(this);
		showTemplatePathView.setWhereClause(whereClause);
		showTemplatePathView.setDismissListener(this);
		showTemplatePathView.setNeedAnimation(timelineItems, noteId);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		listContainer.addView(showTemplatePathView, params);
		Handler handler = new Handler();
		// ShowScrollRunnable runs on the main thread 50 ms after the view is added, not inline.
		handler.postDelayed(new ShowScrollRunnable(this, showTemplatePathView), 50);
    }
    
    /**
     * Returns a value in [min, max), e.g. min 60 and max 200 give 60 to 199. It returns 0 rather
     * than min for an empty range, because nextInt needs a positive bound.
     */
    private int randomInRange(int min, int max) {
		if (max <= min) {
			return 0;
		}
		int rand = rangeRandom.nextInt((max - min));// from 0 to max - min - 1
		return rand + min;
	}
    
	/**
	 * Counts distinct ratios by a linear search over those already seen, with exact float
	 * equality; isDistinct is true when the ratio was already seen. An empty or null list gives 0.
	 */
	private int countDistinctWeights(LinkedList pointItems){
		int result = 0;
		if(pointItems == null || pointItems.size() == 0){
			return result;
		}
		float weight;
		ArrayList<Float> pointItemRatiosArr = new ArrayList<Float>();
		boolean isDistinct = false;
		for (Object object : pointItems) {
			TemplateItem item = (TemplateItem)object;
			if(item != null){
				weight = item.getRatio();
				isDistinct = false;
				for(int i=0;i<pointItemRatiosArr.size();i++){
					if(weight == pointItemRatiosArr.get(i)){
						isDistinct = true;
						break;
					}
				}
				if(!isDistinct){
					pointItemRatiosArr.add(weight);
				}
			}
		}
		result = pointItemRatiosArr.size();
		return result;
	}
	
    /**
     * Builds the year with 年 and a newline when displayYear is set, then the locale's short month
     * name and the day with 日. Calendar months start at 0, which matches the getShortMonths index.
     */
    private String formatDate(long time, boolean displayYear) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(time);
        String result = "";
        if (displayYear) {
        	result += calendar.get(Calendar.YEAR) + "年" + "\n";
        }
        result += new DateFormatSymbols().getShortMonths()[calendar.get(Calendar.MONTH)];
        result += calendar.get(Calendar.DAY_OF_MONTH) + "日";
        return result;
    }
    
    /**
     * Year in the default time zone, so it agrees with formatDate.
     */
    private int getYear(long time){
    	Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR);
    }
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the exit slide after the default back handling finishes the activity.
		overridePendingTransition(R.anim.slide_show_exit_in, R.anim.slide_show_exit_out);
	}
    
    /**
     * Produces templateName='x' AND active=1 with single quotes doubled, so o'k becomes
     * templateName='o''k' AND active=1. A blank name gives null.
     */
    private String buildTemplateWhereClause(String templateName){
		if (StringUtils.isBlank(templateName)) {
			return null;
		} else {
			// 转义单引号
			return new StringBuilder("templateName").append("=").append("'")
					.append(templateName.replace("'", "''")).append("'").append(" AND ").append("active").append("=")
					.append(1).toString();
		}
	}

	@Override
	protected boolean handleSyncEvent(Context context, Intent intent) {
		// Every sync event is reported as not handled.
		return false;
	}
    
	@Override
	public void closeShow() {
		// Called by the path view; ends the activity with the same exit transition as the back
		// button.
		finish();
        overridePendingTransition(R.anim.slide_show_exit_in, R.anim.slide_show_exit_out);
	}
	
	@Override
	public void animationOver() {
		// Reveals the control panel with the slide-in animation once the path animation reports it
		// is done.
		controlPanel.setVisibility(View.VISIBLE);
		controlPanel.startAnimation(slideInAnimation);
		animationFinished = true;
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.showBackBtn:
				finish();
		        overridePendingTransition(R.anim.slide_show_exit_in, R.anim.slide_show_exit_out);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void scrollTo(int y) {
		// Only records y while the scroll view exists; the ScrollView itself is not scrolled here.
		if (scrollView != null) {
			scrollPosition = y;
		}
	}

}
