/*
 * Holds one shared set of weather and traffic display values: two icons, min and max temperature
 * strings, and two hex colour strings. Callers reach it through getInstance, which creates the
 * object on first call; the constructor is private, so every setter changes what all readers see.
 * Icon getters fall back to a default icon while unset, and the parsed colour getters turn the
 * stored hex into a colour int.
 */
package br.com.weldelin.jornal.view.components;

import android.graphics.Color;

import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.view.fontdrawable.NixFD_Icon;
import com.zalrolin.nix.view.fontdrawable.fonts.NixFD_FontAwesomeIcon;
import com.zalrolin.nix.view.fontdrawable.fonts.NixFD_Meteocons;

public class GS_TempoTransitoInfo {

    private static GS_TempoTransitoInfo singleton;
    public static GS_TempoTransitoInfo getInstance(){
        if(singleton == null) singleton = new GS_TempoTransitoInfo();
        return singleton;
    }

    private GS_TempoTransitoInfo(){
    }

    // Variáveis instaciadas em toda instancia da cela de feeds
    private NixFD_Icon tempo_icon = null;
    private String tempo_min = "";
    private String tempo_max = "";
    /**
     * Colours are kept as hex without '#'; the parsed getters prepend it, so "444444" becomes
     * "#444444". A value that already has '#' or holds non-hex text makes Color.parseColor throw.
     */
    private String tempo_cor = "444444";

    private NixFD_Icon transito_icon = null;
    private String transito_cor = "444444";



    public NixFD_Icon getTempo_icon() {
        // A null icon means unset, so callers always get a thermometer instead of null.
        if(tempo_icon == null) return NixFD_Meteocons.THERMOMETER;
        return tempo_icon;
    }

    public void setTempo_icon(NixFD_Icon tempo_icon) {
        this.tempo_icon = tempo_icon;
    }

    public String getTempo_min() {
        return tempo_min;
    }

    public void setTempo_min(String tempo_min) {
        this.tempo_min = tempo_min;
    }

    public String getTempo_max() {
        return tempo_max;
    }

    public void setTempo_max(String tempo_max) {
        this.tempo_max = tempo_max;
    }

    public String getTempo_cor() {
        return tempo_cor;
    }

    public int getTempo_cor_parsed(){
        return Color.parseColor("#" + tempo_cor);
    }

    public void setTempo_cor(String tempo_cor) {
        this.tempo_cor = tempo_cor;
    }

    public NixFD_Icon getTransito_icon() {
        if(transito_icon == null) return NixFD_FontAwesomeIcon.TRUCK;
        return transito_icon;
    }

    public void setTransito_icon(NixFD_Icon transito_icon) {
        this.transito_icon = transito_icon;
    }

    public String getTransito_cor() {
        return transito_cor;
    }

    public int getTransito_cor_parsed(){
        return Color.parseColor("#" + transito_cor);
    }

    public void setTransito_cor(String transito_cor) {
        this.transito_cor = transito_cor;
    }



    /**
     * Logs the current values; any exception is swallowed so logging never interrupts the caller.
     */
    public void debug(){

        try{

            Nlog.a("Tempo: " + tempo_min + " - " + tempo_max + " #cor:" + tempo_cor);
            Nlog.a("Transito: " + transito_cor);

        }catch (Exception e){

        }

    }

}
