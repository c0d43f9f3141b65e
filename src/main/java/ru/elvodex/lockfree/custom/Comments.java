/*
 * Builds a white rounded panel listing comments for one post: a header, a 40 dp button, a divider,
 * a source label and a ListView backed by commentList. For posts of type 2 the constructor first
 * calls initSending, which adds a text box and send button at the bottom. The constructor only
 * builds views, so init() must be called afterwards to fill the list from post.comments and to
 * start the one background fetch in JSONParse. Every change to commentList happens on the UI
 * thread and is followed by adapter.notifyDataSetChanged().
 */
package ru.elvodex.lockfree.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.SocialImages;
import ru.elvodex.lockfree.ads.SocialImages.Comment;
import ru.elvodex.lockfree.ads.SocialImages.Post;
import ru.elvodex.lockfree.ads.VKImages;
import ru.elvodex.lockfree.ui.SwipeApp;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.L;

public class Comments extends RelativeLayout
{

	/**
	 * List the adapter displays, with index 0 at the top; init, onPostExecute and the send click
	 * all change it and then notify the adapter.
	 */
	final List<Comment> commentList = new ArrayList<Comment>();
	
	JSONArray user = null;
	
	StringBuilder strb = new StringBuilder();
	
	JSONObject json = new JSONObject();
	
	/**
	 * One AsyncTask instance, and an AsyncTask can run only once; the inited flag in init keeps
	 * execute from being called a second time, which would throw IllegalStateException.
	 */
	JSONParse jsparse = new JSONParse();
	
	Adapter adapter;
	
	private ListView commentListView;
	
	public Button closebtn;
	
	private static final String TAG_USER = "username";
	Post post;
	
	/**
	 * The field initialiser can call getContext() because it runs after super(context). The bar is
	 * attached only when comments still have to be fetched.
	 */
	ProgressBar progressBar = new ProgressBar(getContext());
	
	@SuppressLint("NewApi")
	public Comments(Context context, Post post) 
	{
		super(context);
		this.post=post;
		 // The divider this adds has id 200, which the list's ABOVE rule refers to. For other post
		 // types no child has id 200, so RelativeLayout finds no anchor for that rule and the list
		 // is placed only by its BELOW rule.
		 if(post.type==2) {
			 initSending();
		 }
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT,
		        RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setBackgroundColor(Color.WHITE);
		
		closebtn = new TransButton(context);
	
		commentListView = new ListView(context);
		 
		
		TextView commentstv = new TextView(context);
		// This id and those of social and line are anchors for BELOW rules further down. Change them
		// together with those rules.
		commentstv.setId(30003030);
		
		TextView social = new TextView(context);
		social.setId(30005050);
		 
		setBackgroundResource(R.drawable.background_rounded);
	
		commentstv.setText(SwipeApp.getAppContext().getResources().getString(R.string.comments));
		commentstv.setTextColor(Color.BLACK);
		commentstv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		commentstv.setTypeface(Typeface.createFromAsset(context.getAssets(), "HelveticaNeueLight.ttf"));

		Resources r = context.getResources();
		// Converts 54 dp to pixels for the header height; at density 2.0 this gives 108 px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54,
		    r.getDisplayMetrics());
	
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT,
		        px);
		params2.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
			    r.getDisplayMetrics());
		
		
		
		commentstv.setLayoutParams(params2);
		commentstv.setGravity(Gravity.CENTER_VERTICAL);
		addView(commentstv);
		
		// px is reused as the 40 dp side of the square close button.
		px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
			    r.getDisplayMetrics());
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(px,px);
		params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closebtn.setLayoutParams(params3);
	
		closebtn.setBackgroundResource(R.drawable.comment_btn_normal);
		closebtn.setGravity(Gravity.RIGHT);
		// The margins are set after setLayoutParams, and they still apply because the button keeps
		// this same params object and reads it at layout time.
		params3.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
			    r.getDisplayMetrics());
		params3.topMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
			    r.getDisplayMetrics());
		addView(closebtn);
		
		closebtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			
			public void onClick(View v) {
			}
		});
		
		View line = new View(context);
		line.setId(30004040);
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics()));
		params4.leftMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
		params4.topMargin=0;
		params4.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
		
		// Puts the divider under the header through the header's id.
		params4.addRule(RelativeLayout.BELOW,30003030);
		line.setLayoutParams(params4);
		line.setBackgroundColor(Color.BLACK);
		addView(line);

		// Only type 1 is labelled Instagram; every other type, including 2, gets the Vkontakte
		// label.
		if(post.type==1)  social.setText("Instagram - "+post.userName); //check if instagram post or vkontakte post
		else social.setText("Vkontakte - "+post.userName);
		// setTextSize(float) takes sp, so the density is applied to a value that is already
		// scaled; at density 2.0 the size passed is 12.
		float textscale=CommonUtils.getDensity()*6;
		social.setTextColor(Color.GRAY);
		social.setTextSize(textscale);
		
		RelativeLayout.LayoutParams params5=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);;
		params5.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
		params5.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
		params5.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
		params5.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
		params5.addRule(RelativeLayout.BELOW,30004040);
		
		social.setLayoutParams(params5);
		addView(social);
		
		RelativeLayout.LayoutParams params6=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The list sits under the source label, and at 176 it is bounded above the divider with id
		// 200.
		params6.addRule(RelativeLayout.BELOW, 30005050);
		params6.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
			    r.getDisplayMetrics());
		params6.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
			    r.getDisplayMetrics());
		params6.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
			    r.getDisplayMetrics());
		
		params6.addRule(ABOVE,200);
		commentListView.setLayoutParams(params6);
		commentListView.setFadingEdgeLength(20);
		commentListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		commentListView.setVerticalScrollBarEnabled(false);
		commentListView.setHorizontalScrollBarEnabled(false);
		commentListView.setVerticalFadingEdgeEnabled(true);
		commentListView.setHorizontalFadingEdgeEnabled(false);
		commentListView.setDivider(new ColorDrawable(Color.WHITE));
		commentListView.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics()));
		
		addView(commentListView);
		adapter = new Adapter(context, commentList);
		ImageLoader imageLoader=ImageLoader.getInstance();
		// Sets the shared ImageLoader up with a default configuration only if nothing has
		// initialised it yet, so an existing configuration is kept.
		if(!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
		commentListView.setAdapter(adapter);



	}


	private boolean inited=false;
	/**
	 * Runs its body once. Example: if post.comments holds [a, b, c], the list becomes c, b, a. If
	 * there are no preloaded comments but commentsCount is non-zero, a centred spinner is shown
	 * instead. The fetch starts whenever commentsCount is non-zero, even when some comments were
	 * preloaded.
	 */
	public void init()
	{
		if(!inited)
		{
			inited=true;
			if(post.comments!=null) {
				for (int i = post.comments.length-1; i >=0; i--) commentList.add(post.comments[i]);
				adapter.notifyDataSetChanged();
			}
			else if(post.commentsCount != 0)
			{
				RelativeLayout.LayoutParams lp=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				progressBar.setLayoutParams(lp);
				addView(progressBar);
			}
			if(post.commentsCount!=0) 	jsparse.execute();
		}
	}

	private class JSONParse extends AsyncTask<Void, Void, Comment[]> {

		@Override
		protected Comment[] doInBackground(Void... args) {

			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			// Runs on a worker thread; the array it returns is passed to onPostExecute on the UI
			// thread.
			return SocialImages.getComments(post);
		}

		@Override
		protected void onPostExecute(Comment[] comments)
		{
			if(comments!=null)
			{
				int dl = 0;
				if(post.comments!=null) dl=post.comments.length;
				L.d("vkpaper","comments "+comments);
				// Adds the fetched comments in reverse, skipping the last dl entries, which
				// correspond to the preloaded comments. Example: with 5 fetched and 2 preloaded, z
				// runs from 2 down to 0. If dl is at least the fetched length, nothing is added.
				for (int z = comments.length-dl-1; z >=0; z--)
				{

					commentList.add(comments[z]);
				}
				// The spinner was only added when post.comments was null, so the parent check
				// avoids removing a view that was never added.
				if(progressBar.getParent()!=null)removeView(progressBar);
				adapter.notifyDataSetChanged();
			}
			else {
				// A null result means the fetch failed; the message is added centred in the panel,
				// and any spinner is left in place.
				TextView tv = new TextView(getContext());
				RelativeLayout.LayoutParams lp=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				tv.setLayoutParams(lp);
				tv.setText("No Internet Connection");
				addView(tv);
			}

		}


	}

	/**
	 * Joins the media id and the token into an Instagram API v1 comments URL.
	 */
	public static String getCommentsUrl(String postid, String token)
	{
		return "https://api.instagram.com/v1/media/"+postid+"/comments?access_token="+token;
	}
	
	/**
	 * Reads the whole response body with the default charset, one char at a time. It returns null
	 * on a malformed URL or on any IOException, which HttpURLConnection also throws for error
	 * status codes.
	 */
	public static StringBuilder getResponse(String surl)
	{
		URL url;
		try 
		{
			url = new URL(surl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = urlConnection.getInputStream();
			InputStreamReader isw = new InputStreamReader(in);
			// The first char is read before the loop, so an empty body ends the loop at once and
			// returns an empty builder.
			int data = isw.read();
			StringBuilder builder=new StringBuilder();
			while (data != -1) {
			char current = (char) data;
			data = isw.read();
			builder.append(current);
			}
			return builder;
		} catch (MalformedURLException e) 
		{e.printStackTrace();}
		catch (IOException e)
		{e.printStackTrace();}
		return null;
	}
	/**
	 * Adds the bottom row: the send button (id 100) at the bottom right, the text box (id 300) to
	 * its left, and a divider (id 200) above the text box. RelativeLayout resolves ids at layout
	 * time, so the divider can refer to 300 before that view is added.
	 */
	private void initSending()
	{
		View line = new View(getContext());
		line.setId(200);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
		params.leftMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		params.bottomMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		params.addRule(RelativeLayout.ABOVE,300);
		line.setLayoutParams(params);
		line.setBackgroundColor(Color.BLACK);
		addView(line);


		// Pixels are computed by scaling with density directly; at density 1.5 this gives margin
		// 30 and marginB 15.
		int margin= (int) (20*CommonUtils.getDensity());
		int marginB= (int) (10*CommonUtils.getDensity());
		TransButton btn = new TransButton(getContext());
		RelativeLayout.LayoutParams blp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (35*CommonUtils.getDensity()));
		blp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		blp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		blp.bottomMargin=marginB;
		blp.rightMargin=margin;
		btn.setLayoutParams(blp);
		btn.setBackgroundResource(R.drawable.send_comment_btn);
		btn.setId(100);

		final EditText et = new EditText(getContext());
		et.setHint("Введите текст...");
		RelativeLayout.LayoutParams elp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		elp.addRule(RelativeLayout.LEFT_OF,100);
		elp.leftMargin=margin;
		elp.bottomMargin=marginB;
		elp.rightMargin=margin;
		// For parent-alignment rules any non-zero value turns the rule on, so 100 here works the
		// same as TRUE.
		elp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,100);
		et.setLayoutParams(elp);
		et.setId(300);
		et.setTextColor(Color.BLACK);


		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				// Only an exactly empty text is ignored; whitespace-only text is still posted.
				if(!et.getText().toString().equals("")) {
					VKImages.Profile profile=VKImages.getMyProfileInfo();
					Comment comment=new Comment();
					// The creation time is stored in seconds since the epoch, not milliseconds.
					comment.createdTime=System.currentTimeMillis()/1000;
					comment.name= profile.name;
					comment.profilePicture= profile.photo;
					comment.text=et.getText().toString();
					// Inserting at index 0 shows the new comment at the top at once, before the
					// send call returns.
					commentList.add(0,comment);
					adapter.notifyDataSetChanged();
					// Reads the text again before clearing it at 340; clearing first would send an
					// empty string.
					VKImages.sendComment(post,et.getText().toString());
					et.setText("");
				}
			}
		});
		addView(et);
		addView(btn);
	}

	}
