/*
 * Data access for the edicao_pagina_elemento table. getInstance builds the DAO through ORMLite's
 * DaoManager on the connection from GS_DbOpenHelper.getCon(), and queryForPagina lists the element
 * rows of one edition page. The FD_ constants name the columns used when building queries.
 */
package br.com.weldelin.jornal.model.db.dao;

import br.com.weldelin.jornal.model.db.GS_BaseDao;
import br.com.weldelin.jornal.model.db.GS_DbOpenHelper;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaEdicaoEntity;
import br.com.weldelin.jornal.model.db.entity.GS_PaginaElementoEntity;

import com.zalrolin.nix.Nlog;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

public class GS_PaginaElementoDao extends GS_BaseDao<GS_PaginaElementoEntity, Integer> {

    /**
     * These names must match the entity's column mapping, or building a query on them fails.
     */
    public static final String TABLENAME = "edicao_pagina_elemento";
    public static final String FD_ID = "id";
    public static final String FD_PAGINA_EDICAO = "pagina_edicao_id";
    public static final String FD_TIPO = "tipo";
    public static final String FD_URL = "url";
    public static final String FD_THUMB_URL = "thumb_url";
    public static final String FD_RECT_X = "rect_x";
    public static final String FD_RECT_Y = "rect_y";
    public static final String FD_RECT_WIDTH = "rect_width";
    public static final String FD_RECT_HEIGHT = "rect_height";

    /**
     * All three constructors pass their arguments straight to GS_BaseDao. DaoManager creates DAOs
     * reflectively through a constructor that takes a ConnectionSource plus the class or the table
     * config.
     */
    public GS_PaginaElementoDao(ConnectionSource connectionSource, DatabaseTableConfig<GS_PaginaElementoEntity> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public GS_PaginaElementoDao(ConnectionSource connectionSource, Class<GS_PaginaElementoEntity> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public GS_PaginaElementoDao(Class<GS_PaginaElementoEntity> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Logs the error and returns null when DaoManager throws SQLException, so callers must check
     * for null.
     */
    public static GS_PaginaElementoDao getInstance() {
        GS_PaginaElementoDao dao = null;
        try {
            dao = DaoManager.createDao(GS_DbOpenHelper.getCon(), GS_PaginaElementoEntity.class);
        } catch (SQLException e) {
            Nlog.ex("== Exception get instance", e);
        }
        return dao;
    }

    /**
     * Builds a fresh query on each call with one equality condition on the page column, using the
     * page entity itself as the value. No ordering is applied, and the list is empty when nothing
     * matches.
     */
    public List<GS_PaginaElementoEntity> queryForPagina(GS_PaginaEdicaoEntity pagina) throws SQLException {
        QueryBuilder<GS_PaginaElementoEntity, Integer> queryBuilder = queryBuilder();
        Where<GS_PaginaElementoEntity, Integer> where = queryBuilder.where();
        where.eq(FD_PAGINA_EDICAO, pagina);

        return queryBuilder.query();
    }

}
