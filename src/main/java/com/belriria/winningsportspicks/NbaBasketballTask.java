/*
 * Fetches a basketball odds XML feed off the UI thread and adds one row to the NBABasketball
 * screen for each full-game NBA Basketball event in it. onPreExecute shows a progress dialog,
 * doInBackground opens the feed with openFeed and walks it through parseSafely and readEvents, and
 * each matching event goes out through publishProgress as ten strings to onProgressUpdate, which
 * unpacks them in addPick and hands them to the activity. onPostExecute closes the progress dialog
 * and, when the activity's pickCount is zero, blanks the table headings and shows a nothing-found
 * dialog. The progress dialog field is shared state: it is set in onPreExecute and needed later by
 * showNothingFound.
 */
package com.belriria.winningsportspicks;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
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

class NbaBasketballTask extends AsyncTask<Object, String, Integer> {
	
	/**
	 * Screen that receives the game rows and whose heading views are blanked when nothing is
	 * found.
	 */
	final NBABasketball activity;
	/**
	 * Set in onPreExecute on the UI thread and dismissed in showNothingFound; it stays null until
	 * onPreExecute has run.
	 */
	ProgressDialog progressDialog;

    NbaBasketballTask(NBABasketball activity) {
        this.activity = activity;
    }

    /**
     * Opens the feed stream and attaches it to a new pull parser; on a factory, parser or network
     * failure it logs and returns null, so the caller must handle a null parser.
     */
    private XmlPullParser openFeed() {

        try {

            URL url = new URL("http://livelines.betonline.com/sys/LineXML/LiveLineObjXml.asp?sport=Basketball");

			XmlPullParser parser;
			XmlPullParserFactory factory;

			factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
			// A null encoding tells the parser to work out the encoding from the stream itself.
			parser.setInput(url.openStream(), null);
			return parser;
		} catch (XmlPullParserException e) {
			Log.e("Tag", "XmlPullParserException", e);
		} catch (IOException e) {
			Log.e("Tag", "XmlPullParserException", e);
		}
		return null;
	}


	/**
	 * Guards readEvents: a null parser or any parse or read error yields 0 games instead of an
	 * exception, so doInBackground returns a count in every case.
	 */
	private int parseSafely(XmlPullParser parser) {
		try{
			if(parser != null) {
				return readEvents(parser);
			}
		} catch (XmlPullParserException e){
			Log.e("Tag", "Pull Parser failure", e);
		} catch (IOException e){
			Log.e("Tag", "IO Exception parsing XML", e);
		}
		return 0;
	}

	/**
	 * Walks the parser events once, keeping the fields of the current event in locals and
	 * publishing them when a closing event tag passes the league and period checks; returns how
	 * many events were published.
	 */
	private int readEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
		int nodeType;
		int totalGames = 0;
		Boolean isCorrectLeague = false;
		Boolean isCorrectPeriod = false;
		String time = "";
		String gameTime = "";
		String team1 = "";
		String team2 = "";
		String spreadAdjustmentTeam1 = "";
		String spreadAdjustmentTeam2 = "";
		String total = ""; 
		String overAdjust = "";
		String underAdjust = "";
		String team1spread = "";
		String team2spread = "";
		String period = "";
		
		// Starting at -1 matches no case, so the first pass only advances the parser to its first
		// real event.
		nodeType = -1;

		while(nodeType != XmlPullParser.END_DOCUMENT){
			// Read before the switch; on START_TAG and END_TAG this is the element name.
			String name = parser.getName();
			switch(nodeType){
				case XmlPullParser.START_TAG:
					
					// Each handler steps onto the element's text with next() and reads it, and the
					// loop's own next() then lands on that element's END_TAG. For
					// <total_points>210.5</total_points> the text 210.5 is stored, and the END_TAG
					// that follows is not an event, so nothing is published.
					if(name.equals("event_datetimeGMT")){
						parser.next();
						time = parser.getText();

						// A new event's start time clears team1 so that the next participant name
						// is taken as the first team.
						team1 = "";
					}else if(name.equals("participant_name")){
						parser.next();
						// The first participant name after team1 is reset to "" fills team1; any
						// later one in the same event fills team2.
						if(team1 == ""){
							team1 = parser.getText();
						}else{
							team2 = parser.getText();
						}
					}else if(name.equals("spread_visiting")){
						parser.next();
						team1spread = parser.getText();
					}else if(name.equals("spread_home")){
						parser.next();
						team2spread = parser.getText();
					}else if(name.equals("spread_adjust_visiting")){
						parser.next();
						spreadAdjustmentTeam1 = parser.getText();
					}else if(name.equals("spread_adjust_home")){
						parser.next();
						spreadAdjustmentTeam2 = parser.getText();
					}else if(name.equals("total_points")){
						parser.next();
						total = parser.getText();
					}else if(name.equals("over_adjust")){
						parser.next();
						overAdjust = parser.getText();
					}else if(name.equals("under_adjust")){
						parser.next();
						underAdjust = parser.getText();
					}else if(name.equals("period_description")){
						parser.next();
						period = parser.getText();
					}else if(name.equals("league")){
						parser.next();
						// Only this league text, in any letter case, marks the current event as
						// wanted; any other league, including college basketball from the same
						// feed, also clears team1 so its names don't carry into the next event.
						if("NBA Basketball".equalsIgnoreCase(parser.getText())){
							isCorrectLeague = true;
						}else{
							isCorrectLeague = false;
							team1 = "";
						}
					}
					break;
				case XmlPullParser.END_TAG:
					
					// Re-evaluated at every END_TAG from the latest period_description; period is
					// never reset between events, so it carries over until a new one is read. A
					// missing, empty or "Game" period counts as the full game, while a period such
					// as "1st Half" makes the event be skipped.
					if(period == null || period.equalsIgnoreCase("Game") || period.equalsIgnoreCase("")){
						isCorrectPeriod = true;
					}else{
						isCorrectPeriod = false;
					}

					// An event is published only when its closing tag is reached with both flags
					// true.
					if(parser.getName().equals("event") && isCorrectLeague == true && isCorrectPeriod == true){
						totalGames += 1; 
						gameTime = time;
						// The ten values go out in this fixed order, with team2spread before
						// team1spread; addPick reads them back by the same positions, so both
						// places must change together.
						publishProgress(gameTime, team1, team2, spreadAdjustmentTeam1, spreadAdjustmentTeam2, total, overAdjust, underAdjust, team2spread, team1spread);
						// Cleared so that the next event's first participant fills team1 again.
						team1 = "";
					}
			}
			nodeType = parser.next();
		}
		// With no games, an empty update still reaches onProgressUpdate; addPick ignores it
		// because its length is not 10.
		if(totalGames == 0)
			publishProgress();
		return totalGames;
	}

	//This is what we do in the background
	@Override
	protected Integer doInBackground(Object... params) {
		// Runs on the worker thread; a null parser from openFeed makes parseSafely return 0.
		XmlPullParser parser = openFeed();

		return parseSafely(parser);
	} 

	//This gets executed before the background stuff
	@Override
	protected void onPreExecute() {
		// Shown on the UI thread before the background work starts, so showNothingFound has a
		// dialog to dismiss.
		progressDialog = ProgressDialog.show(activity, "", "Loading data. Please wait...");
	}

	//After the background finishes
	@Override
	protected void onPostExecute(Integer result) {
        showNothingFound(result);
	}

    /**
     * Closes the progress dialog, then decides from the activity's pickCount, not from result,
     * whether to show the nothing-found dialog. With nothing counted, the three table headings are
     * emptied and a dialog showing the HTML nothingFound string in black text is opened, closed by
     * its OK button.
     */
    protected void showNothingFound(Integer result) {
        progressDialog.dismiss();
        if (activity.pickCount == 0) {
            //No picks found
            final Dialog dialog = new Dialog(activity.context);
            dialog.setContentView(R.layout.dialog_nothingfound);
            dialog.setTitle("No Picks Found!");

            TextView picksTitle = (TextView) activity.findViewById(R.id.textViewNbabasketballPicksTitle);
            TextView oddsTitle = (TextView) activity.findViewById(R.id.nbabasketballOddsTitle);
            TextView gameTitle = (TextView) activity.findViewById(R.id.textViewNbabasketballGameTitle);
            picksTitle.setText("");
            oddsTitle.setText("");
            gameTitle.setText("");

            TextView myMsg = (TextView) dialog.findViewById(R.id.nothingFoundText);
            Resources res = activity.getResources();
            myMsg.setText(Html.fromHtml(res.getString(R.string.nothingFound)));
            myMsg.setTextColor(Color.parseColor("#000000"));

            Button button = (Button) dialog.findViewById(R.id.buttonOKnothingFound);
            // if button is clicked, close the custom dialog
            button.setOnClickListener(new NbaNothingFoundDismissListener(this,dialog));
            dialog.show();

        }
    }

	/**
	 * Runs on the UI thread through onProgressUpdate; it unpacks a ten-value update into named
	 * fields by position and passes them to activity.addGameRow. An update of any other length,
	 * such as the empty one sent when no games are found, adds no row.
	 */
	protected void addPick(String... values){
		String time = "";
		String team1 = "";
		String team2 = "";
		String spreadAdjustmentTeam1 = "";
		String spreadAdjustmentTeam2 = "";
		String total = "";
		String overAdjust = "";
		String underAdjust = "";
		String team1spread = "";
		String team2spread = "";
		
		//Turn the array into the values again
		if(values.length == 10){
			time = values[0];
			team1 = values[1];
			team2 = values[2];
			spreadAdjustmentTeam1 = values[3];
			spreadAdjustmentTeam2 = values[4];
			total = values[5];
			overAdjust = values[6];
			underAdjust = values[7];
			team2spread = values[8];
			team1spread = values[9];

			//This is where the actual update logic is
			activity.addGameRow(time, team1, team2, spreadAdjustmentTeam1, spreadAdjustmentTeam2, total, overAdjust, underAdjust, team2spread, team1spread);		
		}
		
		super.onProgressUpdate(values);
	} 

	//When the publish is called in the background and it executes this
	@Override
	protected void onProgressUpdate(String... values) { 
		// Receives every publishProgress call from readEvents, delivered on the UI thread.
		addPick(values);
	}
}
