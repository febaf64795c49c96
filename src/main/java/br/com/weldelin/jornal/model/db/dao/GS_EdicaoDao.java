/*
 * Reads and maintains newspaper edition rows in the "edicao" table. Editions can be listed newest
 * first or looked up by their maven_id. The static helpers use GS_CacheDao to clear or total the
 * cached files of an edition's pages, where each page's download and thumbnail URLs are the cache
 * keys. bugDeleteNullEdicao removes rows that lack a name, date or maven_id.
 */
package br.com.weldelin.jornal.model.db.dao;

import br.com.weldelin.jornal.model.db.GS_BaseDao;
import br.com.weldelin.jornal.model.db.GS_DbOpenHelper;
import br.com.weldelin.jornal.model.db.entity.GS_CacheEntity;
import br.com.weldelin.jornal.model.db.entity.GS_EdicaoEntity;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaEdicaoEntity;

import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

public class GS_EdicaoDao extends GS_BaseDao<GS_EdicaoEntity, Integer>
{
    /**
     * Column names used when building queries and deletes in this class.
     */
    public static final String TABLENAME = "edicao";
    public static final String FD_ID = "id";
    public static final String FD_NOME = "nome";
    public static final String FD_DATA_EDICAO = "data_edicao";
    public static final String FD_MAVEN_ID = "maven_id";
    public static final String FD_NRO_PAGINAS = "nro_paginas";
    public static final String FD_PAGINA_ATUAL = "pagina_atual";
    public static final String FD_STATUS = "status";
    public static final String FD_IAP_CODIGO = "iap_codigo";
    public static final String FD_URL_CAPA = "url_capa";

    public GS_EdicaoDao (Class<GS_EdicaoEntity> dataClass) throws SQLException
    {
        super(dataClass);
    }

    public GS_EdicaoDao (ConnectionSource connectionSource, Class<GS_EdicaoEntity> dataClass) throws SQLException
    {
        super(connectionSource, dataClass);
    }

    public GS_EdicaoDao (ConnectionSource connectionSource, DatabaseTableConfig<GS_EdicaoEntity> tableConfig) throws SQLException
    {
        super(connectionSource, tableConfig);
    }

    /**
     * Returns null if DaoManager cannot build the DAO. The error is logged.
     */
    public static GS_EdicaoDao getInstance ()
    {
        GS_EdicaoDao edicaoDao = null;

        try {
            edicaoDao = DaoManager.createDao(GS_DbOpenHelper.getCon(), GS_EdicaoEntity.class);
        }
        catch (SQLException ex) {
            Nlog.ex("== Exception get instance", ex);
        }

        return edicaoDao;
    }

    /**
     * Orders by data_edicao descending, so the newest edition comes first.
     */
    public List<GS_EdicaoEntity> queryForAllOrderByDataDesc () throws SQLException
    {
        QueryBuilder<GS_EdicaoEntity, Integer> queryBuilder = this.queryBuilder();
        queryBuilder.orderBy(FD_DATA_EDICAO, false);

        return queryBuilder.query();
    }

    public GS_EdicaoEntity queryForMavenId (String mavenId) throws SQLException
    {
        // The maven_id column is the lookup key for both names, so this simply delegates.
        return queryForCodigoEdicao(mavenId); //padrao: considerar que o mavenId é codigo/nome
    }

    public GS_EdicaoEntity queryForCodigoEdicao(String mavenId) throws SQLException {

        // An empty or missing id returns null without querying.
        if(Nix_Utils.stringIsEmpty(mavenId)){
            return null;
        }

        QueryBuilder<GS_EdicaoEntity, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq(FD_MAVEN_ID, mavenId);

        List<GS_EdicaoEntity> edicoes = queryBuilder.query();

        // If several rows share the maven_id, the first one the database returns is used, since no
        // order is set.
        if (edicoes.size() > 0) {
            return edicoes.get(0);
        }

        return null;
    }

    /**
     * Only the cached page and thumbnail files and their cache rows are cleared. The page rows
     * themselves are not touched here, and each clear result is ignored.
     */
    public static void deletePaginasFromEdicao (GS_EdicaoEntity edicao)
    {
        GS_CacheDao cacheDao = GS_CacheDao.getInstance();

        for (GS_PaginaEdicaoEntity pg : edicao.getPaginas()) {
            cacheDao.clearCacheByCodigo(pg.getUrl_download());
            cacheDao.clearCacheByCodigo(pg.getUrl_thumb());
        }
    }

    /**
     * Adds up the stored byte sizes of each page's cached download and thumbnail, counting only
     * the keys that are in the cache. For example, two pages with downloads of 100 and 200 and a
     * single cached thumbnail of 10 give 310.
     */
    public static long tamanhoOfEdicao (GS_EdicaoEntity edicao)
    {
        long tamanho = 0l;
        GS_CacheDao cacheDao = GS_CacheDao.getInstance();
        GS_CacheEntity cacheDown = null;
        GS_CacheEntity cacheThumb = null;

        try {

            for (GS_PaginaEdicaoEntity pgEd : edicao.getPaginas()) {
                cacheDown = cacheDao.queryForId(pgEd.getUrl_download());
                if (cacheDown != null) {
                    tamanho += cacheDown.getTamanho();
                }

                cacheThumb = cacheDao.queryForId(pgEd.getUrl_thumb());
                if (cacheThumb != null) {
                    tamanho += cacheThumb.getTamanho();
                }
            }
        }
        catch (SQLException ex) {
            Nlog.ex("exception count sizeEdicao", ex);
            // -1 tells callers the total could not be computed, as opposed to 0 for nothing
            // cached.
            tamanho = -1l;
        }

        return tamanho;
    }

    public void bugDeleteNullEdicao ()
    {
    	// Deletes every edition where nome, data_edicao or maven_id is null, since any one of them
    	// is enough. Then it logs how many rows were removed. Errors are printed and not rethrown.
    	DeleteBuilder<GS_EdicaoEntity, Integer> deleteBuilder = deleteBuilder();
    	try {
    		Where<GS_EdicaoEntity, Integer> where = deleteBuilder.where();

    		where.isNull(FD_NOME).or().isNull(FD_DATA_EDICAO).or().isNull(FD_MAVEN_ID);

    		int qtde = deleteBuilder.delete();
    		Nlog.a("BugDeleteNullEdicao qtde: " + qtde);
		}
    	catch (Exception e) {
    		e.printStackTrace();
		}
    }

}
