package com.zalrolin.nix.ws;

import org.json.JSONObject;

/**
 * Base for commands whose answer is a JSON object. The URL is getBaseURL() + getSuffixURL() and
 * setupRequest() adds method, parameters and headers before the request is sent.
 */
public abstract class Nix_BaseWebServiceJsonCommand implements Nix_WebServiceRequest.Nix_WebServiceRequestCommand {

    protected String getBaseURL() {
        return "";
    }

    protected String getSuffixURL() {
        return "";
    }

    protected void setupRequest(Nix_Request request) {
    }

    /**
     * Null when the JSON object is null, or the name is missing or holds null.
     */
    protected static String optString(String name, JSONObject json) {
        return Nix_JsonUtils.optString(name, json);
    }

    @Override
    public Nix_Request commandBuildRequest(Nix_Request.Nix_RequestDelegate delegate) {
        Nix_Request request = new Nix_Request(delegate, getBaseURL() + getSuffixURL(), Nix_Request.TYPE_JSON_OBJECT);
        setupRequest(request);
        return request;
    }

    @Override
    public boolean commandIsHttpStatusCodeOK(int httpStatus) {
        return 200 <= httpStatus && httpStatus <= 299;
    }
}
