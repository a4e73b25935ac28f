/*
 * Lists article titles read from an asset index and opens the tapped article's text in
 * FeelingArticleDetail. loadArticles fills two parallel lists, asset paths and titles, that share
 * one index. The adapter shows the titles, while a click passes the path at the same position.
 * Loading happens once in onCreate, before the adapter is attached.
 */
package com.t268.app.feelingrecord;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FeelingArticles extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final String ARTICLES_PATH = "articles/";
	/**
	 * Each index line has the form file--title, and the file part is resolved under ARTICLES_PATH.
	 */
	private static final String ARTICLES_LIST_PATH = ARTICLES_PATH + "articles.txt";
	
	/**
	 * mArticles and mArticleTitles must stay the same length, since one position indexes both.
	 */
	private List<String> mArticles;
	private List<String> mArticleTitles;
	private ListView articlesView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
		fillData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setBackground(findViewById(R.id.container));
	}

	private void initUI() {
		setContentView(R.layout.articles);
		articlesView = (ListView) findViewById(R.id.articles);
		articlesView.setOnItemClickListener(this);
		articlesView.setDivider(null);
	}
	
	private void fillData() {
		loadArticles();
		mAdapter = new ArticlesAdapter();
		articlesView.setAdapter(mAdapter);
	}

	private void loadArticles() {
		BufferedReader reader = null;
		// The lists are created only once, so a second call would append every entry again.
		if (mArticles == null) {
			mArticles = new ArrayList<String>();
			mArticleTitles = new ArrayList<String>();
		}
		
		try {
			InputStream input = getAssets().open(ARTICLES_LIST_PATH);
			reader = new BufferedReader(new InputStreamReader(input, "UTF8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// For example, a.txt--Title gives the path articles/a.txt and the title Title. A
				// line without -- makes array[1] throw.
				String[] array = line.split("--");
				String path = array[0];
				mArticles.add(ARTICLES_PATH + path);
				mArticleTitles.add(array[1]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void startDetailActivity(String item) {
		Intent intent = new Intent(this, FeelingArticleDetail.class);
		intent.putExtra(FeelingArticleDetail.KEY_PATH, item);
		startActivity(intent);
	}
	
	private ArticlesAdapter mAdapter;
	
	
	private class ArticlesAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public ArticlesAdapter() {
			inflater = LayoutInflater.from(FeelingArticles.this);
		}

		@Override
		public int getCount() {
			return mArticles.size();
		}

		@Override
		public Object getItem(int position) {
			return mArticles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.articleitem, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.titleview);
				// Color is set only when a row view is first inflated, and recycled rows keep it.
				holder.titleView.setTextColor(textColor);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Shows the title, while getItem returns the path at the same position.
			holder.titleView.setText(mArticleTitles.get(position));

			return convertView;
		}
		
		private class ViewHolder {
			public TextView titleView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Passes the asset path, which the detail screen opens from assets.
		String item = mArticles.get(position);
		startDetailActivity(item);
	}
}
