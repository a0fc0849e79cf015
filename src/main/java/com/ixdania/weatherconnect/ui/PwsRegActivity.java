/*
 * Registers a personal weather station with a remote signup service and passes the issued
 * credentials to the success screen. The user enters a neighborhood name and accepts the terms.
 * The location comes from typed coordinates, from GPS fixes through MyCurrentLocationListener, or
 * from an address that geocodeCall turns into coordinates. callServer then runs httpCall with
 * those coordinates plus the email and password that arrived as intent extras. On a "200" response
 * the account password, station id and station password go into the Globals singleton, where
 * PwsRegSuccess reads them.
 */
package com.ixdania.weatherconnect.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdania.weatherconnect.R;
import com.ixdania.weatherconnect.common.Constants;
import com.ixdania.weatherconnect.utils.Globals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class PwsRegActivity extends Activity {
    /**
     * Filled from the "email" extra in onCreate; stays empty when the intent carries no extras.
     */
    String EMAIL = "";
    /**
     * Sent as the password parameter. If extras exist but lack "pwd", Bundle.getString makes this
     * null and encodeParam sends the text "null".
     */
    String PWD = "no";
    /**
     * Status line for validation and error messages; httpCall's result handler looks it up again
     * before writing to it.
     */
    TextView textloc;
    /**
     * Kept so onDestroy can dismiss the GPS prompt.
     */
    AlertDialog alert;
    /**
     * Created on the first getloc call that has permission, then reused; onDestroy unregisters it.
     */
    LocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwsreg);
        textloc = findViewById(R.id.test_note);
        TextView htmlTextContainer = findViewById(R.id.ne);
        // The terms text is HTML; LinkMovementMethod makes its links respond to taps.
        htmlTextContainer.setText(Html.fromHtml(this.getString(R.string.wuTOS)));
        htmlTextContainer.setMovementMethod(LinkMovementMethod.getInstance());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            EMAIL = extras.getString("email");
            PWD = extras.getString("pwd");
        }
    }

    /**
     * Called only after a successful signup; finishing keeps Back from returning to the completed
     * form.
     */
    public void changeLayout() {
        Intent intent = new Intent(this, PwsRegSuccess.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissing a still-open dialog keeps its window from outliving the activity.
        if (alert != null) {
            alert.dismiss();
        }
        // GPS updates end with the screen.
        if (locationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    /**
     * Checks run in this order, and each failure writes a message to textloc and stops. The
     * neighborhood needs at least 2 characters ("A" fails, "AB" passes), then the terms box must
     * be checked. Only after both does the progress overlay appear.
     */
    public void httpfunction(View view) {
        EditText addr = findViewById(R.id.edit_address);
        EditText lat = findViewById(R.id.latbox);
        EditText lon = findViewById(R.id.longbox);
        EditText neigh = findViewById(R.id.neighborhood);
        if (neigh.getText().length() <= 1) {
            textloc.setText(R.string.dev_name_err);
            return;
        }
        CheckBox tos = findViewById(R.id.tos);
        if (!tos.isChecked()) {
            textloc.setText(R.string.tos_Err);
            return;
        }
        RelativeLayout load = findViewById(R.id.progressBarReg);
        load.setVisibility(View.VISIBLE);
        // An address longer than 2 characters with fewer than 2 characters of latitude goes
        // through geocoding, which calls callServer itself on success; for example "10 High St"
        // with an empty latitude box. An address of 2 characters or less falls through to the
        // coordinate check.
        if (addr.getText().length() > 2 && lat.getText().length() < 2) {
            new geocodeCall().execute(addr.getText().toString());
            return;
        }
        // Reached with typed or GPS-filled coordinates. Both boxes must be non-empty, otherwise
        // the overlay is hidden again.
        if (lat.getText().length() < 1 || lon.getText().length() < 1) {
            textloc.setText(R.string.location_required);
            load.setVisibility(View.GONE);
            return;
        }

        callServer();
    }

    /**
     * Reads the coordinates fresh from the fields, so it works both after typing and after
     * geocodeCall has filled them in. The fifth argument "1" is sent as allownews. The overlay is
     * shown again because geocodeCall also enters here.
     */
    private void callServer() {
        RelativeLayout load = findViewById(R.id.progressBarReg);
        load.setVisibility(View.VISIBLE);
        EditText lat = findViewById(R.id.latbox);
        EditText lon = findViewById(R.id.longbox);
        EditText neigh = findViewById(R.id.neighborhood);
        new httpCall().execute(lat.getText().toString(), lon.getText().toString(), neigh.getText().toString(), EMAIL, "1", PWD);
    }

    // URL-encodes a query parameter; null stays "null" as in plain concatenation
    private static String encodeParam(String value) {
        if (value == null) {
            return "null";
        }
        try {
            // Spaces become '+' here; httpCall turns them into %20 for the neighborhood only.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Without fine-location permission this only asks for it, with request code 1, and registers
     * no listener. With permission, a disabled GPS provider brings up the settings prompt, but
     * updates are requested either way.
     */
    public void getloc(View view) {
        if (ContextCompat.checkSelfPermission(PwsRegActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(PwsRegActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!(manager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                buildAlertMessageNoGps();
            }
            // One listener for every tap, so a repeated request replaces the earlier one.
            if (locationListener == null) {
                locationListener = new MyCurrentLocationListener();
            }
            Button currentLoc = this.findViewById(R.id.btn_getCoords);
            // Fixes are requested at most every 1000 ms with no minimum distance. They keep
            // arriving until onDestroy removes the listener, and each one overwrites the latitude
            // and longitude boxes.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);

            // The label is restored when httpCall finishes or when the user declines the GPS
            // prompt.
            currentLoc.setText("Searching for Signal");
        }

    }

    /**
     * Back and outside taps cannot dismiss the dialog. "Yes" opens the system location settings,
     * and "No" restores the GPS button label.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                        Button btn = findViewById(R.id.btn_getCoords);
                        btn.setText(R.string.current_gps_loc);
                    }
                });
        alert = builder.create();
        alert.show();
    }

    /**
     * Turns a free-text address into coordinates through a geocoding service and, on success,
     * continues straight into registration.
     */
    private class geocodeCall extends AsyncTask<String, Void, String> {
        Exception mException = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mException = null;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            // The address is URL-encoded. The response body is built from its lines joined without
            // their line breaks.
            String urlx = Constants.address("geocode", Constants.GEOCODE_API) + "/maps/api/geocode/json?address=";
            urlx = urlx + encodeParam(params[0]);
            urlx = urlx + "&key=YOUR_GOOGLE_API_KEY";

            String data = "";
            InputStream inputStream = null;
            try {
                URL url = new URL(urlx);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                urlConnection.connect();
                inputStream = urlConnection.getInputStream();
                InputStreamReader reader = new InputStreamReader(inputStream);
                BufferedReader bReader = new BufferedReader(reader);
                String temp;
                while ((temp = bReader.readLine()) != null) {
                    data = data + temp;
                }
            } catch (Exception e) {
                // return whatever was read before the failure
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        /* ignored */
                    }
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // On any failure the text read so far is returned, often empty. onPostExecute then
            // fails to parse it and reports an unknown failure.
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                String status = new JSONObject(result).getString("status");
                switch (status) {
                    case "OK": {
                        // The results array is turned into text and its outer brackets removed.
                        // With one result, such as [{"geometry":...}], what remains parses as that
                        // object, and geometry.location gives lat and lng.
                        String r = new JSONObject(result).getJSONArray("results").toString();
                        r = r.substring(1, r.length() - 1);
                        JSONObject location = new JSONObject(r).getJSONObject("geometry").getJSONObject("location");
                        String lat = location.getString("lat");
                        String lng = location.getString("lng");
                        EditText latt = findViewById(R.id.latbox);
                        latt.setText(lat);
                        EditText lngg = findViewById(R.id.longbox);
                        lngg.setText(lng);
                        // The overlay stays visible here because callServer takes over.
                        callServer();
                        break;

                    }
                    case "ZERO_RESULTS":
                        findViewById(R.id.progressBarReg).setVisibility(View.GONE);
                        textloc.setText(R.string.add_to_coord_fail_no_results);
                        break;

                    default:
                        findViewById(R.id.progressBarReg).setVisibility(View.GONE);
                        textloc.setText(R.string.add_to_coord_fail_unknown);
                }

            } catch (Exception e) {
                RelativeLayout load = findViewById(R.id.progressBarReg);
                load.setVisibility(View.GONE);
                textloc.setText(R.string.add_to_coord_fail_unknown);
            } finally {

                super.onPostExecute(result);
            }

        }
    }

    /**
     * Sends the signup request and, if it is accepted, stores the returned credentials for the
     * success screen.
     */
    private class httpCall extends AsyncTask<String, Void, String> {
        Exception mException = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mException = null;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            String urlx = Constants.address("wunderground", Constants.WUNDERGROUND_API) + "/api/YOUR_API_KEY/pwssignup/view.json?lat=";
            // Latitude and longitude go in as typed. In the neighborhood, the encoder's '+' for a
            // space becomes %20, so "Old Town" becomes "Old+Town" and then "Old%20Town". Email and
            // password are encoded but keep '+'.
            urlx = urlx + params[0] + "&lon=" + params[1] + "&neighborhood=" + encodeParam(params[2]).replace("+", "%20");
            urlx = urlx + "&stationtype=LaCrosse&email=" + encodeParam(params[3]) + "&allownews=" + params[4] + "&password=" + encodeParam(params[5]);

            String data = "";
            InputStream inputStream = null;
            try {
                URL url = new URL(urlx);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                urlConnection.connect();
                inputStream = urlConnection.getInputStream();
                InputStreamReader reader = new InputStreamReader(inputStream);
                BufferedReader bReader = new BufferedReader(reader);
                String temp;
                while ((temp = bReader.readLine()) != null) {
                    data = data + temp;
                }
            } catch (Exception e) {
                // The failure is recorded, but the partial and usually empty body is still
                // returned.
                mException = e;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        /* ignored */
                    }
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            // Navigation waits until the overlay is hidden and super has run.
            boolean success = false;
            try {
                Button b = findViewById(R.id.btn_getCoords);
                b.setText(R.string.current_gps_loc);
                Globals g = Globals.getInstance();
                textloc = findViewById(R.id.test_note);
                // Success needs a PWS_Signup.ResponseCode of exactly "200". Other codes only hide
                // the overlay and stay on this screen. A missing key or an unparsable body, such
                // as the empty string from a failed connection, shows the generic error.
                if (new JSONObject(result).getJSONObject("PWS_Signup").getString("ResponseCode").equals("200")) {


                    JSONObject vals = new JSONObject(result).getJSONObject("PWS_Signup");
                    // All three keys must be present. A missing one throws before success is set,
                    // so nothing navigates, though values stored before the throw remain in
                    // Globals.
                    g.setAccpw(vals.getString("Wunderground user password"));
                    g.setSid(vals.getString("Station id"));
                    g.setPwd(vals.getString("Station password"));
                    success = true;


                }
            } catch (Exception e) {
                textloc.setText(R.string.reg_uk_error_after_response);

            } finally {
                RelativeLayout load = findViewById(R.id.progressBarReg);
                load.setVisibility(View.GONE);
            }

            super.onPostExecute(result);
            if (success) {
                changeLayout();
            }

        }

    }

    /**
     * Copies each GPS fix into the coordinate boxes as decimal text from Double.toString, so
     * 55.6761 becomes "55.6761"; the provider callbacks do nothing.
     */
    public class MyCurrentLocationListener implements LocationListener {


        @Override
        public void onLocationChanged(Location loc) {
            EditText lat = findViewById(R.id.latbox);
            EditText lon = findViewById(R.id.longbox);
            lat.setText(Double.toString(loc.getLatitude()));
            lon.setText(Double.toString(loc.getLongitude()));
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }
}
