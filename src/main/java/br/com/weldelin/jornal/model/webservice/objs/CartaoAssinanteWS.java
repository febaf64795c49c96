/*
 * Holds one subscriber card (client number, name, validity, type and the time its data was taken)
 * and converts it to and from a JSON object with upper-case keys. The card list is saved in the
 * settings as the string of a JSON array of those objects under "cartaoassinante_lista" and is
 * rebuilt from that string. toJson and parseFromJson therefore have to use the same keys and the
 * matching Nix_Utils BR date helpers. A missing time is replaced with the current time both when
 * parsing and when serializing.
 */
package br.com.weldelin.jornal.model.webservice.objs;

import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartaoAssinanteWS {

    private String nroCliente;
    private String nome;
    private String validade;
    private String tipo;
    private Date dataHoraInfo;

    public String getNome() {
        return nome;
    }

    public String getNroCliente() {
        return nroCliente;
    }

    public String getTipo() {
        return tipo;
    }

    public String getValidade() {
        return validade;
    }

    public Date getDataHoraInfo() {
        // A null time yields a fresh current time on every call without storing it, so two calls
        // can return different values.
        if (dataHoraInfo == null) {
            return new Date();
        }
        return dataHoraInfo;
    }

    public String getDataHoraInfoString() {
        // Two-digit year and 24-hour clock; a new formatter is created on each call.
        SimpleDateFormat s = new SimpleDateFormat("dd/MM/yy HH:mm");
        try {
            return s.format(getDataHoraInfo());
        } catch (Exception e) {
            Nlog.ex("DataHoraInfo Ex", e);
            return "-NA-";
        }
    }

    public static boolean storeCartoesAssinanteInConfig(List<CartaoAssinanteWS> lista) {
        // A null list writes null under the key rather than an empty array.
        if (lista == null) {
            GS_Configs.setStringForKey("cartaoassinante_lista", null);
            return true;
        } else {
            JSONArray arrayLista = new JSONArray();
            try {
                // A null element makes c.toJson() throw. The exception is logged and false is
                // returned without writing, so the previously saved list stays in place.
                for (CartaoAssinanteWS c: lista) {
                    arrayLista.put(c.toJson());
                }
                GS_Configs.setStringForKey("cartaoassinante_lista", arrayLista.toString());
                return true;
            } catch (Exception e) {
                Nlog.ex("Exception no storeCartao", e);
            }
            return false;
        }
    }

    public static List<CartaoAssinanteWS> loadCartoesAssinanteFromConfig() {
        String lista = GS_Configs.getStringForKey("cartaoassinante_lista");
        // A missing or empty setting gives null, not an empty list.
        if (Nix_Utils.stringIsEmpty(lista)) {
            return null;
        } else {
            try {
                // Any malformed element aborts the whole load and returns null rather than a
                // partial list.
                JSONArray arrayCartoes = new JSONArray(lista);
                List<CartaoAssinanteWS> novaLista = new ArrayList<>();
                for (int i = 0; i < arrayCartoes.length(); i++) {
                    JSONObject o = arrayCartoes.getJSONObject(i);
                    novaLista.add(CartaoAssinanteWS.parseFromJson(o));
                }
                return novaLista;
            } catch (Exception e) {
                Nlog.ex("Erro loadCartoes", e);
            }
        }
        return null;
    }

    public static CartaoAssinanteWS parseFromJson(JSONObject o) {
        try {
            CartaoAssinanteWS c = new CartaoAssinanteWS();
            // NUCLIENTE may arrive as text or as an integer; a missing key or any other type, such
            // as a long or a decimal number, leaves the placeholder "--".
            Object nroCli = o.opt("NUCLIENTE");
            String nroClienteStr = "--";
            if (nroCli != null) {
                if (nroCli instanceof String) {
                    nroClienteStr = (String)nroCli;
                } else if (nroCli instanceof Integer) {
                    nroClienteStr = String.valueOf((Integer)nroCli);
                }
            }
            c.nroCliente = nroClienteStr;
            // optString gives "" for absent keys, so these three fields are never null after
            // parsing.
            c.nome = o.optString("NOME");
            c.validade = o.optString("VALIDADE");
            c.tipo = o.optString("TIPO");

            String dataHoraInfoStr = o.optString("DATAHORA_INFO");
            // An absent or empty time becomes the moment of parsing; any other text is converted
            // by the BR date-time helper.
            if (Nix_Utils.stringIsEmpty(dataHoraInfoStr)) {
                c.dataHoraInfo = new Date();
            } else {
                c.dataHoraInfo = Nix_Utils.stringToDateTimeBR(dataHoraInfoStr);
            }

            return c;
        } catch (Exception e) {
            Nlog.ex("Exception no cartaoAssinante parseFromJson", e);
        }
        return null;
    }

    public JSONObject toJson() {
        JSONObject jsonResp = new JSONObject();
        try {
            // The client number is always written as a string, so a reloaded card takes the String
            // branch of parseFromJson. org.json drops a key whose value is null, so null fields
            // are simply absent from the output.
            jsonResp.put("NUCLIENTE", this.nroCliente);
            jsonResp.put("NOME", this.nome);
            jsonResp.put("VALIDADE", this.validade);
            jsonResp.put("TIPO", this.tipo);
            // The missing time is filled with now and kept, so the time saved is the moment of the
            // first serialization.
            if (this.dataHoraInfo == null) {
                this.dataHoraInfo = new Date();
            }
            jsonResp.put("DATAHORA_INFO", Nix_Utils.dateTimeToStringBR(this.dataHoraInfo));
        } catch (Exception e) {
        }
        return jsonResp;
    }

    @Override
    public String toString() {
        // Falls back to a fixed label only for a null name; an empty name from parsing is shown as
        // empty text.
        return (this.nome == null ? "- menu sem titulo -" : this.nome);
    }
}
