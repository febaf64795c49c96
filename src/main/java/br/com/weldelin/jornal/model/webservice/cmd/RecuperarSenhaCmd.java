/*
 * Requests password recovery by posting the given user as "email", together with the product code,
 * to "api/login/recovery", with the default API key rather than a user key.
 */
package br.com.weldelin.jornal.model.webservice.cmd;

import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.ws.Nix_Request;

public class RecuperarSenhaCmd extends BaseCmd {
	
	private String usuario;	
		
	public RecuperarSenhaCmd(String usuario) {
		super();
		this.usuario = usuario;
	}

	@Override
	protected String getSufixURL() {
	  return "api/login/recovery";
	}
	
    @Override
    protected void configureRequest(Nix_Request request) {        
        super.configureRequest(request);
        
        request.addPostParameter("email", usuario);
        request.addPostParameter("produto", GS_Configs.getVeiculoSiglaInterna());
    }
    
    @Override
    protected void configureXAPIKey(Nix_Request request) {
        addDefaultXAPIKey(request);    	
    }
}
