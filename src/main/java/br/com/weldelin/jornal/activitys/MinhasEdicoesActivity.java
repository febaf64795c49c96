/*
 * Lists the editions stored in the local database, newest first. A tap opens an edition in the
 * reader, and a long press offers to delete its pages or the whole record. A menu button restores
 * purchases: the billing model returns product IDs, which are mapped to edition IDs, and each
 * edition not yet stored locally is downloaded one at a time with EdicaoBaixarCmd. Every
 * web-service finish, good or failed, advances to the next missing edition. When none remain,
 * finalizeRestore reloads the list and reports whether any download failed.
 */
package br.com.weldelin.jornal.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.genericas.WebServiceBaseActivity;
import br.com.weldelin.jornal.model.db.dao.GS_EdicaoDao;
import br.com.weldelin.jornal.model.db.entity.GS_EdicaoEntity;
import br.com.weldelin.jornal.model.geral.GS_BillingModel;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.cmd.EdicaoBaixarCmd;
import br.com.weldelin.jornal.view.GS_Stds;
import br.com.weldelin.jornal.view.components.GS_RemoteImageView;

import com.zalrolin.nix.Nix_ActivityUtils;
import com.zalrolin.nix.Nix_Device;
import com.zalrolin.nix.Nix_FileUtils;
import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MinhasEdicoesActivity extends WebServiceBaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, GS_BillingModel.OnRestoreListener {

	/**
	 * Item id matched in onOptionsItemSelected to start a restore.
	 */
	private static final int 						MENU_ID_RESTORE = 1;

	/**
	 * Replaced on each reload; the adapter wraps this same list.
	 */
	private ArrayList<GS_EdicaoEntity>			lista_edicoes = new ArrayList<>();

	private ListView								listView;

	private GS_EdicoesAdapter 					listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lista_generica);
        setTitle(R.string.activity_minhasedicoes_title);
        
        listView = (ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        reloadEdicoes();
        setupHomeButton();
    }

    //atualiza quando volta de outra activity
    @Override
    protected void onStart() {
        super.onStart();
        // On first launch the list is queried twice, once in onCreate and once here.
        reloadEdicoes();
    }

    //================================================================================

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        abrirEdicaoLeitor(listAdapter.getItem(pos).getMaven_id());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
		final GS_EdicaoEntity edicaoItem = listAdapter.getItem(pos);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_dialog_minhas_edicoes_excluir_titulo);
        String[] setupItems = new String[]{getString(R.string.alert_dialog_minhas_edicoes_excluir_arquivos), getString(R.string.alert_dialog_minhas_edicoes_excluir_registro)};
        builder.setItems(setupItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 removes only the page files and keeps the entry in the list. Item 1
                // removes the pages and then the database record; a failed record delete is only
                // printed. The list reloads either way.
                switch (which) {
                case 0:
                	GS_EdicaoDao.deletePaginasFromEdicao(edicaoItem);
                    reloadEdicoes();
                	break;
                
                case 1:
                	GS_EdicaoDao.deletePaginasFromEdicao(edicaoItem);
                    try {
                        edicaoItem.delete();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    reloadEdicoes();
                    break;
                        
                case DialogInterface.BUTTON_NEGATIVE:
                    break;

                default:
                    dialog.dismiss();
                    break;
                }
            }
        });

        builder.setCancelable(true);
        builder.setNegativeButton(R.string.def_cancelar, null);
        builder.show();
		// Returning true consumes the long press, so onItemClick doesn't also open the edition.
		return true;
	}
	    
    private void reloadEdicoes() {
    	try {
            // The cast requires the DAO to return an ArrayList. A new adapter is built on every
            // reload. A query failure is logged and leaves the previous list and adapter in place.
            lista_edicoes = (ArrayList<GS_EdicaoEntity>) GS_EdicaoDao.getInstance().queryForAllOrderByDataDesc();
            listAdapter = new GS_EdicoesAdapter(this, lista_edicoes);
            listView.setAdapter(listAdapter);
    	} catch (SQLException e){
    		Nlog.ex("== reload exception", e);
    		e.printStackTrace();
    	}        
	}
        
    // lida com o touch da celula
    private void abrirEdicaoLeitor(String mavenId){
        EdicaoLeitorActivity.startAcitivtyForEdicao(mavenId, this);
    }

    //================================================================================
    // Opcoes de menu (restore button)
    //================================================================================

	@Override
	protected int GA_screenNameResId() {
		return R.string.activity_minhasedicoes_title;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItemRestore = menu.add(Menu.NONE, MENU_ID_RESTORE, Menu.NONE, R.string.activity_edicoes_menu_restore);
		menuItemRestore.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_RESTORE:
            this.startRestore();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//================================================================================
	// Restore
	//================================================================================
	
	private int								restoreIdAtual;
	/**
	 * Edition IDs from the last billing restore. restoreIdAtual indexes into this list and starts
	 * at -1, so the first advance lands on 0.
	 */
	private List<String>					restoreProductIDs;
	
    /**
     * Set by any failed download during a restore and reset when it starts; it decides which toast
     * finalizeRestore shows.
     */
    private boolean							wsOcorreuErro = false;

    @Override
	public void webServiceDidFinishOK(Nix_WebServiceRequest request, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {
        // Each finished download, successful or not, moves the restore on to the next missing
        // edition; this class sends no other command.
        requestNextEdicao();

	}
	
	@Override
	public void webServiceDidFinishWithError(Nix_WebServiceRequest request, int errorCode) {
        wsOcorreuErro = true;
        requestNextEdicao();
    }

	//----------------------------------------------------------------
	
	private void requestNextEdicao() {
		// restoreIdAtual is left by restoreCalcNextId pointing at a missing edition whenever it
		// returns true.
		if(restoreCalcNextId()){
			String codigoEdicaoCompleto = restoreProductIDs.get(restoreIdAtual);
			Nix_WebServiceRequest request = createWebServiceRequest();
			request.sendCommand(new EdicaoBaixarCmd(codigoEdicaoCompleto), this);
		} else {
			finalizeRestore();
		}
	}

	private void startRestorePrimeiraEdicao() {
		wsOcorreuErro = false;
		// An empty restore ends at once without any request.
		if(restoreProductIDs.size() == 0){
			finalizeRestore();
		} else {
			restoreIdAtual = -1;
			if(!restoreCalcNextId()){
				//todas as edicoes ja existem localmente
				finalizeRestore();
				return;
			}

			String codigoEdicaoCompleto = restoreProductIDs.get(restoreIdAtual);
			Nix_WebServiceRequest request = createWebServiceRequest();
			request.sendCommand(new EdicaoBaixarCmd(codigoEdicaoCompleto), this);
		}
	}

	// avanca ate a proxima edicao que ainda nao existe no banco local
	private boolean restoreCalcNextId() {
		// Example walk: for IDs [A, B, C] with A and C already stored, starting at -1 it stops at
		// 1 for B. After B's download it skips C at 2, reaches 3 and returns false, ending the
		// restore. A database error also returns false, so the restore ends early as if done.
		GS_EdicaoDao dao = GS_EdicaoDao.getInstance();
		for(;;){
			restoreIdAtual++;
			if(restoreIdAtual >= restoreProductIDs.size()){
				return false;
			} else {
				try {
					GS_EdicaoEntity edicao = dao.queryForCodigoEdicao(restoreProductIDs.get(restoreIdAtual));
					if(edicao == null){
						//edicao nao encontrada
						return true;
					}
				} catch (SQLException e) {
					return false;
				}
			}
		}
	}

	private void finalizeRestore() {
		// Orientation is unlocked only on large screens, matching the lock taken in startRestore.
		Nix_ActivityUtils.dismissLastProgressDialog();
        if (Nix_Device.isScreenLargeOrHigher())
            Nix_Device.unlockScreenOrientation(getActivity());

		for (String s : restoreProductIDs) {
			Nlog.a("Restore =>> " + s);
		}
		Nlog.a("Restaurou " + restoreProductIDs.size());
		
		reloadEdicoes();
		if (wsOcorreuErro) {
            Nix_ActivityUtils.makeLongToast(R.string.toast_edicoesRestauradasFalha);
        } else {
            Nix_ActivityUtils.makeLongToast(R.string.toast_edicoesRestauradas);
        }
		// Releases the billing model once the restore is over; startRestore creates a new one each
		// time.
		billingModel = null;
	}
	
	//----------------------------------------------------------------
	
	@Override
	public void onRestoredSuccess(List<String> restoredProductIDs) {
		// Each product ID is mapped with getMavenIdFromIABProductId. The mapped values are what
		// the local lookup and EdicaoBaixarCmd use.
		restoreProductIDs = new ArrayList<>();
		for (String productID : restoredProductIDs) {
			restoreProductIDs.add(GS_Configs.getMavenIdFromIABProductId(productID));
		}
		startRestorePrimeiraEdicao();
	}

	//----------------------------------------------------------------

	private GS_BillingModel					billingModel;

	private void startRestore() {
        // The orientation lock and progress dialog taken here are released by finalizeRestore or
        // onRestoredError.
        if (Nix_Device.isScreenLargeOrHigher())
            Nix_Device.lockScreenOrientation(this);
		GS_Stds.openDefaultBuscandoProgress(this, null);
		
		billingModel = new GS_BillingModel();
		billingModel.restore(this);
	}
    
    @Override
    public void onRestoredError() {
    	// Dismissing the dialog and showing the alert run on the main thread through
    	// runOnUiThread, whatever thread the billing model calls back on.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Nix_ActivityUtils.dismissLastProgressDialog();
                if (Nix_Device.isScreenLargeOrHigher())
                    Nix_Device.unlockScreenOrientation(getActivity());
				
				GS_Stds.getInstance().showAlertOKForString("alert_erro_conexao", getActivity());
				billingModel = null;
			}
		});
    }
    
    /**
     * Lets code inside anonymous classes, such as the Runnable above, refer to the activity where
     * this would mean the inner object.
     */
    private Activity  getActivity(){
    	return this;
    }

    //================================================================================

    public class GS_EdicoesAdapter extends ArrayAdapter<GS_EdicaoEntity> {

        public GS_EdicoesAdapter(Context context, List<GS_EdicaoEntity> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is inflated fresh from linha_minhas_edicoes and filled with the edition
            // date, its stored size as readable text, and the cover loaded cache-first.
            GS_EdicaoEntity edicao = getItem(position);
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            RelativeLayout rowView = (RelativeLayout) inflater.inflate(R.layout.linha_minhas_edicoes, parent, false);

            TextView data = (TextView)rowView.findViewById(R.id.data_edicao);
            TextView textViewTamanho = (TextView)rowView.findViewById(R.id.tamanho);
            GS_RemoteImageView imageView = (GS_RemoteImageView)rowView.findViewById(R.id.url_thumb);

            data.setText(Nix_Utils.dateToStringBR(edicao.getData_edicao()));
            textViewTamanho.setText(Nix_FileUtils.byteToReadableString(GS_EdicaoDao.tamanhoOfEdicao(edicao)));
            imageView.loadFromURLCacheFirst(edicao.getUrl_capa());

            return rowView;
        }
    }
	
}
