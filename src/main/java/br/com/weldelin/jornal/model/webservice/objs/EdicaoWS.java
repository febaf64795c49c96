package br.com.weldelin.jornal.model.webservice.objs;

import org.json.JSONObject;

/**
 * One edition of the digital edition list: its code (the same as the stored edition's maven_id),
 * its date as "dd/MM/yyyy" and the cover image URL.
 */
public class EdicaoWS {

    private String codigoEdicao;
    private String data;
    private String capa;

    public String getCodigoEdicao() {
        return codigoEdicao;
    }

    public String getData() {
        return data;
    }

    public String getCapa() {
        return capa;
    }

    public static EdicaoWS parseFromJson(JSONObject o) {
        EdicaoWS e = new EdicaoWS();
        e.codigoEdicao = o.optString("codigo", null);
        e.data = o.optString("data", null);
        e.capa = o.optString("capa", null);
        return e;
    }
}
