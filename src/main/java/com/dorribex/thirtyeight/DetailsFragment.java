/*
 * Shows the estimated travel time along a fixed route in one of two directions, using data fetched
 * from a routing service. onCreateView restores the saved direction and passes it to setDirection,
 * which sets the from/to labels, starts queryTravelTime and saves the choice. The reverse button
 * and pull-to-refresh both lead back to that same query. queryTravelTime sends an asynchronous GET
 * behind a modal progress dialog, and its handler adds up the per-segment crossTime seconds into
 * whole minutes and colours a circle by that total. Button taps, refreshes and request failures
 * are also sent as analytics events.
 */
package com.dorribex.thirtyeight;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.parse.ParseAnalytics;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself in onCreateView as the reverse button's click listener and as the swipe
 * container's refresh listener.
 */
public class DetailsFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The two request URLs differ only in having their from and to coordinates swapped; each asks
     * for up to three paths as JSON.
     */
    private static final String TO_SHAAR_HAGAI_URL = "https://www.waze.com/il-RoutingManager/routingRequest?from=x%3A34.98514652252197+y%3A31.756707126186207&to=x%3A35.01737594604492+y%3A31.805700910799263&at=0&returnJSON=true&returnInstructions=true&timeout=60000&nPaths=3&clientVersion=4.0.0&options=AVOID_TRAILS%3At%2CALLOW_UTURNS%3At";
    private static final String TO_BEIT_SHEMESH_URL = "https://www.waze.com/il-RoutingManager/routingRequest?from=x%3A35.01737594604492+y%3A31.805700910799263&to=x%3A34.98514652252197+y%3A31.756707126186207&at=0&returnJSON=true&returnInstructions=true&timeout=60000&nPaths=3&clientVersion=4.0.0&options=AVOID_TRAILS%3At%2CALLOW_UTURNS%3At";

    /**
     * Holds the last total in whole minutes and changes only when a response yields a results
     * array.
     */
    Integer totalMinutes = 0;
    /**
     * Stored under PREF_DIRECTION as the constant's name, so that RouteDirection.valueOf can
     * restore it.
     */
    RouteDirection mDirection;
    TextView fromTextView;
    TextView toTextView;
    ImageButton reverseDirectionButton;
    RelativeLayout travelTimeCircle;
    private TextView travelTimeTextView;
    ProgressDialog mDialog;
    SharedPreferences mSharedPreferences;
    private static final String PREFS = "prefs";
    private static final String PREF_DIRECTION = "direction";

    SwipeRefreshLayout swipeLayout;

    private enum RouteDirection {
        TO_SHAAR_HAGAI, TO_BEIT_SHEMESH
    }

    public DetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_details, container, false);

        // Preferences must be loaded before setDirection runs, because setDirection writes through
        // mSharedPreferences.
        mSharedPreferences = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String direction = mSharedPreferences.getString(PREF_DIRECTION, "");
        if (direction != "") {
            // valueOf throws if the stored text matches no constant; setDirection only ever stores
            // mDirection.toString().
            mDirection = RouteDirection.valueOf(direction);
        } else {
            mDirection = RouteDirection.TO_BEIT_SHEMESH;
        }

        swipeLayout = rootView.findViewById(R.id.swipe_container);

        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // These views must be bound before setDirection is called below, because it writes the
        // from and to labels.
        travelTimeTextView = rootView.findViewById(R.id.travel_time);
        fromTextView = rootView.findViewById(R.id.from_text);
        toTextView = rootView.findViewById(R.id.to_text);
        reverseDirectionButton = rootView.findViewById(R.id.reverse_direction_button);
        reverseDirectionButton.setOnClickListener(this);

        mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage("Updating travel time");
        // Not cancelable, so the back key cannot hide the dialog while a request is pending; only
        // the handlers or onConfigurationChanged dismiss it.
        mDialog.setCancelable(false);

        travelTimeCircle = rootView.findViewById(R.id.travel_time_circle);

        // Called last because it needs the views, the dialog and the preferences set up above; it
        // also sends the first query.
        setDirection(mDirection);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        reverseDirection();

        HashMap<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("EventName", "Reverse Button is Clicked");
        ParseAnalytics.trackEventInBackground("Reverse_Button_Click", dimensions);
    }

    @Override
    public void onRefresh() {
        // Hides the swipe spinner at once and leaves progress display to mDialog, which
        // queryTravelTime shows.
        swipeLayout.setRefreshing(false);
        queryTravelTime();

        HashMap<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("EventName", "Pull Refresh Event");
        ParseAnalytics.trackEventInBackground("Refresh Event", dimensions);
    }

    /**
     * Only flips the value; setDirection then re-queries and saves the new direction.
     */
    private void reverseDirection() {
        switch (mDirection) {
            case TO_SHAAR_HAGAI:
                setDirection(RouteDirection.TO_BEIT_SHEMESH);
                break;
            case TO_BEIT_SHEMESH:
                setDirection(RouteDirection.TO_SHAAR_HAGAI);
                break;
        }
    }

    private void setDirection(RouteDirection direction) {
        mDirection = direction;
        switch (mDirection) {
            case TO_SHAAR_HAGAI:
                fromTextView.setText(getString(R.string.beit_shemesh));
                toTextView.setText(getString(R.string.shaar_hagai));
                queryTravelTime();
                break;

            case TO_BEIT_SHEMESH:
                fromTextView.setText(getString(R.string.shaar_hagai));
                toTextView.setText(getString(R.string.beit_shemesh));
                queryTravelTime();
                break;

        }
        // commit writes synchronously; this runs on every direction change, including the initial
        // one from onCreateView.
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(PREF_DIRECTION, mDirection.toString());
        e.commit();
    }

    private void queryTravelTime() {
        String url =
                mDirection == RouteDirection.TO_SHAAR_HAGAI
                        ? TO_SHAAR_HAGAI_URL : TO_BEIT_SHEMESH_URL;
        // The waze.server setting points the request at another host.
        url = url.replace("https://www.waze.com", System.getProperty("waze.server", "https://www.waze.com"));
        AsyncHttpClient client = new AsyncHttpClient();
        // Shown before the request starts, and dismissed by onSuccess and onFailure while attached.
        mDialog.show();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // A detached fragment's dialog window and views are gone.
                if (!isAdded()) {
                    return;
                }
                mDialog.dismiss();
                JSONArray results = null;
                // Counts seconds; it is reset on each response, so totals never carry over between
                // queries.
                Integer totalSegmentSeconds = 0;

                // Handles two response shapes: one with an alternatives array, whose matching
                // entry holds the results, and one with the results directly under response. If no
                // route name matches or a JSONException occurs, results stays null.
                if (response.has("alternatives")) {
                    try {
                        JSONArray alternatives = response.getJSONArray("alternatives");
                        // Pick the first alternative route whose name starts with "38"
                        for (int i = 0; i < alternatives.length(); i++) {
                            JSONObject alternative = alternatives.getJSONObject(i);

                            String routeName = alternative.getJSONObject("response")
                                    .getString("routeName");
                            if (routeName.startsWith("38")) {
                                results = alternative.getJSONObject("response")
                                        .getJSONArray("results");
                                break;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        results = response.getJSONObject("response").getJSONArray("results");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // When results is null, the text and the circle keep whatever values they had from
                // the previous response.
                if (results != null) {
                    for (int i = 0; i < results.length(); i++) {

                        JSONObject result = null;
                        try {
                            result = results.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An element that is not an object, or that has no crossTime, adds "0"
                        // seconds to the total.
                        String crossTime = "0";
                        if (result != null) {
                            try {
                                crossTime = result.getString("crossTime");
                                result.getString("segmentId");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        totalSegmentSeconds += Integer.parseInt(crossTime);
                    }

                    // Integer division truncates the result: segments of 200, 250 and 100 seconds
                    // sum to 550, and 550 / 60 gives 9 minutes.
                    totalMinutes = totalSegmentSeconds / 60;

                    travelTimeTextView.setText(totalMinutes.toString());

                    // Under 8 minutes shows light, 8 to 14 shows medium, and 15 or more shows
                    // heavy; for example, 9 minutes gives medium.
                    if (totalMinutes < 8) {
                        travelTimeCircle.setBackground(getResources().
                                getDrawable(R.drawable.light));
                    } else if (totalMinutes < 15) {
                        travelTimeCircle.setBackground(getResources().
                                getDrawable(R.drawable.medium));
                    } else {
                        travelTimeCircle.setBackground(getResources()
                                .getDrawable(R.drawable.heavy));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
                // The dialog and toast need an attached activity, but the analytics event and the
                // log entry below are sent whether or not the fragment is attached.
                if (isAdded()) {
                    mDialog.dismiss();
                    Toast.makeText(getActivity().getApplicationContext(),
                            "A network error has occurred. Please check your Internet connection",
                            Toast.LENGTH_LONG).show();
                }

                HashMap<String, String> dimensions = new HashMap<String, String>();
                // Analytics dimensions are string pairs, so the numeric status code is turned into
                // text.
                dimensions.put("StatusCode", new Integer(statusCode).toString());
                dimensions.put("ErrorMessage", e.getMessage());
                ParseAnalytics.trackEventInBackground("Error Event", dimensions);

                Log.e("38 log", statusCode + " " + e.getMessage());
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the progress dialog on any configuration change, even while a request is still
        // pending; that request's handler later updates the views and calls dismiss again.
        mDialog.dismiss();
    }
}
