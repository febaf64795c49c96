/*
 * Builds a GET lookup for the coordinates given at construction, accepts only HTTP 200, and on
 * success copies the response's display name and the parts of its "address" object into fields
 * that the getters expose. getBaseURL produces the whole request URL and getSuffixURL adds
 * nothing. setupRequest fixes the method, the JSON-object response type and the user agent.
 * commandProcessResult fills the fields, so the getters return null until a response has been
 * parsed.
 */
package br.com.weldelin.jornal.model.webservice.cmd;

import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.ws.Nix_BaseWebServiceJsonCommand;
import com.zalrolin.nix.ws.Nix_Request;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import org.json.JSONObject;

/**
 * Reverse-geocodes one coordinate pair through the Nominatim-style geocoder of the settings and
 * keeps the address parts of the last parsed response.
 */
public class ReverseGeocodeCmd extends Nix_BaseWebServiceJsonCommand {

    /**
     * Fixed at construction and read only when the URL is built, so each instance always queries
     * the same point.
     */
    private double latitude;
    private double longitude;

    /**
     * Result fields; null until commandProcessResult reads a response, then overwritten by each
     * later parse.
     */
    private String display_name;
    private String road;
    private String suburb;
    private String city;
    private String city_district;
    private String town;
    private String state;
    private String state_district;
    private String county;
    private String country;
    private String country_code;
    private String postcode;

    public ReverseGeocodeCmd(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    private void clear() {
        display_name = null;
        road = null;
        suburb = null;
        city = null;
        city_district = null;
        town = null;
        state = null;
        state_district = null;
        country = null;
        country_code = null;
        county = null;
        postcode = null;
    }

    @Override
    protected String getBaseURL() {
        // The coordinates use Java's default double formatting, so latitude -23.5 and longitude
        // -46.6 give "&lat=-23.5&lon=-46.6"; "?format=json" is appended straight after the
        // configured geocoder URL.
        return GS_Configs.getUrlGeocoder() + "?format=json"+
                "&lat="+latitude+"&lon="+longitude+"&zoom=18";
    }

    @Override
    protected void setupRequest(Nix_Request r) {
        r.setMethod("GET");
        r.setDataType(Nix_Request.TYPE_JSON_OBJECT);
        // A fixed browser user agent string is sent with every request.
        r.setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_3) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.86 Safari/537.36");
    }

    @Override
    protected String getSuffixURL() {
        // Empty because getBaseURL already returns the complete URL, query included.
        return "";
    }

    @Override
    public boolean commandIsHttpStatusCodeOK(int statusCode) {
        // Only 200 counts as success here; 201, 204 or any redirect returns false.
        return statusCode == 200;
    }

    /**
     * Returns true only when a JSON object came back and its "address" member could be read. A
     * missing or non-object "address" makes getJSONObject throw; the stack trace is printed and
     * false is returned, but display_name has already been overwritten by then.
     */
    @Override
    public boolean commandProcessResult(Nix_Request request, Nix_WebServiceRequest ws, Nix_WebServiceRequest.Nix_WebServiceRequestDelegate delegate) {
        try {

            JSONObject jsonResp = request.getJsonObjectResponse();
            if (jsonResp != null) {

                this.display_name = optString("display_name", jsonResp);

                JSONObject jsonAddress = jsonResp.getJSONObject("address");

                // Each address part is read on its own, so a response that carries only some of
                // these keys still fills all eleven fields.
                road = optString("road", jsonAddress);
                suburb = optString("suburb", jsonAddress);
                city = optString("city", jsonAddress);
                city_district = optString("city_district", jsonAddress);
                town = optString("town", jsonAddress);
                state = optString("state", jsonAddress);
                state_district = optString("state_district", jsonAddress);
                county = optString("county", jsonAddress);
                country = optString("country", jsonAddress);
                country_code = optString("country_code", jsonAddress);
                postcode = optString("postcode", jsonAddress);

                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getRoad() {
        return road;
    }

    public String getSuburb() {
        return suburb;
    }

    public String getCity() {
        return city;
    }

    public String getCity_district() {
        return city_district;
    }

    public String getTown() {
        return town;
    }

    public String getState() {
        return state;
    }

    public String getState_district() {
        return state_district;
    }

    public String getCounty() {
        return county;
    }

    public String getCountry() {
        return country;
    }

    public String getCountry_code() {
        return country_code;
    }

    public String getPostcode() {
        return postcode;
    }
}
