package com.t268.app.feelingrecord.sina;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.t268.app.feelingrecord.BaseActivity;
import com.t268.app.feelingrecord.R;
import com.t268.app.feelingrecord.provider.FeelingDatabaseHelper;
import com.t268.app.feelingrecord.util.SettingUtil;

import weibo4android.WeiboException;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

/**
 * Screen opened by the OAuth callback. It trades the verifier for an access token and shows the
 * token so the user can save it as an account.
 */
public class AddSinaAccountActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView accountNameInput;
	private TextView accountPasswordInput;
	private String token;
	private String tokenSecret;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_account);

		accountNameInput = (TextView) findViewById(R.id.accountNameInput);
		accountPasswordInput = (TextView) findViewById(R.id.accountPasswordInput);
		Button btnSave = (Button) findViewById(R.id.save);
		Button btnCancel = (Button) findViewById(R.id.cancel);
		btnSave.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		final Uri uri = getIntent().getData();
		// The exchange is a network request, so it runs on its own thread, and the token is shown
		// on the main thread.
		new Thread() {
			public void run() {
				try {
					// This is the request token stored by SinaWeiboUtil.addSinaWeiboAccount before
					// the browser step. The verifier must be checked against that same token. A new
					// process has none, and then no token is shown and Save reports the error.
					RequestToken requestToken = SinaWeiboUtil.requestToken;
					if (requestToken != null) {
						final AccessToken accessToken = requestToken.getAccessToken(uri.getQueryParameter("oauth_verifier"));
						runOnUiThread(new Runnable() {
							public void run() {
								token = accessToken.getToken();
								tokenSecret = accessToken.getTokenSecret();
								accountNameInput.setText(getString(R.string.token)+token);
								accountPasswordInput.setText(getString(R.string.tokenSecret)+tokenSecret);
							}
						});
					}
				} catch (WeiboException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTextColor(new TextView[] { accountNameInput, accountPasswordInput });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(tokenSecret)) {
				// Both token parts are saved only when both are non-empty.
				SettingUtil.addAccount(this, token, tokenSecret, FeelingDatabaseHelper.ACCOUNT_TYPE_SINAWEIBO);
				Toast.makeText(this, R.string.msg_account_saved,
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(this, R.string.errorgettoken,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}
}
