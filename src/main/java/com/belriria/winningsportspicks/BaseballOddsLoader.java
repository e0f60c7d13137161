/*
 * Downloads a baseball odds XML feed on a background thread and adds one row to the
 * MajorLeagueBaseball activity for each Game element. When the activity reports no games, it shows
 * a "No Picks Found!" dialog. onPreExecute shows a progress dialog on the UI thread.
 * doInBackground then opens the feed with openBaseballFeed and hands the parser to
 * parseBaseballFeed, which runs readBaseballGames. Each finished game is published as eleven
 * strings, which onProgressUpdate unpacks on the UI thread and passes to addGameRow in the same
 * order. onPostExecute dismisses the progress dialog, so it relies on onPreExecute having created
 * it.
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

class BaseballOddsLoader extends AsyncTask<Object, String, Integer>
{

  /**
   * Created in onPreExecute and dismissed in onPostExecute; it stays null until the task is
   * executed.
   */
  ProgressDialog progressDialog;
  final MajorLeagueBaseball baseball;

  BaseballOddsLoader(MajorLeagueBaseball baseball)
  {
    this.baseball = baseball;
  }

  /**
   * Returns the number of games read, or 0 when the feed could not be opened (null parser) or
   * parsing throws. Errors are only logged, so games published before a failure are not withdrawn.
   */
  private int parseBaseballFeed(XmlPullParser parser)
  {
    int returned = 0;
    if (parser != null)
    {
      try
      {
        returned = readBaseballGames(parser);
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
   * Opens a stream on the feed URL and attaches it to a new pull parser; the null encoding lets
   * the parser detect it from the stream. Any parser or I/O error is logged and null is returned,
   * which parseBaseballFeed turns into zero games.
   */
  private XmlPullParser openBaseballFeed()
  {
    try
    {
      URL xmlFeedUrl = new URL("http://www.bestecasino.com/lines/cgi/lines.cgi?tem=parse&sport=204&ct=text/xml&type=");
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
   * Fields are cleared after each game, so a missing tag leaves that field empty.
   */
  private int readBaseballGames(XmlPullParser parser) throws IOException, XmlPullParserException
  {
    // -1 matches no case and is not END_DOCUMENT, so the first pass skips the switch and just
    // advances to the first real event.
    int eventType = -1;
    int gameCount = 0;
    String gameDate = "";
    String awayTeam = "";
    String homeTeam = "";
    String total = "";
    String overPrice = "";
    String underPrice = "";
    String line = "";
    String awayTeamPrice = "";
    String homeTeamPrice = "";
    String awayTeamMoneyLine = "";
    String homeTeamMoneyLine = "";

    while (eventType != XmlPullParser.END_DOCUMENT)
    {
      // Read before the switch; for START_TAG and END_TAG events this is the element name the
      // branches compare against.
      String name = parser.getName();
      switch (eventType)
      {
        case XmlPullParser.START_TAG:
        {
          if (name.equals("Date"))
          {
            // Stepping to the text event consumes it, so the parser.next() at the loop's end lands
            // on this element's closing tag. Example: <Date>x</Date> gives START_TAG, then TEXT
            // "x" read here, then END_TAG Date on the following pass.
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
                if (name.equals("Total"))
                {
                  eventType = parser.next();
                  total = parser.getText();
                } else
                {
                  if (name.equals("OverPrice"))
                  {
                    eventType = parser.next();
                    overPrice = parser.getText();
                  } else
                  {
                    if (name.equals("UnderPrice"))
                    {
                      eventType = parser.next();
                      underPrice = parser.getText();
                    } else
                    {
                      if (name.equals("Line"))
                      {
                        eventType = parser.next();
                        line = parser.getText();
                      } else
                      {
                        if (name.equals("AwayTeamPrice"))
                        {
                          eventType = parser.next();
                          awayTeamPrice = parser.getText();
                        } else
                        {
                          if (name.equals("HomeTeamPrice"))
                          {
                            eventType = parser.next();
                            homeTeamPrice = parser.getText();
                          } else
                          {
                            if (name.equals("AwayTeamMoneyLine"))
                            {
                              eventType = parser.next();
                              awayTeamMoneyLine = parser.getText();
                            } else
                            {
                              // Last name checked; any other start tag, including Game itself, is
                              // passed over and its children are handled on later passes.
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
                  }
                }
              }
            }
          }

          break;
        }
        case XmlPullParser.END_TAG:
        {
          // Only the closing Game tag publishes; closing tags of the value elements are ignored,
          // so values gather until their Game ends.
          if (name.equals("Game"))
          {
            gameCount += 1;
            // The argument order is the contract with onProgressUpdate, which reads these eleven
            // positions by index.
            publishProgress(gameDate, awayTeam, homeTeam, total, overPrice, underPrice, line, awayTeamPrice, homeTeamPrice, awayTeamMoneyLine, homeTeamMoneyLine);
            // Cleared for the next game, so a tag that game lacks stays empty.
            gameDate = awayTeam = homeTeam = total = overPrice = underPrice = line = awayTeamPrice = homeTeamPrice = awayTeamMoneyLine = homeTeamMoneyLine = "";
          }
          break;
        }
      }
      eventType = parser.next();
    }
    // Reached only when the whole document was read without an exception, so an empty publish
    // means the feed parsed but held no Game element.
    if (gameCount == 0)
    {
      publishProgress();
    }
    return gameCount;
  }

  @Override
  protected Integer doInBackground(Object... params)
  {
    // Runs off the UI thread, so the network open and the parse never block it; a null parser from
    // a failed open yields 0.
    XmlPullParser xpp = openBaseballFeed();
    return parseBaseballFeed(xpp);
  }

  @Override
  protected void onProgressUpdate(String... values)
  {
    // An empty array comes only from the no-games publish in readBaseballGames.
    if (values.length == 0)
    {
      Log.i("Tag", "No data downloaded");
    }
    // Eleven values make one game; arrays of any other length add nothing.
    if (values.length == 11)
    {
      String pickDate = values[0];
      String pickAway = values[1];
      String pickHome = values[2];
      String pickTotal = values[3];
      String pickHeaderOverPrice = values[4];
      String pickHeaderUnderPrice = values[5];
      String pickLine = values[6];
      String pickHeaderAwayTeamPrice = values[7];
      String pickHeaderHomeTeamPrice = values[8];
      String pickHeaderAwayTeamMoneyLine = values[9];
      String pickHeaderHomeTeamMoneyLine = values[10];
      baseball.addGameRow(pickDate, pickAway, pickHome, pickTotal, pickHeaderOverPrice, pickHeaderUnderPrice, pickLine, pickHeaderAwayTeamPrice, pickHeaderHomeTeamPrice, pickHeaderAwayTeamMoneyLine, pickHeaderHomeTeamMoneyLine);
    }
    super.onProgressUpdate(values);
  }

  @Override
  protected void onPreExecute()
  {

    // Uses the activity as the dialog's context; the returned dialog is kept so onPostExecute can
    // close it.
    progressDialog = ProgressDialog.show(baseball, "", "Loading data. Please wait...");
  }

  @Override
  protected void onPostExecute(final Integer result)
  {
    progressDialog.dismiss();

    // Decides on the activity's gameCount field, not on result, which this method does not read.
    if (baseball.gameCount == 0)
    {
      final Dialog dialog = new Dialog(baseball.context);
      dialog.setContentView(R.layout.dialog_nothingfound);
      dialog.setTitle("No Picks Found!");

      // The three heading labels on the activity are blanked, so no column titles are left when
      // there is nothing to list.
      TextView pickTitleTextView = (TextView) baseball.findViewById(R.id.textViewPicksTitle);
      TextView oddsTitleTextView = (TextView) baseball.findViewById(R.id.majorLeagueBaseballOddsTitle);
      TextView gameTitleTextView = (TextView) baseball.findViewById(R.id.textViewGameTitle);

      pickTitleTextView.setText("");
      oddsTitleTextView.setText("");
      gameTitleTextView.setText("");

      TextView text = (TextView) dialog.findViewById(R.id.nothingFoundText);
      // The message comes from a string resource passed through Html.fromHtml, so markup in it is
      // rendered rather than shown as text.
      text.setText(Html.fromHtml(baseball.getResources().getString(R.string.nothingFound)));
      text.setTextColor(Color.parseColor("#000000"));

      Button OKButton = (Button) dialog.findViewById(R.id.buttonOKnothingFound);
      // The listener only dismisses this dialog; the baseball activity stays open.
      OKButton.setOnClickListener(new BaseballNothingFoundDismissListener(this, dialog));

      dialog.show();
    }
  }
}
