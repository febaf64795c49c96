/*
 * Adds nothing to the library's web-service base fragment.
 */
package br.com.weldelin.jornal.activitys.genericas;

import com.zalrolin.nix.activity.Nix_WebServiceBaseFragment;

public class WebServiceBaseFragment extends Nix_WebServiceBaseFragment {

}
