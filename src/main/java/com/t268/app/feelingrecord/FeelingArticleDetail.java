/*
 * Shows the text of one asset file, whose path arrives as the KEY_PATH intent extra, in a single
 * text view.
 */
package com.t268.app.feelingrecord;

import android.text.TextUtils;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FeelingArticleDetail extends ADBaseActivity {
	public static final String KEY_PATH = "path";

	private TextView detailView;

	@Override
	protected void initUI() {
		
		setContentView(R.layout.articledetail);
		
		detailView = (TextView) findViewById(R.id.detailview);
	}
	
	@Override
	protected void fillData() {
		// An empty or missing path leaves the view as the layout set it, and a failed read is
		// printed and leaves it unchanged too.
		String path = getIntent().getStringExtra(KEY_PATH);
		boolean nullPath = TextUtils.isEmpty(path);
		if (!nullPath) {
			BufferedReader reader = null;
			try {
				InputStream input = getAssets().open(path);
				reader = new BufferedReader(new InputStreamReader(input, "UTF8"));
				StringBuilder builder = new StringBuilder();
				String line = "";
				while ((line = reader.readLine()) != null) {
					// Each line gets a newline, so non-empty text ends with one even if the file
					// didn't.
					builder.append(line + "\n");
				}
				
				detailView.setText(builder);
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
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Text color and background are applied on every resume, through inherited helpers.
		setTextColor(new TextView[]{detailView});

		setBackground(findViewById(R.id.container));
	}
}
