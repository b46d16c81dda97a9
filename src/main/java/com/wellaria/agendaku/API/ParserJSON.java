/*
 * Runs an HTTP GET or POST on an AsyncTask and makes the caller wait until the response body has
 * been parsed into a JSONObject. makeHttpRequest builds a BackGroundTask, which stores the
 * context, activity and loading mode. The task shows a progress dialog in onPreExecute, fetches
 * and reads the body in doInBackground, parses it, and dismisses the dialog in onPostExecute.
 * Errors are reported by writing a string resource into GeneralTools.messageJson, and the result
 * is then null. The stream, text and result are static fields, so every ParserJSON instance shares
 * them.
 */
package com.wellaria.agendaku.API;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.wellaria.agendaku.R;
import com.wellaria.agendaku.tools.GeneralTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserJSON {

	/**
	 * Owned by the outer instance: created in the task constructor, shown by methodLoading and
	 * hidden by methodLoadingDismiss.
	 */
	private ProgressDialog progDialog;
	private ProgressBar progBar;
	/**
	 * Chooses the dialog text in onPreExecute: 0 shows the registering message, 1 the signing
	 * message, and any other value shows no dialog because the switch has no default.
	 */
	private int intLoadingProgress;

	/**
	 * Static, so the context and activity of the most recently built task are what every instance
	 * uses for its dialog text and error messages.
	 */
	private static Context context;
	private static Activity activity;

	/**
	 * Shared by all instances and reset at the start of doInBackground.
	 */
	static InputStream is = null;
	static JSONObject jObj = null;
	static String json = "";

	String url = null;
	List<NameValuePair> nvp = null;

	public ParserJSON() {

	}

	/**
	 * method must be exactly "POST" or "GET", since equals is case-sensitive. With "post", for
	 * example, no request is made, is stays null, reading it throws, json stays "", parsing ""
	 * fails, and the result is null with messageJson set to the try-again text.
	 */
	public JSONObject makeHttpRequest(String url, String method,
			List<NameValuePair> param, Context ctx, Activity act,
			int intLoadProgress) {
		BackGroundTask jp = new BackGroundTask(url, method, param, ctx, act,
				intLoadProgress);
		JSONObject tempjObj = null;
		try {
			// execute() runs onPreExecute synchronously on the calling thread, then get() waits
			// for the value returned by doInBackground.
			tempjObj = jp.execute().get();
		} catch (InterruptedException e) {
			e.printStackTrace();

		} catch (ExecutionException e) {
			e.printStackTrace();

		}
		// Null if the wait was interrupted, if the task threw, or if doInBackground returned null.
		return tempjObj;
	}

	/**
	 * Inner (non-static) class, so its constructor and callbacks write the outer instance's
	 * progDialog, progBar and intLoadingProgress directly.
	 */
	public class BackGroundTask extends AsyncTask<String, String, JSONObject> {

		List<NameValuePair> postparams = new ArrayList<NameValuePair>();
		String URL = null;
		String method = null;

		public BackGroundTask() {
		}

		public BackGroundTask(String url, String Method, List<NameValuePair> Parameters,
				Context ctx, Activity act, int intLoadProgress) {
			this.URL = url;
			// Keeps a reference to the caller's list, replacing the empty default list.
			this.postparams = Parameters;
			this.method = Method;

			// Overwrites the static fields, which every ParserJSON instance shares.
			context = ctx;
			activity = act;
			intLoadingProgress = intLoadProgress;
			// A new dialog is built for ctx for every task, even when the mode shows none.
			progDialog = new ProgressDialog(context);
			progBar = new ProgressBar(context);

		}

		@Override
		protected void onPreExecute() {
			System.out.println("JSONParser - onPreExecute");
			// For example, makeHttpRequest(..., 1) shows the signing message, and the dialog
			// cannot be cancelled until onPostExecute.
			switch (intLoadingProgress) {
			case 0:
				methodLoading(context
						.getString(R.string.dialog_registering));
				break;
			case 1:
				methodLoading(context
						.getString(R.string.dialog_signing));
				break;
			}

			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			System.out.println("JSONParser - onPostExecute");
			// methodLoadingDismiss checks isShowing, so this is harmless when the mode showed no
			// dialog.
			methodLoadingDismiss();
			super.onPostExecute(jsonObject);

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			System.out.println("JSONParser - doInBackground");
			// a failed request must not hand on the previous request's stream, text or result
			is = null;
			json = "";
			jObj = null;
			try {
				// Checking request method

				if (method.equals("POST")) {
					// Request Method = POST
					// Create new httpclient and post header
					DefaultHttpClient httpClient = new DefaultHttpClient();
					System.out
							.println("JSONParser - httpClient : Else if method JSONObjct doInBackgroud HttpPost: "
									+ httpClient);
					// POST sends postparams as a UTF-8 form-encoded body.
					HttpPost httpPost = new HttpPost(URL);
					System.out.println("JSONParser - httpPost before setEntity : Else if method JSONObjct doInBackgroud HttpPost: "
									+ httpPost);
					// adding post params
					httpPost.setEntity(new UrlEncodedFormEntity(postparams, "utf-8"));
					System.out.println("JSONParser - httpPost : Else if method JSONObjct doInBackgroud HttpPost: "
							+ httpPost);
					// Making http request
					HttpResponse httpResponse = httpClient.execute(httpPost);
					System.out
							.println("JSONParser - httpResponse : Else if method JSONObjct doInBackgroud HttpPost: "
									+ httpResponse);
					HttpEntity httpEntity = httpResponse.getEntity();
					System.out.println("JSONParser - httpEntity : Else if method JSONObjct doInBackgroud HttpPost: "
									+ httpEntity);
					// Receiving response from server
					is = httpEntity.getContent();
					System.out
							.println("JSONParser - is : Else if method JSONObjct doInBackgroud HttpPost: "
									+ is);
				} else if (method.equals("GET")) {
					// request method is GET
					DefaultHttpClient httpClient = new DefaultHttpClient();
					String paramString = URLEncodedUtils
							.format(postparams, "utf-8");
					// GET puts the parameters in the query string instead. For example, the
					// parameters name="a b" and id="7" turn URL into URL + "?name=a+b&id=7". An
					// empty list still appends "?".
					URL += "?" + paramString;
					System.out
							.println("JSONParser : Else if method JSONObjct doInBackgroud url: "
									+ URL);
					HttpGet httpGet = new HttpGet(URL);
					System.out.println("JSONParser - httpGet : Else if method JSONObjct doInBackgroud httpGet: "
									+ httpGet);
					System.out
							.println("JSONParser : Else if method JSONObjct doInBackgroud");
					HttpResponse httpResponse = httpClient.execute(httpGet);
					System.out
							.println("JSONParser - httpResponse: Else if method JSONObjct doInBackgroud httpResponse: "
									+ httpResponse);
					HttpEntity httpEntity = httpResponse.getEntity();
					System.out
							.println("JSONParser - httpEntity: Else if method JSONObjct doInBackgroud HttpEntity: "
									+ httpEntity);
					is = httpEntity.getContent();
					System.out
							.println("JSONParser - is: Else if method JSONObjct doInBackgroud inputStream: "
									+ is);
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				System.out
						.println("JSONParser - BackgroundTask: UnsupportedEncodingException");
				// The request steps that can throw all come before is is assigned. After any of
				// these catches, is is still null, so the read below also fails and sets
				// messageJson to the try-again text.
				GeneralTools.messageJson = context
						.getString(R.string.dialog_parser_unsupported_encoding);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				System.out
						.println("JSONParser - BackgroundTask: ClientProtocolException");
				GeneralTools.messageJson = context
						.getString(R.string.dialog_parser_client_protocol);

			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("JSONParser - BackgroundTask: IOException");
				GeneralTools.messageJson = context
						.getString(R.string.dialog_parser_io);

			}

			try {
				// Decodes the body as UTF-8 through an 8-character buffer. Each line gets
				// "\n" appended, so the text keeps its line breaks.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "utf-8"), 8);
				System.out.println("JSONParser: try reader: " + reader);
				StringBuilder sb = new StringBuilder();
				System.out.println("JSONParser: try sb: " + sb);
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				json = sb.toString();
				System.out.println("JSONParser: try json: " + json);
			} catch (Exception e) {
				Log.e("Buffer Error", "Error converting result " + e.toString());
				GeneralTools.messageJson = context
						.getString(R.string.dialog_try_again);
			} finally {
				// Closes the stream whenever it was opened, including when readLine throws partway
				// through the body.
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// try parse the string to a JSON object
			try {
				// On a parse error jObj stays null, and the retry message is recorded
				// instead.
				jObj = new JSONObject(json);
				// If parsing succeeds, the result is returned to onPostExecute and to the get() in
				// makeHttpRequest.
				System.out.println("JSONParser jobj: " + jObj);
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				GeneralTools.messageJson = context
						.getString(R.string.dialog_try_again);
			}
			// return JSON String
			return jObj;
		}

	}

	/**
	 * The dialog cannot be cancelled by the back button or by a touch outside it, so it stays up
	 * until methodLoadingDismiss runs.
	 */
	private void methodLoading(String message) {

		progDialog.setMessage(message);
		progDialog.setCanceledOnTouchOutside(false);
		progDialog.setCancelable(false);
		progDialog.show();

	}

	/**
	 * Checks isShowing so that dismissing is a no-op when no dialog was shown.
	 */
	private void methodLoadingDismiss() {
		if (progDialog.isShowing()) {
			progDialog.dismiss();
		}

	}
}
