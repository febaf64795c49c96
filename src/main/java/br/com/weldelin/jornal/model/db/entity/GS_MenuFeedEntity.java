/*
 * Maps one row of the menu_feed table. Each entry is a node in a tree: it points to its parent
 * through menu_pai, and ORMLite returns its children through the menus collection, ordered by
 * ordem. Groups of integer and letter code constants sit beside the columns. Several getters
 * substitute defaults for null columns, and getShareFeedIntent builds an Android share intent from
 * the entry's URLs and title.
 */
package br.com.weldelin.jornal.model.db.entity;

import android.content.Intent;

import br.com.weldelin.jornal.model.db.GS_BaseEntity;
import br.com.weldelin.jornal.model.db.dao.GS_MenuFeedDao;

import com.zalrolin.nix.Nix_Utils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "menu_feed", daoClass = GS_MenuFeedDao.class)
public class GS_MenuFeedEntity extends GS_BaseEntity {

    // MENU features
    public static final int TIPO_NONE = 0;

    /**
     * Feature codes run from 1 to 6, plus 10. The content kinds below start at 101, so the two
     * groups never overlap.
     */
    public static final int TIPO_CONFIG = 1;
    public static final int TIPO_MINHAS_EDICOES = 2;
    public static final int TIPO_EDICAO_DIGITAL = 3;
    public static final int TIPO_CARTAO_ASSINANTE = 4;
    public static final int TIPO_LOGIN_LOGOUT = 5;
    public static final int TIPO_LIST = 6;
    /**
     * Radio play/pause sits at 10, apart from the contiguous 1 to 6 run.
     */
    public static final int TIPO_RADIO_PLAY_PAUSE = 10;


    public static final int TIPO_WEBVIEW = 101;
    public static final int TIPO_GALERIA = 102;
    public static final int TIPO_VIDEO = 103;
    public static final int TIPO_WEBLINK = 104;
    public static final int TIPO_WEBVIEW_FULL = 105;


    // menu destino
    public static final int DESTINO_MENU = 1;
    /**
     * Destination codes run from 1 to 7 with no gaps.
     */
    public static final int DESTINO_FEED = 2;
    public static final int DESTINO_DESTAQUE = 3;
    public static final int DESTINO_PESQUISA = 4;
    public static final int DESTINO_RECOMENDADAS = 5;
    public static final int DESTINO_ESPECIAIS = 6;
    public static final int DESTINO_CUSTOM = 7;

    // menu templates IDs
    public static final int TEMPLATE_FEED = 1;
    /**
     * Template IDs are not contiguous. Feed and video variants take 1 to 5, label, fixed image and
     * webview take 20 to 22, the ad template takes 30, and the menu item and divider take 50 and
     * 51.
     */
    public static final int TEMPLATE_FEED_DESTAQUE = 2;
    public static final int TEMPLATE_VIDEO = 3;
    public static final int TEMPLATE_VIDEO_DESTAQUE = 4;
    public static final int TEMPLATE_DESTAQUE_SEM_EDITORIAL = 5;
    public static final int TEMPLATE_AD = 30;
    public static final int TEMPLATE_LABEL = 20;
    public static final int TEMPLATE_IMAGEM_FIXA = 21;
    public static final int TEMPLATE_WEBVIEW = 22;
    public static final int TEMPLATE_MENU_ITEM = 50;
    public static final int TEMPLATE_MENU_ITEM_DIVIDER = 51;


    // menu extras
    public static final String METHOD_POST = "post";
    public static final String METHOD_GET = "get";

    /**
     * These are single-letter codes. The setters for template_align and template_fill store any
     * string they are given and do not check it against these constants.
     */
    public static final String TEMPLATE_ALIGN_CENTER = "C";
    public static final String TEMPLATE_ALIGN_LEFT = "L";
    public static final String TEMPLATE_ALIGN_RIGHT = "R";

    // image tamplate scale fill mode
    public static final String TEMPLATE_SCALE_FILL_XY = "F";
    public static final String TEMPLATE_SCALE_ASPECT_FIT = "A";
    public static final String TEMPLATE_SCALE_FILL_KEEP_ASPECT = "K";

    /**
     * The database assigns this on insert, so it stays null on a new instance until the row is
     * created through the DAO.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    protected Integer id;
    /**
     * id_externo and tipo_id are indexed so lookups by either column avoid a full table scan.
     */
    @DatabaseField(columnName = "id_externo", index = true)
    protected Integer id_externo;
    @DatabaseField(columnName = "tipo_id", index = true)
    protected Integer tipo_id;
    @DatabaseField(columnName = "lista_pendente")
    protected Boolean lista_pendente;
    /**
     * This is a plain integer column, separate from the foreign lista_destaque field below.
     * Nothing in this class keeps the two in step.
     */
    @DatabaseField(columnName = "lista_destaque_id")
    protected Integer lista_destaque_id;
    /**
     * This is a self-referencing foreign field. ORMLite stores only the referenced row's id and,
     * on load, fills in just that id unless the object is refreshed.
     */
    @DatabaseField(columnName = "lista_destaque", foreign = true)
    protected GS_MenuFeedEntity lista_destaque;
    @DatabaseField(columnName = "apoio")
    protected String apoio;
    @DatabaseField(columnName = "editorial")
    protected String editorial;
    /**
     * DATE_LONG stores the Date as epoch milliseconds. data_download below uses the same encoding.
     */
    @DatabaseField(columnName = "datahora", dataType = DataType.DATE_LONG)
    protected Date dataHora;
    @DatabaseField(columnName = "autor")
    protected String autor;
    @DatabaseField(columnName = "fonte")
    protected String fonte;
    @DatabaseField(columnName = "titulo")
    protected String titulo;
    @DatabaseField(columnName = "cor_apoio")
    protected String cor_apoio;
    @DatabaseField(columnName = "cor_editorial")
    protected String cor_editorial;
    @DatabaseField(columnName = "cor_titulo")
    protected String cor_titulo;
    @DatabaseField(columnName = "cor_autor")
    protected String cor_autor;
    @DatabaseField(columnName = "cor_hora")
    protected String cor_hora;
    /**
     * template_height may be null, and getTemplate_height returns it unchanged.
     */
    @DatabaseField(columnName = "template_id")
    protected Integer template_id;
    @DatabaseField(columnName = "template_height")
    protected Integer template_height;
    @DatabaseField(columnName = "template_align")
    protected String template_align;
    @DatabaseField(columnName = "template_fill")
    protected String template_fill;
    @DatabaseField(columnName = "sdk_ad_id")
    protected Integer sdk_ad_id;
    @DatabaseField(columnName = "sad_site_id")
    protected Integer sad_site_id;
    @DatabaseField(columnName = "sad_page_id")
    protected String sad_page_id;
    @DatabaseField(columnName = "sad_format_id")
    protected Integer sad_format_id;
    @DatabaseField(columnName = "method")
    protected String method;
    @DatabaseField(columnName = "usar_session")
    protected Boolean usar_session;
    @DatabaseField(columnName = "usar_location")
    protected Boolean usar_location;
    @DatabaseField(columnName = "url")
    protected String url;
    @DatabaseField(columnName = "thumb_url")
    protected String thumb_url;
    @DatabaseField(columnName = "icon_url")
    protected String icon_url;
    /**
     * atualizado is held as free text, not as a Date, so no DATE_LONG conversion applies to it.
     */
    @DatabaseField(columnName = "atualizado")
    protected String atualizado;
    @DatabaseField(columnName = "share_url")
    protected String share_url;
    @DatabaseField(columnName = "destino")
    protected Integer destino;
    @DatabaseField(columnName = "ordem")
    protected Integer ordem;
    /**
     * pw_controlar and pw_premium are nullable. Their getters replace null with a default and
     * write that default back into the field.
     */
    @DatabaseField(columnName = "pw_controlar")
    protected Boolean pw_controlar;
    @DatabaseField(columnName = "pw_premium")
    protected Boolean pw_premium;
    @DatabaseField(columnName = "extra_exibir_versao_titulo")
    protected Boolean extra_exibir_versao_titulo;
    @DatabaseField(columnName = "extra_exibir_versao_nome")
    protected Boolean extra_exibir_versao_nome;
    @DatabaseField(columnName = "data_download", dataType = DataType.DATE_LONG)
    protected Date data_download;
    /**
     * The parent is stored as the parent row's id; a null parent is stored as a null column.
     */
    @DatabaseField(columnName = "menu_pai", foreign = true)
    protected GS_MenuFeedEntity menu_pai; // parent
    /**
     * Children are the rows whose menu_pai points at this entry, returned in ascending ordem.
     * ORMLite fills this collection when the entity is read through its DAO, and by default it
     * queries the children lazily on iteration.
     */
    @ForeignCollectionField(orderColumnName = "ordem", orderAscending = true, foreignFieldName = "menu_pai")
    protected ForeignCollection<GS_MenuFeedEntity> menus; // children

    /**
     * ORMLite needs a no-argument constructor to instantiate rows.
     */
    public GS_MenuFeedEntity() {
    }

    /**
     * Each call returns GS_MenuFeedDao.getInstance(); the entity keeps no DAO reference of its
     * own.
     */
    @Override
    public GS_MenuFeedDao dao() {
        return GS_MenuFeedDao.getInstance();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId_externo() {
        return id_externo;
    }

    public void setId_externo(Integer id_externo) {
        this.id_externo = id_externo;
    }

    public Integer getTipo_id() {
        return tipo_id;
    }

    public void setTipo_id(Integer tipo_id) {
        this.tipo_id = tipo_id;
    }

    public Boolean getLista_pendente() {
        return lista_pendente;
    }

    public void setLista_pendente(Boolean lista_pendente) {
        this.lista_pendente = lista_pendente;
    }

    public GS_MenuFeedEntity getLista_destaque() {
        return lista_destaque;
    }

    public void setLista_destaque(GS_MenuFeedEntity lista_destaque) {
        this.lista_destaque = lista_destaque;
    }

    public Integer getLista_destaque_id() {
        return lista_destaque_id;
    }

    public void setLista_destaque_id(Integer lista_destaque_id) {
        this.lista_destaque_id = lista_destaque_id;
    }

    public String getCor_titulo() {
        return cor_titulo;
    }

    public void setCor_titulo(String cor_titulo) {
        this.cor_titulo = cor_titulo;
    }

    public String getCor_apoio() {
        return cor_apoio;
    }

    public void setCor_apoio(String cor_apoio) {
        this.cor_apoio = cor_apoio;
    }

    public String getCor_editorial() {
        return cor_editorial;
    }

    public void setCor_editorial(String cor_editorial) {
        this.cor_editorial = cor_editorial;
    }

    public String getCor_autor() {
        return cor_autor;
    }

    public void setCor_autor(String cor_autor) {
        this.cor_autor = cor_autor;
    }

    public String getCor_fundo() {
        return cor_fundo;
    }

    public void setCor_fundo(String cor_fundo) {
        this.cor_fundo = cor_fundo;
    }

    /**
     * This is still a mapped column even though it is declared among the accessors, because field
     * position does not affect the mapping.
     */
    @DatabaseField(columnName = "cor_fundo")
    protected String cor_fundo;

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    public Boolean getUsar_session() {
        // Null reads as false without changing the stored field. getUsar_location and
        // getExtra_exibir_versao_titulo follow the same pattern.
        return (usar_session == null ? Boolean.valueOf(false) : usar_session);
    }

    public void setUsar_session(Boolean usar_session) {
        this.usar_session = usar_session;
    }

    public Boolean getUsar_location() {
        return (usar_location == null ? Boolean.valueOf(false) : usar_location);
    }

    public void setUsar_location(Boolean usar_location) {
        this.usar_location = usar_location;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Boolean getExtra_exibir_versao_titulo() {
        return (extra_exibir_versao_titulo == null ? Boolean.valueOf(false) : extra_exibir_versao_titulo);
    }

    public void setExtra_exibir_versao_titulo(Boolean extra_exibir_versao_titulo) {
        this.extra_exibir_versao_titulo = extra_exibir_versao_titulo;
    }

    public String getCor_hora() {
        return cor_hora;
    }

    public void setCor_hora(String cor_hora) {
        this.cor_hora = cor_hora;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public Integer getTemplate_id() {
        return template_id;
    }

    public void setTemplate_id(Integer template_id) {
        this.template_id = template_id;
    }

    public Integer getTemplate_height() {
        return template_height;
    }

    public void setTemplate_height(Integer template_height) {
        this.template_height = template_height;
    }

    public String getTemplate_align() {
        return template_align;
    }

    public void setTemplate_align(String template_align) {
        this.template_align = template_align;
    }

    public String getThumb_url() {
        return thumb_url;
    }

    public void setThumb_url(String thumb_url) {
        this.thumb_url = thumb_url;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getTemplate_fill() {
        return template_fill;
    }

    public void setTemplate_fill(String template_fill) {
        this.template_fill = template_fill;
    }

    public Integer getSdk_ad_id() {
        return sdk_ad_id;
    }

    public void setSdk_ad_id(Integer sdk_ad_id) {
        this.sdk_ad_id = sdk_ad_id;
    }

    public Integer getSad_site_id() {
        return sad_site_id;
    }

    public void setSad_site_id(Integer sad_site_id) {
        this.sad_site_id = sad_site_id;
    }

    public String getSad_page_id() {
        return sad_page_id;
    }

    public void setSad_page_id(String sad_page_id) {
        this.sad_page_id = sad_page_id;
    }

    public Integer getSad_format_id() {
        return sad_format_id;
    }

    public void setSad_format_id(Integer sad_format_id) {
        this.sad_format_id = sad_format_id;
    }

    public String getEditorial() {
        // Null becomes an empty string, so callers can concatenate or measure the result without a
        // null check. The field itself keeps null.
        return (editorial == null ? "" : editorial);
    }

    public void setEditorial(String editorial) {
        this.editorial = editorial;
    }

    public String getAutor() {
        return autor;
    }

    public void setAutor(String autor) {
        this.autor = autor;
    }

    public String getApoio() {
        return apoio;
    }

    public void setApoio(String apoio) {
        this.apoio = apoio;
    }

    public Date getDataHora() {
        return dataHora;
    }

    public void setDataHora(Date dataHora) {
        this.dataHora = dataHora;
    }

    public Boolean getExtra_exibir_versao_nome() {
        // Returns the raw value, which can be null, unlike getExtra_exibir_versao_titulo.
        return extra_exibir_versao_nome;
    }

    public void setExtra_exibir_versao_nome(Boolean extra_exibir_versao_nome) {
        this.extra_exibir_versao_nome = extra_exibir_versao_nome;
    }

    public String getAtualizado() {
        return atualizado;
    }

    public void setAtualizado(String atualizado) {
        this.atualizado = atualizado;
    }

    public Date getData_download() {
        return data_download;
    }

    public void setData_download(Date data_download) {
        this.data_download = data_download;
    }

    public Integer getDestino() {
        return destino;
    }

    public void setDestino(Integer destino) {
        this.destino = destino;
    }

    public Integer getOrdem() {
        return ordem;
    }

    public void setOrdem(Integer ordem) {
        this.ordem = ordem;
    }

    public GS_MenuFeedEntity getMenu_pai() {
        return menu_pai;
    }

    public String getFonte() {

        return fonte;
    }

    public void setFonte(String fonte) {
        this.fonte = fonte;
    }

    public void setMenu_pai(GS_MenuFeedEntity menu_pai) {
        this.menu_pai = menu_pai;
    }

    public Boolean getPw_controlar() {
        // This writes true into the field, so a later save persists true where the column had been
        // null.
        if (pw_controlar == null) pw_controlar = true;
        return pw_controlar;
    }

    public void setPw_controlar(Boolean pw_controlar) {
        this.pw_controlar = pw_controlar;
    }

    public Boolean getPw_premium() {
        // Uses the same write-back pattern, with false as the default.
        if (pw_premium == null) pw_premium = false;
        return pw_premium;
    }

    public void setPw_premium(Boolean pw_premium) {
        this.pw_premium = pw_premium;
    }

    /**
     * Null on an instance created with new until ORMLite loads the entity or setMenus is called.
     */
    public ForeignCollection<GS_MenuFeedEntity> getMenus() {
        return menus;
    }

    public void setMenus(ForeignCollection<GS_MenuFeedEntity> menus) {
        this.menus = menus;
    }

    public String getUrl() {
        // Trims surrounding whitespace on read, so " a/b " gives "a/b". Null passes through, and
        // the stored value stays untrimmed.
        return (url == null ? url : url.trim());
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Falls back to a fixed placeholder only when titulo is null; an empty title is returned
        // as it is.
        return (titulo == null ? "- menu sem titulo -" : titulo);
    }

    public Intent getShareFeedIntent() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        // Uses share_url unless Nix_Utils.stringIsEmpty reports it empty, and otherwise uses the
        // trimmed url. If both are missing, the text extra is null.
        String shareUrl = ((!Nix_Utils.stringIsEmpty(getShare_url())) ? getShare_url() : getUrl());

        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        // Reads the raw titulo field, so the subject can be null rather than the placeholder that
        // toString gives.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, titulo);

        return sendIntent;
    }



}
