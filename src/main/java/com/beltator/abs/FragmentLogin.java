/*
 * Signs a member in. A tap on SIGN IN checks that both fields are filled, then run posts them to
 * the server on a new thread and hands the outcome to signInHandler on the UI thread. email and
 * password are shared state: the click sets them, run reads them, and the handler stores email. A
 * success writes the member's keys, removes the kept branch rows and starts a sync; anything else
 * shows a failure alert.
 */
package com.beltator.abs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sign-in: email and password are checked by the server. On success the email, token and name
 * are kept in "MyPrefs" and the sync runs again so the member's data arrives.
 */
public class FragmentLogin extends FragmentMeta implements IFragmentLifecycle, IRunnable {
	LinearLayout llContainer;
	EditText etEmail, etPassword;
	TextView tvSignIn;
	/**
	 * Filled by the click listener before the thread starts; run and signInHandler read them
	 * later.
	 */
	String email, password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_rates, container, false);
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();
		return v;
	}

	@Override
	public void storeClassVariables() {
	}

	@Override
	public void initUIHandles() {
		llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
		etEmail = new EditText(activity.context);
		etPassword = new EditText(activity.context);
		tvSignIn = new TextView(activity.context);
		llContainer.addView(etEmail);
		llContainer.addView(etPassword);
		llContainer.addView(tvSignIn);
	}

	@Override
	public void initUIListeners() {
		tvSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The email is trimmed, but the password is taken exactly as typed.
				email = etEmail.getText().toString().trim();
				password = etPassword.getText().toString();
				if (email.length() == 0 || password.length() == 0) {
					alert("Please enter your email and password!");
				} else {
					new Thread(FragmentLogin.this).start();
				}
			}
		});
	}

	@Override
	public void formatUI() {
		etEmail.setHint("Email");
		etEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		etPassword.setHint("Password");
		etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		tvSignIn.setText("SIGN IN");
		tvSignIn.setGravity(Gravity.CENTER);
		tvSignIn.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
		tvSignIn.setBackgroundColor(getResources().getColor(R.color.color_green));
		tvSignIn.setTextColor(getResources().getColor(R.color.white));
		tvSignIn.setTypeface(activity.tfNormal);
		tvSignIn.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE);
		etEmail.setTextColor(getResources().getColor(R.color.white));
		etPassword.setTextColor(getResources().getColor(R.color.white));
	}

	/**
	 * A dialog whose single button only dismisses it, since its listener is null.
	 */
	void alert(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity.context);
		alert.setTitle("Alert");
		alert.setMessage(message);
		alert.setPositiveButton(MainActivity.MSG_OK, null);
		alert.create().show();
	}

	/** what 1 carries the server's {"token", "name"}; what 0 is a refusal or no answer. */
	protected Handler signInHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				JSONObject member = (JSONObject) msg.obj;
				// commit writes synchronously, so the new email and token are stored before sync
				// starts; optString yields an empty string for a missing key.
				activity.sharedPreferences.edit()
						.putString(MainActivity.EMAIL_KEY, email)
						.putString(MainActivity.TOKEN_KEY, member.optString("token"))
						.putString(MainActivity.NAME_KEY, member.optString("name"))
						.commit();
				// The branch kept from a visitor's sync goes, so the sync maps the member's own.
				for (String type : new String[] { MainActivity.DB_RECORD_TYPE_BRANCHSTREAM, MainActivity.DB_RECORD_TYPE_BRANCHITEM }) {
					HashMap<String, String> branch = new HashMap<String, String>();
					branch.put(MainActivity.DB_COL_TYPE, type);
					dbC.deleteRecord(branch);
				}
				activity.sync();
			} else {
				alert("Sign-in failed! Please check your email and password.");
			}
		}
	};

	@Override
	public void run() {
		Looper.prepare();
		// A fresh Message has what 0 and obj null, which the handler treats as a failure unless
		// the success branch replaces them.
		Message msg = new Message();
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(MainActivity.API_SIGN_IN);
			// JSONObject.quote escapes the user's text into a JSON string, so a quote in the
			// password, as in a"b, stays inside its value. The whole payload is a one-element
			// array sent as the form field params.
			String jsonStr = "[{\"idProject\": \"" + MainActivity.PID + "\", \"email\": " + JSONObject.quote(email)
					+ ", \"password\": " + JSONObject.quote(password) + "}]";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			JSONObject jsonObj = new JSONObject(out.toString());
			// A reply whose result is not "success" falls through with what still 0, and so does
			// any exception from the network or from parsing.
			if (jsonObj.getString("result").equals("success")) {
				// The member arrives as a JSON string inside value and is parsed a second time
				// into an object.
				msg.obj = new JSONObject(jsonObj.getString("value"));
				msg.what = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		signInHandler.sendMessage(msg);
	}

	@Override
	public void setRunFlag(Boolean value) {
	}
}
