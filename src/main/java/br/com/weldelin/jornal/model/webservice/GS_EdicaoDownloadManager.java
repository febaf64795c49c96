package br.com.weldelin.jornal.model.webservice;

import br.com.weldelin.jornal.model.db.dao.GS_CacheDao;
import br.com.weldelin.jornal.model.db.dao.GS_PaginaEdicaoDao;
import br.com.weldelin.jornal.model.db.entity.GS_EdicaoEntity;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaEdicaoEntity;

import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.ws.Nix_Request;

import java.sql.SQLException;
import java.util.List;

/**
 * Downloads every page of an edition one request at a time, the thumbnail first and then the full
 * image, skipping any URL already in the cache. Requests run in parallel, so progress continues
 * from the callbacks.
 */
public class GS_EdicaoDownloadManager implements Nix_Request.Nix_RequestDelegate
{

   public interface  GS_EdicaoDownloadManagerDelegate
   {
      void managerDidFinishPagina(GS_PaginaEdicaoEntity pag, int current, int total);

      void managerHadErrorOnPagina(GS_PaginaEdicaoEntity pag, int current, int total);

      void managerDidFinishEdicao(GS_EdicaoEntity edicao, boolean hasError, int totalDownloads);

   }

   private static GS_EdicaoDownloadManager singleton;

   public static GS_EdicaoDownloadManager getInstance()
   {
      if (singleton == null)
      {
         singleton = new GS_EdicaoDownloadManager();
      }

      return singleton;
   }

   private GS_EdicaoDownloadManagerDelegate delegate;
   private GS_EdicaoEntity edicao;
   private Nix_Request request;
   private List<GS_PaginaEdicaoEntity> paginas;
   private int paginaAtualIndex;
   private GS_PaginaEdicaoEntity paginaAtual;
   private String currentUrl;
   private boolean hadErrors = false;
   private boolean working = false;
   private boolean baixarThumb = false; //altera ponteiro para solicitar thumb ou archive do jpg
   private int totalDownloads = 0;

   public void startForEdicao(GS_EdicaoEntity ed, GS_EdicaoDownloadManagerDelegate del)
   {
      delegate = del;
      edicao = ed;
      // Starts at -1 so the first increment in startNextImage selects page 0.
      paginaAtualIndex = -1;
      hadErrors = false;
      working = true;
      baixarThumb = false;
      totalDownloads = 0;

      try
      {
         paginas = GS_PaginaEdicaoDao.getInstance().queryForEdicaoOrderByPagina(edicao);
      }
      catch (SQLException e)
      {
         Nlog.ex("-- sql exception edicao download managers", e);
      }

      //chama para iniciar o processo de download das paginas
      startNextImage();
   }

   private void startNextImage()
   {
      // The loop only goes round again for cached URLs. It ends either after sending one request
      // or after reporting the end of the edition.
      while (true)
      {
         // baixarThumb alternates the step. False means the last page's full image is handled, so
         // move to the next page and take its thumbnail. True means fetch the same page's full
         // image. For two pages the order is: thumb 0, image 0, thumb 1, image 1, then finish.
         if (!baixarThumb)
         {
            paginaAtualIndex++;
            baixarThumb = true;

            // An empty page list finishes at once, with totalDownloads 0.
            if (paginaAtualIndex >= paginas.size())
            {
               //acabou de baixar todas paginas
               delegate.managerDidFinishEdicao(edicao, hadErrors,totalDownloads);
               // Runs after the finish callback, since that call still needs delegate.
               releaseVars();
               break;
            }
            else
            {
               paginaAtual = paginas.get(paginaAtualIndex);
            }
         }
         else
         {
            baixarThumb = false;
         }

         //atualiza current url de referencia
         if (baixarThumb)
         {
            currentUrl = paginaAtual.getUrl_thumb();
         }
         else
         {
            currentUrl = paginaAtual.getUrl_download();
         }

         //verifica se já existe cache
         if (GS_CacheDao.getInstance().cacheExists(currentUrl))
         {
            //se ja tem cache, ignora e atualiza
            continue;
         }

         //passou daqui ?? entao baixar url

         totalDownloads++;
         // totalDownloads has already counted this URL. Cached URLs are never counted.
         request = new Nix_Request(this, currentUrl, Nix_Request.TYPE_BYTE);
         request.send();

         //sai da funcao pois a funcao é executada em paralelo (nix_request)
         break;
      }
   }

   private void releaseVars()
   {
      delegate = null;
      paginas = null;
      paginaAtual = null;
      request = null;
   }

   public void stop()
   {
      if (working)
      {
         if (request != null)
         {
            request.cancel();
            request = null;
         }

         working = false;
      }

      // Runs even when not working, so delegate and lists are dropped in every case.
      releaseVars();
   }

   @Override
   public void onRequestCanceled(Nix_Request r, int icode)
   {
   }

   @Override
   public void onRequestException(Nix_Request r, int icode, Exception e)
   {
      //marca geral que teve erros, acumulando erros >> usado depois para informar user
      hadErrors = true;

      // Pages are reported 1-based: index 0 of 12 is sent as 1 of 12.
      if (!baixarThumb) //baixar thumb pode dar erro, nao pode notificar user
      {
         delegate.managerHadErrorOnPagina(paginaAtual, paginaAtualIndex + 1, paginas.size());
      }

      //segue para a proxima; o fim informa hadErrors
      startNextImage();
   }

   @Override
   public boolean onRequestIsHttpStatusOK(Nix_Request r, int icode)
   {
      // Every HTTP status counts as success, so onRequestOK caches whatever body comes back.
      return true; //aceita qualquer status http
   }

   @Override
   public void onRequestOK(Nix_Request r)
   {
      //salva cache
      GS_CacheDao.getInstance().storeCacheByCodigo(currentUrl, r.getByteResponse());

      // Only full images produce per-page callbacks; thumbnails never do.
      if (!baixarThumb) //baixar thumb pode dar erro, nao pode notificar user
      {
         delegate.managerDidFinishPagina(paginaAtual, paginaAtualIndex + 1, paginas.size());
      }

      //chama para baixar proxima da lista
      startNextImage();
   }

   @Override
   public void onRequestUpdate(Nix_Request r, int current, int total, float progressPercent)
   {
   }

   @Override
   public void onRequestWillBegin(Nix_Request r)
   {
   }
}
