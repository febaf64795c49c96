/*
 * Queries the page rows of newspaper editions in the "pagina_edicao" table, where each row links
 * to its edition through edicao_id. Pages can be listed in page-number order or fetched one at a
 * time by edition and page number. getInstance follows the same pattern as the other DAOs and
 * returns null when the DAO cannot be built.
 */
package br.com.weldelin.jornal.model.db.dao;

import br.com.weldelin.jornal.model.db.GS_BaseDao;
import br.com.weldelin.jornal.model.db.GS_DbOpenHelper;
import br.com.weldelin.jornal.model.db.entity.GS_EdicaoEntity;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaEdicaoEntity;

import com.zalrolin.nix.Nlog;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

public class GS_PaginaEdicaoDao extends GS_BaseDao<GS_PaginaEdicaoEntity, Integer>
{
    /**
     * Column names used in the queries below. FD_EDICAO is the foreign-key column matched against
     * an edition entity.
     */
    public static final String TABLENAME = "pagina_edicao";
    public static final String FD_ID = "id";
    public static final String FD_EDICAO = "edicao_id";
    public static final String FD_URL_THUMB = "url_thumb";
    public static final String FD_URL_DOWNLOAD = "url_download";
    public static final String FD_PAGINA = "pagina";
    public static final String FD_PAGE_HEIGHT = "page_height";
    public static final String FD_PAGE_WIDTH = "page_width";

    public GS_PaginaEdicaoDao (Class<GS_PaginaEdicaoEntity> dataClass) throws SQLException
    {
        super(dataClass);
    }

    public GS_PaginaEdicaoDao (ConnectionSource connectionSource, Class<GS_PaginaEdicaoEntity> dataClass) throws SQLException
    {
        super(connectionSource, dataClass);
    }

    public GS_PaginaEdicaoDao (ConnectionSource connectionSource, DatabaseTableConfig<GS_PaginaEdicaoEntity> tableConfig) throws SQLException
    {
        super(connectionSource, tableConfig);
    }

    public static GS_PaginaEdicaoDao getInstance ()
    {
        GS_PaginaEdicaoDao pgDao = null;

        try {
            pgDao = DaoManager.createDao(GS_DbOpenHelper.getCon(), GS_PaginaEdicaoEntity.class);
        }
        catch (SQLException ex) {
            Nlog.ex("== Exception get instance", ex);
        }

        return pgDao;
    }

    /**
     * Returns every page of the edition ordered by the pagina number ascending, or an empty list
     * if it has none.
     */
    public List<GS_PaginaEdicaoEntity> queryForEdicaoOrderByPagina (GS_EdicaoEntity edicao) throws SQLException
    {
        QueryBuilder<GS_PaginaEdicaoEntity, Integer> queryBuilder = this.queryBuilder();
        Where<GS_PaginaEdicaoEntity, Integer> where = queryBuilder.where();

        where.eq(FD_EDICAO, edicao);
        queryBuilder.orderBy(FD_PAGINA, true);

        return queryBuilder.query();
    }

    /**
     * The dangling and() joins the two eq calls on the same Where, so the condition is edition AND
     * page number. It returns the first match, or null if that page does not exist.
     */
    public GS_PaginaEdicaoEntity queryForEdicaoPagina(GS_EdicaoEntity edicao, int pagina)
            throws SQLException {

        QueryBuilder<GS_PaginaEdicaoEntity, Integer> queryBuilder = this.queryBuilder();
        Where<GS_PaginaEdicaoEntity, Integer> where = queryBuilder.where();

        where.eq(FD_EDICAO, edicao).and();
        where.eq(FD_PAGINA, pagina);

        return queryBuilder.queryForFirst();
    }

}
