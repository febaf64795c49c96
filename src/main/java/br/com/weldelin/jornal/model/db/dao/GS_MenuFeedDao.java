/*
 * Stores a tree of menu and feed entries in the "menu_feed" table. Each row points to its parent
 * through menu_pai, is grouped by a destino value, and is ordered among its siblings by ordem.
 * Queries read roots and children in ordem order. The overridden delete removes a whole subtree.
 * feedCustomDestino and feedParaDestino get or create a root for a destino plus one child marked
 * lista_pendente, and they return one of them.
 */
package br.com.weldelin.jornal.model.db.dao;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.R;
import br.com.weldelin.jornal.model.db.GS_BaseDao;
import br.com.weldelin.jornal.model.db.GS_DbOpenHelper;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import com.zalrolin.nix.Nlog;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

public class GS_MenuFeedDao extends GS_BaseDao<GS_MenuFeedEntity, Integer> {
    /**
     * Column names used in query conditions. The last two are keys for the extra field, not
     * columns.
     */
    public static final String TABLENAME = "menu_feed";

    public static final String FD_ID = "id";
    public static final String FD_TITULO = "titulo";
    public static final String FD_ICON_URL = "icon_url";
    public static final String FD_THUMB_URL = "thumb_url";
    public static final String FD_SHARE_URL = "share_url";
    public static final String FD_URL = "url";
    public static final String FD_METHOD = "method";
    public static final String FD_COR_FUNDO = "cor_fundo";
    public static final String FD_COR_TITULO = "cor_titulo";
    public static final String FD_COR_HORA = "cor_hora";
    public static final String FD_COR_AUTOR = "cor_autor";
    public static final String FD_COR_EDITORIAL = "cor_editorial";
    public static final String FD_COR_APOIO = "cor_apoio";
    public static final String FD_ATUALIZADO = "atualizado";
    public static final String FD_ORDEM = "ordem";
    public static final String FD_DESTINO = "destino";
    public static final String FD_MENU_PAI = "menu_pai";
    public static final String FD_TIPO_ID = "tipo_id";
    public static final String FD_ID_EXTERNO = "id_externo";
    public static final String FD_DATA_DOWNLOAD = "data_download";
    public static final String FD_LISTA_DESTAQUE = "lista_destaque";
    public static final String FD_LISTA_DESTAQUE_ID = "lista_destaque_id";
    public static final String FD_LISTA_PENDENTE = "lista_pendente";
    public static final String FD_FONTE = "fonte";
    public static final String FD_DATAHORA = "datahora";
    public static final String FD_AUTOR = "autor";
    public static final String FD_EDITORIAL = "editorial";
    public static final String FD_APOIO = "apoio";
    public static final String FD_USAR_LOCATION = "usar_location";
    public static final String FD_USAR_SESSION = "usar_session";
    public static final String FD_PW_PREMIUM = "pw_premium";
    public static final String FD_PW_CONTROLAR = "pw_controlar";

	public static final String FD_SDK_AD_ID = "sdk_ad_id";
	public static final String FD_SAD_SITE_ID = "sad_site_id";
	public static final String FD_SAD_PAGE_ID = "sad_page_id";
	public static final String FD_SAD_FORMAT_ID = "sad_format_id";

	public static final String FD_TEMPLATE_ID = "template_id";
	public static final String FD_TEMPLATE_FILL = "template_fill";
	public static final String FD_TEMPLATE_HEIGHT = "template_height";
	public static final String FD_TEMPLATE_ALIGN = "template_align";

	/* Chaves para acesso ao campo extra */
	public static final String FD_TEMPLATE_EXIBIR_VERSAO_TITULO = "extra_exibir_versao_titulo";
	public static final String FD_TEMPLATE_EXIBIR_VERSAO_NOME   = "extra_exibir_versao_nome";

    public GS_MenuFeedDao(Class<GS_MenuFeedEntity> dataClass) throws SQLException {
        super(dataClass);
    }

    public GS_MenuFeedDao(ConnectionSource connectionSource, Class<GS_MenuFeedEntity> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public GS_MenuFeedDao(ConnectionSource connectionSource, DatabaseTableConfig<GS_MenuFeedEntity> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Returns null if DaoManager fails. The static helpers call this repeatedly instead of keeping
     * an instance.
     */
    public static GS_MenuFeedDao getInstance() {
        GS_MenuFeedDao feedDao = null;

        try {
            feedDao = DaoManager.createDao(GS_DbOpenHelper.getCon(), GS_MenuFeedEntity.class);
        } catch (SQLException ex) {
            Nlog.ex("== Exception get instance", ex);
        }

        return feedDao;
    }

    /**
     * Takes the root row (no parent) with the lowest ordem for this destino. Returns null if there
     * is none.
     */
    public GS_MenuFeedEntity queryPai(int destino) throws SQLException {

        QueryBuilder<GS_MenuFeedEntity, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq(FD_DESTINO, destino).and().isNull(FD_MENU_PAI);
        queryBuilder.orderBy(FD_ORDEM, true);

        return queryBuilder.queryForFirst();
    }

    /**
     * A null parent selects all root rows across every destino. Otherwise it selects the direct
     * children of that parent, sorted by ordem ascending.
     */
    public List<GS_MenuFeedEntity> queryFilhos(GS_MenuFeedEntity paiMenu) throws SQLException {

        QueryBuilder<GS_MenuFeedEntity, Integer> queryBuilder = queryBuilder();

        if (paiMenu == null) {
            queryBuilder.where().isNull(FD_MENU_PAI);
        } else {
            queryBuilder.where().eq(FD_MENU_PAI, paiMenu);
        }
        queryBuilder.orderBy(FD_ORDEM, true);

        return queryBuilder.query();
    }

    /**
     * Same as the single-argument form, but limited to one destino.
     */
    public List<GS_MenuFeedEntity> queryFilhos(GS_MenuFeedEntity paiMenu, int destino) throws SQLException {

        QueryBuilder<GS_MenuFeedEntity, Integer> queryBuilder = queryBuilder();

        if (paiMenu == null) {
            queryBuilder.where().isNull(FD_MENU_PAI).and().eq(FD_DESTINO, destino);
        } else {
            queryBuilder.where().eq(FD_MENU_PAI, paiMenu).and().eq(FD_DESTINO, destino);
        }
        queryBuilder.orderBy(FD_ORDEM, true);

        return queryBuilder.query();
    }

    /**
     * Top-level rows of the main menu, in ordem order.
     */
    public List<GS_MenuFeedEntity> queryMenus() throws SQLException {

        QueryBuilder<GS_MenuFeedEntity, Integer> queryBuilder = queryBuilder();

        queryBuilder.where().isNull(FD_MENU_PAI).and().eq(FD_DESTINO, GS_MenuFeedEntity.DESTINO_MENU);
        queryBuilder.orderBy(FD_ORDEM, true);

        return queryBuilder.query();
    }

    /**
     * External ids are not forced unique here, so only the first match is returned, or null if
     * there is none.
     */
    public GS_MenuFeedEntity queryByIdExterno(int idExterno) throws SQLException {

        QueryBuilder<GS_MenuFeedEntity, Integer> queryBuilder = queryBuilder();

        queryBuilder.where().eq(FD_ID_EXTERNO, idExterno);

        return queryBuilder.queryForFirst();
    }

    /**
     * No order is applied, so the rows come back in the database's order.
     */
    public List<GS_MenuFeedEntity> queryListaDestaqueId(int listaDestaqueId) throws SQLException {
        QueryBuilder<GS_MenuFeedEntity, Integer> builder = this.queryBuilder();

        Where<GS_MenuFeedEntity, Integer> where = builder.where();
        where.eq(FD_LISTA_DESTAQUE_ID, listaDestaqueId);

        return builder.query();
    }

    /**
     * Uses the same filter and order as queryMenus: the main-menu roots sorted by ordem.
     */
    public List<GS_MenuFeedEntity> queryFirstMenu() throws SQLException {
        QueryBuilder<GS_MenuFeedEntity, Integer> builder = this.queryBuilder();

        Where<GS_MenuFeedEntity, Integer> where = builder.where();

        where.eq(FD_DESTINO, GS_MenuFeedEntity.DESTINO_MENU).and().isNull(FD_MENU_PAI);
        builder.orderBy(FD_ORDEM, true);

        return builder.query();
    }

    /**
     * Each child is removed through the overridden delete, so their descendants go too. It returns
     * true whenever no SQLException is thrown.
     */
    public boolean deleteAllFilhos(GS_MenuFeedEntity paiMenu) throws SQLException {
        List<GS_MenuFeedEntity> fList = queryFilhos(paiMenu);

        if (fList == null) {
            return true;
        }

        for (GS_MenuFeedEntity feedEntity : fList) {
            delete(feedEntity);
        }

        return true;
    }

    /**
     * Deletes depth first: every child subtree is removed before the row itself, so no row is left
     * pointing at a deleted parent.
     */
    @Override
    public int delete(GS_MenuFeedEntity menuEntity) throws SQLException {
        List<GS_MenuFeedEntity> filhos = queryFilhos(menuEntity);
        for (GS_MenuFeedEntity filho : filhos) {
            delete(filho);
        }

        return super.delete(menuEntity);
    }

    /**
     * Reuses the custom-destino root if one exists and removes its old children, or prepares a new
     * root. Rows are written only when tipoId is TIPO_LIST, in which case it saves the root and
     * one child marked lista_pendente. Returns the root, or null on SQLException.
     */
    public GS_MenuFeedEntity feedCustomDestino(String urlFeed, String titulo, int tipoId) {

        GS_MenuFeedEntity menuPai = null;
        GS_MenuFeedEntity menuFilho = null;

        try {
            menuPai = getInstance().queryPai(GS_MenuFeedEntity.DESTINO_CUSTOM);
            if (menuPai == null) {
                menuPai = new GS_MenuFeedEntity();
                menuPai.setDestino(GS_MenuFeedEntity.DESTINO_CUSTOM);
            } else if (menuPai.getId() != null) { //ja foi criado antes e deve ser excluido
                deleteAllFilhos(menuPai);
            }

            menuPai.setTipo_id(tipoId);
            menuPai.setUrl(urlFeed);
            menuPai.setTitulo(titulo);
            menuPai.setPw_controlar(false); //destino geral
            menuPai.setPw_premium(false);
            menuPai.setLista_pendente(false);

            if (tipoId == GS_MenuFeedEntity.TIPO_LIST) {

                menuFilho = new GS_MenuFeedEntity();
                menuFilho.setDestino(GS_MenuFeedEntity.DESTINO_CUSTOM);
                menuFilho.setTipo_id(tipoId);
                menuFilho.setUrl(urlFeed);
                menuFilho.setPw_premium(false);
                menuFilho.setPw_controlar(false);
                menuFilho.setLista_pendente(true);

                // The root must be saved first so it has an id that the child's menu_pai can
                // reference.
                menuPai.createOrUpdate();

                menuFilho.setMenu_pai(menuPai);
                menuFilho.createOrUpdate();

            }

        } catch (SQLException e) {
            e.printStackTrace();
            menuPai = null;
        }

        return menuPai;
    }


/**
 * Mettodos estaticos auxilares
 */

    public static GS_MenuFeedEntity feedParaDestino(int destino, boolean filho) {

        // Gets or creates the root for the given destino and its first child, sets the title from
        // string resources, and for search, recommended and special destinos also sets the child's
        // URL from GS_Configs. It then saves both rows and returns the child when filho is true,
        // otherwise the root. It returns null on SQLException.
        GS_MenuFeedEntity menuPai = null;
        GS_MenuFeedEntity menuFilho = null;

        try {
            menuPai = getInstance().queryPai(destino);
            if (menuPai == null) {
                menuPai = new GS_MenuFeedEntity();
                menuPai.createOrUpdate(); //gerando ID
            }

            // Children are looked up by parent only. An existing first child is reused, so
            // repeated calls keep a single child per root.
            List<GS_MenuFeedEntity> menusFilhos = getInstance().queryFilhos(menuPai);
            if (menusFilhos.size() > 0) {
                menuFilho = menusFilhos.get(0);
            } else {
                menuFilho = new GS_MenuFeedEntity();
                menuFilho.setMenu_pai(menuPai);
            }

            // A destino with no case keeps whatever title and URL the rows already had.
            switch (destino) {
            case GS_MenuFeedEntity.DESTINO_MENU:
                menuPai.setTitulo(JornalApp.getInstance().getString(R.string.menu_action_menu));
                break;
            case GS_MenuFeedEntity.DESTINO_FEED:
                menuPai.setTitulo(JornalApp.getInstance().getString(R.string.menu_action_feeds));
                break;

            case GS_MenuFeedEntity.DESTINO_DESTAQUE:
                menuPai.setTitulo(JornalApp.getInstance().getString(R.string.menu_action_destaques));
                break;

            case GS_MenuFeedEntity.DESTINO_PESQUISA:
                menuPai.setTitulo(JornalApp.getInstance().getString(R.string.menu_action_resultado));
                menuFilho.setUrl(GS_Configs.getStringForKey("busca_url"));
                break;

            case GS_MenuFeedEntity.DESTINO_RECOMENDADAS:
                menuPai.setTitulo(JornalApp.getInstance().getString(R.string.menu_action_recomendadas));
                menuFilho.setUrl(GS_Configs.getStringForKey("recomendadas_url"));
                break;

            case GS_MenuFeedEntity.DESTINO_ESPECIAIS:
                menuPai.setTitulo(JornalApp.getInstance().getString(R.string.menu_action_especiais));
                menuFilho.setUrl(GS_Configs.getStringForKey("especiais_url"));
                break;
            }

            menuPai.setTipo_id(GS_MenuFeedEntity.TIPO_LIST);
            menuPai.setLista_pendente(false);
            menuPai.setDestino(destino);
            menuPai.createOrUpdate();

            // The child copies the root's title and is marked lista_pendente. It is saved after
            // the root so that menu_pai refers to a stored row.
            menuFilho.setTitulo(menuPai.getTitulo());
            menuFilho.setTipo_id(GS_MenuFeedEntity.TIPO_LIST);
            menuFilho.setLista_pendente(true);
            menuFilho.setDestino(destino);
            menuFilho.createOrUpdate();

            // Removes anything below the child, so the child's list starts empty each time this
            // runs.
            getInstance().deleteAllFilhos(menuFilho);


        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

        return filho ? menuFilho : menuPai;
    }

}
