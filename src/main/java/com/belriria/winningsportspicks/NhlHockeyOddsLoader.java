/*
 * Downloads a hockey odds XML feed in the background and adds one pick row to the NHLHockey
 * activity for each full-game event in the NHL Hockey league. onPreExecute shows a progress
 * dialog. doInBackground then opens the feed with openNhlFeed and parses it with readNhlGames
 * through parseNhlFeed. Each qualifying event is published as eight strings, which
 * onProgressUpdate passes to addNhlPicks on the UI thread. onPostExecute closes the progress
 * dialog and, when the activity's resultCount is zero, blanks the heading labels and shows a "No
 * Picks Found!" dialog.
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

class NhlHockeyOddsLoader extends AsyncTask<Object, String, Integer>
{

  /**
   * Created in onPreExecute and dismissed in onPostExecute; it stays null until the task is
   * executed.
   */
  ProgressDialog progressDialog;
  final NHLHockey hockey;

  NhlHockeyOddsLoader(NHLHockey hockey)
  {
    this.hockey = hockey;
  }

  /**
   * Returns the event count from readNhlGames, or 0 when the parser is null or parsing throws;
   * exceptions are logged, not rethrown.
   */
  private int parseNhlFeed(XmlPullParser parser)
  {
    int returned = 0;
    if (parser != null)
    {
      try
      {
        returned = readNhlGames(parser);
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
   * logged and gives null, which parseNhlFeed turns into 0.
   */
  private XmlPullParser openNhlFeed()
  {
    try
    {
      URL xmlFeedUrl = new URL("http://livelines.betonline.com/sys/LineXML/LiveLineObjXml.asp?sport=Hockey");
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

  private int readNhlGames(XmlPullParser parser) throws IOException, XmlPullParserException
  {
    // -1 matches no case, so the first pass only advances onto the first real event.
    int eventType = -1;
    int gameCount = 0;
    // Set by each league element and read when an event closes, so an event counts only if the
    // league read last before its closing tag is NHL Hockey.
    Boolean insideNhlHockeyLeague = false;
    String participantHome = "";
    String participantAway = "";
    String eventDateTime = "";
    String awayMoneyline = "";
    String homeMoneyline = "";
    String totalPoints = "";
    String overAdjust = "";
    String underAdjust = "";
    // Never cleared, so it holds the most recent period_description; an event without one is
    // judged by the previous value.
    String period = "";

    while (eventType != XmlPullParser.END_DOCUMENT)
    {
      String name = parser.getName();
      switch (eventType)
      {
        case XmlPullParser.START_TAG:
        {
          // A datetime starts a new event, so clearing the away team and away moneyline makes the
          // next participant_name and moneyline fill the away slots.
          if (name.equals("event_datetimeGMT"))
          {
            eventType = parser.next();
            eventDateTime = parser.getText();
            participantAway = "";
            awayMoneyline = "";
          } else
          {
            if (name.equals("participant_name"))
            {
              // Example: after a datetime, names A then B give away A and home B; a third name
              // would overwrite home.
              eventType = parser.next();
              // the first participant of an event is taken as the away team
              if (participantAway == "")
              {
                participantAway = parser.getText();
              }
              else
              {
                participantHome = parser.getText();
              }

            } else
            {
              if (name.equals("moneyline"))
              {
                // Example: moneylines -150 then +130 give away -150 and home +130. homeMoneyline
                // is not cleared between events, so it keeps its value until another second
                // moneyline arrives.
                eventType = parser.next();
                // the first moneyline of an event is taken as the away line
                if (awayMoneyline == "")
                {
                  awayMoneyline = parser.getText();
                }
                else
                {
                  homeMoneyline = parser.getText();
                }

              }
              else
              {
                if (name.equals("total_points"))
                {
                  eventType = parser.next();
                  totalPoints = parser.getText();
                }
                else
                {
                  if (name.equals("over_adjust"))
                  {
                    eventType = parser.next();
                    overAdjust = parser.getText();
                  }
                  else
                  {
                    if (name.equals("under_adjust"))
                    {
                      eventType = parser.next();
                      underAdjust = parser.getText();
                    }
                    else
                    {
                      if (name.equals("period_description"))
                      {
                        eventType = parser.next();
                        period = parser.getText();
                      }
                      else
                      {
                        if (name.equals("league"))
                        {
                          eventType = parser.next();
                          String league = parser.getText();
                          // Matches the league text NHL Hockey ignoring case; any other league
                          // also clears the away team.
                          if ("NHL Hockey".equalsIgnoreCase(league))
                          {
                            insideNhlHockeyLeague = true;
                          }
                          else
                          {
                            insideNhlHockeyLeague = false;
                            participantAway = "";
                          }
                        }
                      }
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
          Boolean parseIntoTable = false;
          // A missing, empty or "Game" period marks a full-game line; any other period text keeps
          // the event out of the table.
          if (period == null || period.equalsIgnoreCase("Game") || period.equalsIgnoreCase(""))
          {
            parseIntoTable = true;
          }
          // Evaluated on every closing tag, but only a closing event tag inside an NHL league with
          // a full-game period publishes.
          if (name.equals("event") && (insideNhlHockeyLeague) && (parseIntoTable))
          {
            gameCount += 1;
            // Home moneyline goes before away moneyline; onProgressUpdate reads index 6 as home
            // and 7 as away, so both must change together.
            publishProgress(eventDateTime, participantAway, participantHome, totalPoints, overAdjust, underAdjust, homeMoneyline, awayMoneyline);
            // Clearing the away team makes the next event's first participant the away team again.
            participantAway = "";
          }
          break;
        }
      }
      eventType = parser.next();
    }
    // With no qualifying events an empty publish is sent; onProgressUpdate ignores it because it
    // handles only eight values.
    if (gameCount == 0)
    {
      publishProgress();
    }
    return gameCount;
  }

  @Override
  protected Integer doInBackground(Object... params)
  {
    // Runs off the UI thread; a failed open gives a null parser and a result of 0.
    XmlPullParser xpp = openNhlFeed();
    return parseNhlFeed(xpp);
  }

  @Override
  protected void onProgressUpdate(String... values)
  {
    // Eight values make one event; any other length, including the empty publish, adds nothing.
    if (values.length == 8)
    {
      String pickDate = values[0];
      String pickAway = values[1];
      String pickHome = values[2];
      String pickTotalPoints = values[3];
      String pickOverAdjust = values[4];
      String pickUnderAdjust = values[5];
      String pickHomeMoneyline = values[6];
      String pickAwayMoneyline = values[7];
      hockey.addNhlPicks(pickDate, pickAway, pickHome, pickTotalPoints, pickOverAdjust, pickUnderAdjust, pickHomeMoneyline, pickAwayMoneyline);
    }
    super.onProgressUpdate(values);
  }

  @Override
  protected void onPreExecute()
  {

    // Uses the activity as the dialog's context; the returned dialog is kept so onPostExecute can
    // close it.
    progressDialog = ProgressDialog.show(hockey, "", "Loading data. Please wait...");
  }

  @Override
  protected void onPostExecute(final Integer result)
  {
    progressDialog.dismiss();

    // Decides on the activity's resultCount field, not on result, which this method does not read.
    if (hockey.resultCount == 0)
    {
      final Dialog dialog = new Dialog(hockey.context);
      dialog.setContentView(R.layout.dialog_nothingfound);
      dialog.setTitle("No Picks Found!");

      // The three heading labels are blanked, so no titles are left when there is nothing to list.
      TextView pickTitleTextView = (TextView) hockey.findViewById(R.id.textViewNhlhockeyPicksTitle);
      TextView oddsTitleTextView = (TextView) hockey.findViewById(R.id.nhlhockeyOddsTitle);
      TextView gameTitleTextView = (TextView) hockey.findViewById(R.id.textViewNhlhockeyGameTitle);

      pickTitleTextView.setText("");
      oddsTitleTextView.setText("");
      gameTitleTextView.setText("");
      
      TextView text = (TextView) dialog.findViewById(R.id.nothingFoundText);
      // The message resource is passed through Html.fromHtml, so markup in it is rendered rather
      // than shown as text.
      text.setText(Html.fromHtml(hockey.getResources().getString(R.string.nothingFound)));
      text.setTextColor(Color.parseColor("#000000"));

      Button OKButton = (Button) dialog.findViewById(R.id.buttonOKnothingFound);
      // The listener only dismisses this dialog; the hockey activity stays open.
      OKButton.setOnClickListener(new NhlNothingFoundDismissListener(this, dialog));

      dialog.show();
    }
  }
}
