/*
 * Keeps the user's access level as an integer under "usuario_nivel" in GS_Configs and decides from
 * it which operations are allowed. Login stores the level directly; logout either sends a push
 * removal command first or clears the stored credentials at once and resets the level to visitor.
 * Revalidation and push checks go out as web service commands with this singleton as delegate, and
 * the completion callbacks finish the logout or notify listeners. Listeners sit in a list locked
 * on itself, and each one receives the current level on every change.
 */
package br.com.weldelin.jornal.model.webservice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.activitys.LoginActivity;
import br.com.weldelin.jornal.firebase.FBA_Helper;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.cmd.LoginRevalidarCmd;
import br.com.weldelin.jornal.model.webservice.cmd.PushServiceCmd;
import br.com.weldelin.jornal.model.webservice.objs.CartaoAssinanteWS;

import com.zalrolin.nix.Nix_AlertUtils;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GS_LoginManager implements DialogInterface.OnClickListener, Nix_WebServiceRequest.Nix_WebServiceRequestDelegate
{
   public static enum Operacao
   {
      EDICAO_DIGITAL_LISTA,
      LER_EDICAO_DIGITAL,
      VER_FEED,
      CARTAO_ASSINANTE
   }

   /**
    * These codes are what gets persisted; getNivelUsuarioForNivelCodigo maps them back to the
    * enum.
    */
   public static final int NIVEL_VISITANTE           = 90;
   public static final int NIVEL_ASSINANTE           = 10;
   public static final int NIVEL_PAYWALL             = 20;
   public static final int NIVEL_CLIENTE             = 15;

   public static enum NivelUsuario
   {
      VISITANTE(GS_LoginManager.NIVEL_VISITANTE, "VISITANTE"),
      ASSINANTE(GS_LoginManager.NIVEL_ASSINANTE, "ASSINANTE"),
      PAYWALL(GS_LoginManager.NIVEL_PAYWALL, "PAYWALL"),
      CLIENTE(GS_LoginManager.NIVEL_CLIENTE, "CLIENTE");

      private final int nivelCodigo;
      private final String analyticsCode;

      private NivelUsuario(int cod, String analytics)
      {
         nivelCodigo = cod;
         analyticsCode = analytics;
      }

      public int getNivelCodigo()
      {
         return nivelCodigo;
      }

      public String getAnalyticsCode()
      {
         return analyticsCode;
      }

      /**
       * For example ASSINANTE gives "assinante".
       */
      public String getNivelStringCode()
      {
         return analyticsCode.toLowerCase();
      }

      /**
       * Linear search over the constants; a code that matches none, such as the 0 read when
       * nothing is stored, falls back to VISITANTE.
       */
      public static NivelUsuario getNivelUsuarioForNivelCodigo(int codigo)
      {
         for (NivelUsuario nu : NivelUsuario.values())
         {
            if (nu.getNivelCodigo() == codigo)
            {
               return nu;
            }
         }

         return VISITANTE; //default
      }
   }

   public interface OnLogoutListener
   {
      void onLogoutOK();
   }

   public interface GS_LoginManagerListener
   {
      void managerDidUpdateUserStatus(GS_LoginManager manager, NivelUsuario userStatus);
   }

   private static GS_LoginManager singleton;

   public static GS_LoginManager getInstance()
   {
      if (singleton == null)
      {
         singleton = new GS_LoginManager();
      }

      return singleton;
   }

   private OnLogoutListener                 logoutListener;
   /**
    * Add, remove and notify all synchronize on this list, and add skips a listener that is already
    * present.
    */
   private List<GS_LoginManagerListener>    updateListenerList   = new ArrayList<>();
   /**
    * request holds push commands and revalidarRequest holds revalidation, so clearRequest can null
    * whichever one a callback belongs to.
    */
   private Nix_WebServiceRequest            request;
   private Nix_WebServiceRequest            revalidarRequest;

   private GS_LoginManager()
   {
   }

   public void addUpdateListener(GS_LoginManagerListener l)
   {
      synchronized (updateListenerList)
      {
         if (!updateListenerList.contains(l))
         {
            updateListenerList.add(l);
         }
      }
   }

   public void removeUpdateListener(GS_LoginManagerListener l)
   {
      synchronized (updateListenerList)
      {
         if (updateListenerList.contains(l))
         {
            updateListenerList.remove(l);
         }
      }
   }

   /**
    * ASSINANTE may do all four operations, PAYWALL only the feed, and CLIENTE only the subscriber
    * card. For PAYWALL, CLIENTE and visitors, the edition list depends on the PURCHASE_ATIVO
    * setting, which defaults to false.
    */
   public static boolean nivelUsuarioPodeAcessarOperacao(NivelUsuario nivel, Operacao op)
   {
      switch (nivel)
      {
         case ASSINANTE:
            switch (op)
            {
               case CARTAO_ASSINANTE:
               case LER_EDICAO_DIGITAL:
               case VER_FEED:
               case EDICAO_DIGITAL_LISTA:

                  return true;
            }
            break;
         case PAYWALL:
            switch (op)
            {
               case CARTAO_ASSINANTE:
               case LER_EDICAO_DIGITAL:
                  return false;

               case VER_FEED:
                  return true;

               case EDICAO_DIGITAL_LISTA:
                  return GS_Configs.getBooleanForKey("PURCHASE_ATIVO", false);

            }
            break;
         case CLIENTE:
            switch (op)
            {
               case CARTAO_ASSINANTE:
                  return true;

               case LER_EDICAO_DIGITAL:
               case VER_FEED:
                  return false;

               case EDICAO_DIGITAL_LISTA:
                  return GS_Configs.getBooleanForKey("PURCHASE_ATIVO", false);
            }
            break;
         // Covers VISITANTE and any level without its own case.
         default:
            switch (op)
            {
               case CARTAO_ASSINANTE:
               case LER_EDICAO_DIGITAL:
               case VER_FEED:
                  return false;

               case EDICAO_DIGITAL_LISTA:
                  return GS_Configs.getBooleanForKey("PURCHASE_ATIVO", false);

            }
            break;
      }
      // Reached only for an operation that no case above returns for, so unknown pairs are denied.
      return false;
   }

   public static boolean usuarioAtualPodeAcessarOperacao(Operacao op)
   {
      return nivelUsuarioPodeAcessarOperacao(getNivelUsuarioAtual(), op);
   }

   /**
    * Revalidates at once, without the one-hour gate in checkLoginIfNeeded.
    */
   public void checkLoginForcado() //verifica login independente da data de validacao
   {
      checkLogin();
   }

   public static void checkLoginIfNeeded()
   {
      // The stored time is in seconds, so now is divided by 1000 to match. Stored 1000000 and now
      // 1003601 gives 3601 > 3600, so a check is sent; the 0 written by processLogout always
      // passes the gate.
      long dataValidacao = GS_Configs.getLongForKey("assinante_data_verificacao", 0L);
      long now = Calendar.getInstance().getTimeInMillis()/1000;

      if (now - dataValidacao > 3600) // in seconds
      {
         getInstance().checkLogin();
      }
   }

   private void checkLogin()
   {
      // Overwrites any earlier revalidation reference without cancelling that request.
      revalidarRequest = new Nix_WebServiceRequest();
      revalidarRequest.sendCommand(new LoginRevalidarCmd(true), this);
   }

   public static void checkPushIfNeeded()
   {
      // The push check needs the device to be registered and both notification settings to be on.
      if (GS_Configs.getBooleanForKey("dispositivo_push_registrado"))
      {
         if (GS_Configs.getBooleanForKey("config_receber_notificacao") && GS_Configs.getBooleanForKey("config_sync_receber_notificacao"))
         {
            getInstance().checkPush();
         }
      }
   }

   private void checkPush()
   {
      request = new Nix_WebServiceRequest();
      request.sendCommand(new PushServiceCmd(false), this);
   }

   /**
    * A logged-in user gets a yes/no dialog whose answer comes back through onClick; a visitor is
    * sent to LoginActivity. The listener waits in logoutListener until processLogout runs.
    */
   public void showLoginLogoutOptionForActivity(Activity ac, OnLogoutListener listener)
   {
      if (!getNivelUsuarioAtual().equals(NivelUsuario.VISITANTE))
      {
         logoutListener = listener;
         Nix_AlertUtils.showYesNoAlert(ac, R.string.alert_realizarLogout, getInstance(), null);
      }
      else
      {
         ac.startActivity(new Intent(ac, LoginActivity.class));
      }
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int i)
   {
      // Any other button leaves the user logged in and logoutListener still set.
      if (i == DialogInterface.BUTTON_POSITIVE)
      {
         //sim, fazer logoff
         logoutPushNotifications();
      }
   }

   public void processLogin(NivelUsuario nivel) //Usuario logou com sucesso
   {
      // The level is saved before listeners are notified, so their getNivelUsuarioAtual reads see
      // the new value.
      GS_Configs.setIntForKey("usuario_nivel", nivel.getNivelCodigo());
      FBA_Helper.setUserProperty("usuario_tipo", nivel.getAnalyticsCode());
      notifyLoginListeners();
   }

   public static NivelUsuario getNivelUsuarioAtual()
   {
      // The default 0 matches no level, so nothing stored reads as VISITANTE.
      return NivelUsuario.getNivelUsuarioForNivelCodigo(GS_Configs.getIntForKey("usuario_nivel", 0));
   }

   public static boolean isUsuarioLogado()
   {
      return getNivelUsuarioAtual() != NivelUsuario.VISITANTE;
   }

   public void logoutPushNotifications()
   {
      // With a registered device, logout finishes only after the removal command succeeds in
      // webServiceDidFinishOK; otherwise it finishes here.
      if (GS_Configs.getBooleanForKey("dispositivo_push_registrado", false))
      {
         request = new Nix_WebServiceRequest();
         request.sendCommand(new PushServiceCmd(true), this);
      }
      else
      {
         processLogout();
      }
   }

   public void processLogout()
   {
      // Clears the token, cards, email and subscriber push flag, and zeroes the verification time
      // so the next checkLoginIfNeeded revalidates immediately.
      GS_Configs.setStringForKey("api_key_token", null); //credenciais api key do usuario atual
      CartaoAssinanteWS.storeCartoesAssinanteInConfig(null);
      GS_Configs.setIntForKey("usuario_nivel", NIVEL_VISITANTE);
      GS_Configs.setStringForKey("assinante_email", null);
      GS_Configs.setBooleanForKey("dispositivo_push_registrado_assinante", false);
      GS_Configs.setLongForKey("assinante_data_verificacao", 0L);
      FBA_Helper.setUserProperty("usuario_tipo", NivelUsuario.VISITANTE.getAnalyticsCode());

      //notifica espera por logout
      if (logoutListener != null)
      {
         // Called once and then dropped, so a later logout without a new listener notifies no one
         // here.
         logoutListener.onLogoutOK();
         logoutListener = null;
      }

      //notifica listener de update
      notifyLoginListeners();
   }

   public static String getLoginLogoutText()
   {
      if (!getNivelUsuarioAtual().equals(NivelUsuario.VISITANTE))
      {
         return JornalApp.getInstance().getString(R.string.login_text_logout);
      }
      else
      {
         return JornalApp.getInstance().getString(R.string.login_text_login);
      }
   }

   /**
    * Compared by reference, so a callback from a request that was already replaced clears nothing.
    */
   private void clearRequest(Nix_WebServiceRequest r)
   {
      if (r == request)
      {
         request = null;
      }

      if (r == revalidarRequest)
      {
         revalidarRequest = null;
      }
   }

   private void notifyLoginListeners()
   {
      synchronized (updateListenerList)
      {
         for (GS_LoginManagerListener l : updateListenerList)
         {
            // The level is read again for each listener rather than passed in once.
            l.managerDidUpdateUserStatus(this, getNivelUsuarioAtual());
         }
      }
   }

   @Override
   public void webServiceDidFinishOK(Nix_WebServiceRequest r, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command)
   {
      // Only a removal command completes the logout; a finished non-removal push command only has
      // its reference cleared.
      if (command instanceof PushServiceCmd)
      {
         if (((PushServiceCmd) command).isRemover())
         {
            //push removida, conclui o logout
            processLogout();
         }
      }

      //operaçoes de revalidar
      if (command instanceof LoginRevalidarCmd)
      {
         //atualiza e notifica alteracao
         FBA_Helper.setUserProperty("usuario_tipo", getNivelUsuarioAtual().getAnalyticsCode());
         // Reports the level from config after revalidation to analytics and listeners.
         notifyLoginListeners();
      }

      clearRequest(r);
   }

   @Override
   public void webServiceDidFinishWithError(Nix_WebServiceRequest r, int eCode)
   {
      // Both branches only clear the reference, so a failed push removal never reaches
      // processLogout and the user stays logged in.
      if (r.getCommand() instanceof PushServiceCmd)
      {
         PushServiceCmd pCmd = (PushServiceCmd) r.getCommand();

         if (!pCmd.isRemover())
         {
            clearRequest(r);

            return;
         }
      }

      clearRequest(r);
   }

   @Override
   public void webServiceDidCancel(Nix_WebServiceRequest r)
   {
      // A cancelled request is forgotten the same way as a finished one.
      clearRequest(r);
   }

   @Override
   public void webServiceBeginNewRequest(Nix_WebServiceRequest r)
   {
   }

   @Override
   public void webServiceWillBeginRequest(Nix_WebServiceRequest r, Nix_WebServiceRequest.Nix_WebServiceRequestCommand c)
   {
   }

   @Override
   public void webServiceDidUpdateProgress(Nix_WebServiceRequest r, float progress)
   {
   }

   @Override
   public void webServiceIsNoMoreCancelable(Nix_WebServiceRequest r)
   {

   }
}
