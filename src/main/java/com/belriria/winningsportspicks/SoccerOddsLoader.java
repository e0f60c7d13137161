/*
 * Downloads a soccer odds XML feed in the background and adds one pick row per Game element to the
 * Soccer activity, with away, tie and home money lines. onPreExecute shows a progress dialog.
 * doInBackground then opens the feed with openSoccerFeed and parses it through parseSoccerFeed and
 * readSoccerGames. Each game is published as six strings, which onProgressUpdate passes to
 * addSoccerPicks on the UI thread. onPostExecute closes the progress dialog and, when the
 * activity's resultCount is zero, blanks the headings and shows a "No Picks Found!" dialog.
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

class SoccerOddsLoader extends AsyncTask<Object, String, Integer>
{

  /**
   * Created in onPreExecute and dismissed in onPostExecute; it stays null until the task is
   * executed.
   */
  ProgressDialog progressDialog;
  final Soccer soccer;

  SoccerOddsLoader(Soccer soccer)
  {
    this.soccer = soccer;
  }

  /**
   * Returns the game count, or 0 when the parser is null or parsing throws; errors are logged
   * only, and games published before a failure are not withdrawn.
   */
  private int parseSoccerFeed(XmlPullParser parser)
  {
    int returned = 0;
    if (parser != null)
    {
      try
      {
        returned = readSoccerGames(parser);
      }
      catch (XmlPullParserException e)
      {
        Log.e("Tag", "Pull Parser failure", e);
      }
      catch (IOException e)
      {
        Log.e("Tag", "IO Exception parsing XML", e);
      }
    }
    return returned;
  }

  /**
   * Opens the feed stream on a new pull parser with encoding detection; any parser or I/O error is
   * logged and gives null, which parseSoccerFeed turns into 0.
   */
  private XmlPullParser openSoccerFeed()
  {
    try
    {
      URL xmlFeedUrl = new URL("http://www.bestecasino.com/lines/cgi/lines.cgi?tem=parse&sport=180&ct=text/xml&type=");
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser xpp = factory.newPullParser();

      xpp.setInput(xmlFeedUrl.openStream(), null);
      return xpp;
    }
    catch (XmlPullParserException e)
    {
      Log.e("Tag", "XmlPullParserException", e);
    }
    catch (IOException e)
    {
      Log.e("Tag", "XmlPullParserException", e);
    }
    return null;
  }

  /**
   * Values are cleared after each game, so a Game missing a tag leaves that value empty.
   */
  private int readSoccerGames(XmlPullParser parser) throws IOException, XmlPullParserException
  {
    // -1 matches no case and is not END_DOCUMENT, so the first pass only advances onto the first
    // real event.
    int eventType = -1;
    int gameCount = 0;
    String gameDate = "";
    String awayTeam = "";
    String homeTeam = "";
    String awayTeamMoneyLine = "";
    String tieMoneyLine = "";
    String homeTeamMoneyLine = "";

    while (eventType != XmlPullParser.END_DOCUMENT)
    {
      String name = parser.getName();
      switch (eventType)
      {
        case XmlPullParser.START_TAG:
        {
          if (name.equals("Date"))
          {
            // Stepping to the text event consumes it, so the loop's closing parser.next() lands on
            // this element's end tag. Example: <Date>x</Date> stores x and the next pass sees
            // END_TAG Date.
            eventType = parser.next();
            gameDate = parser.getText();
          } else
          {
            if (name.equals("AwayTeam"))
            {
              eventType = parser.next();
              awayTeam = parser.getText();
            } else
            {
              if (name.equals("HomeTeam"))
              {
                eventType = parser.next();
                homeTeam = parser.getText();
              } else
              {
                if (name.equals("AwayTeamMoneyLine"))
                {
                  eventType = parser.next();
                  awayTeamMoneyLine = parser.getText();
                } else
                {
                  if (name.equals("TieMoneyLine"))
                  {
                    eventType = parser.next();
                    tieMoneyLine = parser.getText();
                  } else
                  {
                    // Last name checked; other start tags, including Game, are passed over.
                    if (name.equals("HomeTeamMoneyLine"))
                    {
                      eventType = parser.next();
                      homeTeamMoneyLine = parser.getText();
                    }
                  }
                }
              }
            }
          }

          break;
        }
        case XmlPullParser.END_TAG:
        {
          // Only the closing Game tag publishes; the value elements' closing tags are ignored.
          if (name.equals("Game"))
          {
            gameCount += 1;
            // The order is the contract with onProgressUpdate, which reads the six positions by
            // index: date, away, home, away line, tie line, home line.
            publishProgress(gameDate, awayTeam, homeTeam, awayTeamMoneyLine, tieMoneyLine, homeTeamMoneyLine);
            // Cleared for the next game, so a tag that game lacks stays empty.
            gameDate = awayTeam = homeTeam = awayTeamMoneyLine = tieMoneyLine = homeTeamMoneyLine = "";
          }
          break;
        }
      }
      eventType = parser.next();
    }
    // Unlike the other sports' loaders, no empty publish is sent when gameCount is 0.
    return gameCount;
  }

  @Override
  protected Integer doInBackground(Object... params)
  {
    // Runs off the UI thread; a failed open gives a null parser and a result of 0.
    XmlPullParser xpp = openSoccerFeed();
    return parseSoccerFeed(xpp);
  }

  @Override
  protected void onProgressUpdate(String... values)
  {
    // Six values make one game; arrays of any other length add nothing.
    if (values.length == 6)
    {
      String pickDate = values[0];
      String pickAway = values[1];
      String pickHome = values[2];
      String pickAwayMoneyline = values[3];
      String pickTieMoneyline = values[4];
      String pickHomeMoneyline = values[5];
      soccer.addSoccerPicks(pickDate, pickAway, pickHome, pickAwayMoneyline, pickTieMoneyline, pickHomeMoneyline);
    }
    super.onProgressUpdate(values);
  }

  @Override
  protected void onPreExecute()
  {

    // Uses the activity as the dialog's context; the returned dialog is kept so onPostExecute can
    // close it.
    progressDialog = ProgressDialog.show(soccer, "", "Loading data. Please wait...");
  }

  @Override
  protected void onPostExecute(final Integer result)
  {
    progressDialog.dismiss();

    // Decides on the activity's resultCount field, not on result, which this method does not read.
    if (soccer.resultCount == 0)
    {
      final Dialog dialog = new Dialog(soccer.context);
      dialog.setContentView(R.layout.dialog_nothingfound);
      dialog.setTitle("No Picks Found!");

      // The three heading labels are blanked, so no titles are left when there is nothing to list.
      TextView pickTitleTextView = (TextView) soccer.findViewById(R.id.textViewSoccerPicksTitle);
      TextView oddsTitleTextView = (TextView) soccer.findViewById(R.id.soccerOddsTitle);
      TextView gameTitleTextView = (TextView) soccer.findViewById(R.id.textViewSoccerGameTitle);

      pickTitleTextView.setText("");
      oddsTitleTextView.setText("");
      gameTitleTextView.setText("");

      TextView text = (TextView) dialog.findViewById(R.id.nothingFoundText);
      // The message resource is passed through Html.fromHtml, so markup in it is rendered rather
      // than shown as text.
      text.setText(Html.fromHtml(soccer.getResources().getString(R.string.nothingFound)));
      text.setTextColor(Color.parseColor("#000000"));

      Button OKButton = (Button) dialog.findViewById(R.id.buttonOKnothingFound);
      // The listener only dismisses this dialog; the soccer activity stays open.
      OKButton.setOnClickListener(new SoccerNothingFoundDismissListener(this, dialog));

      dialog.show();
    }
  }
}
