/*
 * Downloads the football odds XML feed on a worker thread and turns each NFL full-game event into
 * a ten-string row for the NFLFootball activity. While doInBackground runs loadPicks, the progress
 * dialog from onPreExecute stays up. loadPicks opens the feed with openFeed and walks it with
 * parseFeed and parseEvents. Each finished event goes through publishProgress, so onProgressUpdate
 * and addGameRow add rows on the UI thread while parsing continues. When the task ends, showResult
 * closes the progress dialog. If the activity then holds no rows, it blanks the titles and shows a
 * no-picks dialog.
 */
package com.belriria.winningsportspicks;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class LoadNflOddsTask extends AsyncTask {

	/**
	 * Binds a new pull parser to the feed stream with a null encoding, so the parser detects it. A
	 * parser setup or network failure is logged and yields null.
	 */
	private XmlPullParser openFeed() {
		XmlPullParser parser = null;
		try {
			final URL url = new URL("http://livelines.betonline.com/sys/LineXML/LiveLineObjXml.asp?sport=Football");
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(url.openStream(), null);
		} catch (XmlPullParserException e) {
			Log.e("Tag", "XmlPullParserException", e);
			parser = null;
		} catch (IOException e) {
			Log.e("Tag", "XmlPullParserException", e);
			parser = null;
		}
		return parser;
	}

	/**
	 * Returns the number of published game rows, or 0 when the parser is null or parsing fails.
	 * Rows published before a failure are not withdrawn.
	 */
	private int parseFeed(XmlPullParser parser) {
		int size = 0;
		if (parser != null) {
			try {
				size = parseEvents(parser);
			} catch (XmlPullParserException e) {
				Log.e("Tag", "Pull Parser failure", e);
			} catch (IOException e) {
				Log.e("Tag", "IO Exception parsing XML", e);
			}
		}
		return size;
	}

	private int parseEvents(XmlPullParser parser) throws IOException, XmlPullParserException {

		// Starting at -1 matches no case, so the first pass reads no tag and only advances past
		// the start of the document.
		int eventType = -1;
		String eventDateTime = "";
		String awayTeam = "";
		String homeTeam = "";
		String spreadAdjustVisiting = "";
		String spreadAdjustHome = "";
		String totalPoints = "";
		String overAdjust = "";
		String underAdjust = "";
		String spreadVisiting = "";
		String spreadHome = "";
		String periodDescription = "";
		Boolean nflLeague = false;
		int eventCount = 0;
		
		// Walk the feed and publish one row per NFL game line
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
			switch (eventType) {
			
			case XmlPullParser.START_TAG:
				if (name.equals("event_datetimeGMT")) {
					// Each value tag is followed by its text, so next() moves onto that text
					// before getText(). Clearing awayTeam here marks the start of a new event's
					// team pair.
					parser.next();
					eventDateTime = parser.getText();
					awayTeam = "";
				} else if (name.equals("participant_name")) {
					parser.next();
					// The first participant after a reset becomes the away team and the next one
					// the home team.
					if (awayTeam == "")
						awayTeam = parser.getText();
					else
						homeTeam = parser.getText();
				} else if (name.equals("spread_visiting")) {
					parser.next();
					spreadVisiting = parser.getText();
				} else if (name.equals("spread_home")) {
					parser.next();
					spreadHome = parser.getText();
				} else if (name.equals("spread_adjust_visiting")) {
					parser.next();
					spreadAdjustVisiting = parser.getText();
				} else if (name.equals("spread_adjust_home")) {
					parser.next();
					spreadAdjustHome = parser.getText();
				} else if (name.equals("total_points")) {
					parser.next();
					totalPoints = parser.getText();
				} else if (name.equals("over_adjust")) {
					parser.next();
					overAdjust = parser.getText();
				} else if (name.equals("under_adjust")) {
					parser.next();
					underAdjust = parser.getText();
				} else if (name.equals("period_description")) {
					parser.next();
					periodDescription = parser.getText();
				} else if (name.equals("league")) {
					parser.next();
					if ("NFL Football".equalsIgnoreCase(parser.getText()))
						nflLeague = true;
					else {
						// Clearing the away team means teams from a non-NFL event do not shift
						// into the next event.
						nflLeague = false;
						awayTeam = "";
					}
				}
				break;

			case XmlPullParser.END_TAG:
				// A missing, empty or "Game" period counts as a full-game line; other periods are
				// skipped.
				boolean isGameLine = periodDescription == null || periodDescription.equalsIgnoreCase("Game") || periodDescription.equalsIgnoreCase("");
				// For example, an NFL event with period "Game" and two participants yields one row
				// and raises eventCount from 0 to 1.
				if (name.equals("event") && nflLeague && isGameLine) {
					++eventCount;
					// Order matters: addGameRow reads spreadHome at index 8 and spreadVisiting at
					// index 9.
					publishProgress(new String[] { eventDateTime, awayTeam, homeTeam,
							spreadAdjustVisiting, spreadAdjustHome,
							totalPoints, overAdjust, underAdjust,
							spreadHome, spreadVisiting });
					awayTeam = "";
				}
				break;

			}

			eventType = parser.next();
		}
		
		if(eventCount == 0) {
			// An empty array is still published when nothing matched; addGameRow adds no row for
			// it.
			String[] nogames = {};
			publishProgress(nogames);
		}
		
		return eventCount;
	}

	final NFLFootball activity;
	/**
	 * Created in onPreExecute and dismissed in showResult.
	 */
	ProgressDialog progressDialog;

	LoadNflOddsTask(NFLFootball activity) {
		this.activity = activity;
	}

	/** Loads and parses the feed in the worker thread */
	protected Integer loadPicks(Object... arg0) {
		XmlPullParser parser = openFeed();
		return parseFeed(parser);
	}
	
	protected void showResult(Integer result) {
		progressDialog.dismiss();
		// Emptiness is judged by the activity's row count, not by the parsed result.
		if (activity.rowCount == 0) {
			Dialog dialog = new Dialog(activity.context);
			dialog.setContentView(R.layout.dialog_nothingfound);
			dialog.setTitle("No Picks Found!");
			
			TextView titleTop = (TextView) activity.findViewById(R.id.textViewNflfootballPicksTitle);
			TextView titleMiddle = (TextView) activity.findViewById(R.id.nflfootballOddsTitle);
			TextView titleBottom = (TextView) activity.findViewById(R.id.textViewNflfootballGameTitle);
			titleTop.setText("");
			titleMiddle.setText("");
			titleBottom.setText("");
			
			TextView nothingFoundText = (TextView) dialog.findViewById(R.id.nothingFoundText);
			// The message string is rendered as HTML.
			nothingFoundText.setText(Html.fromHtml(activity.getResources().getString(R.string.nothingFound)));
			nothingFoundText.setTextColor(Color.parseColor("#000000"));
			Button dialogButton = (Button) dialog.findViewById(R.id.buttonOKnothingFound);
			dialogButton.setOnClickListener(new DismissDialogListener(this, dialog));
			dialog.show();
		}
	}
 
	protected void addGameRow(String... values) {
		int itemCount = values.length;
		// only complete game rows are added; the results dialog covers the empty case
		if(itemCount == 10) {
			String eventDateTime = values[0];
			String awayTeam = values[1];
			String homeTeam = values[2];
			String spreadAdjustVisiting = values[3];
			String spreadAdjustHome = values[4];
			String totalPoints = values[5];
			String overAdjust = values[6];
			String underAdjust = values[7];
			String spreadHome = values[8];
			String spreadVisiting = values[9];
			
			activity.addPickRow(
				eventDateTime,
				awayTeam,
				homeTeam,
				spreadAdjustVisiting,
				spreadAdjustHome,
				totalPoints,
				overAdjust,
				underAdjust,
				spreadHome,
				spreadVisiting
			);
		}
		
		super.onProgressUpdate(values);
	}	

	/** The system calls this to perform work in a worker thread and
	 * delivers it the parameters given to AsyncTask.execute() */
	protected Object doInBackground(Object... params) {
		// Runs off the UI thread; the returned Integer reaches onPostExecute.
		return loadPicks(params);
	}

	/** The system calls this to perform work in the UI thread and delivers
	 * the result from doInBackground() */
	protected void onPostExecute(Object result) {
		showResult((Integer) result);
	}
 
	/** The system calls this in the UI thread before the background work starts */ 
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, "", "Loading data. Please wait...");
	}
 
	/** The system calls this in the UI thread with the values given to
	 * publishProgress() */ 
	protected void onProgressUpdate(Object... values) { 
		// publishProgress is always given a String[] as its varargs array, so this cast holds.
		addGameRow((String[])values);
	}

}
