/*
 * Maps one interactive region of an edition page to the edicao_pagina_elemento table. A region has
 * a rectangle (x, y, width, height), a URL, a thumbnail URL, a type code and an indexed foreign
 * key to the owning GS_PaginaEdicaoEntity. The TIPO_ constants name the type values, but tipo is a
 * plain nullable Integer that nothing here checks against them. toString renders one line per
 * element, and GS_PaginaEdicaoEntity.toString joins those lines under its page header.
 */
package br.com.weldelin.jornal.model.db.entity;

import br.com.weldelin.jornal.model.db.GS_BaseEntity;
import br.com.weldelin.jornal.model.db.dao.GS_PaginaElementoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "edicao_pagina_elemento", daoClass = GS_PaginaElementoDao.class)
public class GS_PaginaElementoEntity extends GS_BaseEntity {
    /**
     * These are the values meant for tipo, from 0 up to 4. setTipo accepts any Integer, including
     * null, so a stored value may match none of them.
     */
    public static final int TIPO_NONE = 0;
    public static final int TIPO_WEBVIEW = 1;
    public static final int TIPO_MAILTO = 2;
    public static final int TIPO_VIDEO = 3;
    public static final int TIPO_FEEDLIST = 4;

    @DatabaseField(generatedId = true, columnName = "id")
    protected Integer id;
    @DatabaseField(columnName = "url")
    protected String url;
    @DatabaseField(columnName = "thumb_url")
    protected String thumb_url;
    /**
     * This field and the next three give the element's rectangle. No unit, origin or range is
     * enforced here, and any of the four may be null.
     */
    @DatabaseField(columnName = "rect_x")
    protected Float rect_x;
    @DatabaseField(columnName = "rect_y")
    protected Float rect_y;
    @DatabaseField(columnName = "rect_width")
    protected Float rect_width;
    @DatabaseField(columnName = "rect_height")
    protected Float rect_height;
    /**
     * Indexed because elements are fetched by their page, as GS_PaginaEdicaoEntity.toString does
     * through queryForPagina(this). Only the page's id is stored, so a loaded element's page
     * object carries just that id unless it is refreshed.
     */
    @DatabaseField(columnName = "pagina_edicao_id", foreign = true, index = true)
    protected GS_PaginaEdicaoEntity pagina;
    @DatabaseField(columnName = "tipo")
    protected Integer tipo;

    @Override public GS_PaginaElementoDao dao() { return GS_PaginaElementoDao.getInstance();}

    public Integer getId() {
        return id;
    }
    public void setId(final Integer id) {
        this.id = id;
    }
    public Integer getTipo() {
        return tipo;
    }
    public void setTipo(final Integer tipo) {
        this.tipo = tipo;
    }
    public GS_PaginaEdicaoEntity getPagina() {
        return pagina;
    }
    public void setPagina(final GS_PaginaEdicaoEntity pagina) {
        this.pagina = pagina;
    }
    public Float getRect_x() {
        return rect_x;
    }
    public void setRect_x(final Float rect_x) {
        this.rect_x = rect_x;
    }
    public Float getRect_y() {
        return rect_y;
    }
    public void setRect_y(final Float rect_y) {
        this.rect_y = rect_y;
    }
    public Float getRect_width() {
        return rect_width;
    }
    public void setRect_width(final Float rect_width) {
        this.rect_width = rect_width;
    }
    public Float getRect_height() {
        return rect_height;
    }
    public void setRect_height(final Float rect_height) {
        this.rect_height = rect_height;
    }
    public String getThumb_url() {
        return thumb_url;
    }
    public void setThumb_url(final String thumb_url) {
        this.thumb_url = thumb_url;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * Builds a single line with no trailing newline; the page's toString adds one after each
     * element. Null fields print as "null". The catch block uses the same "pg exception" labels as
     * the page class, so error text from either class looks alike in logs.
     */
    @Override public String toString() {
        final StringBuilder str = new StringBuilder();
        try {
            str
                    .append("Elemento: ")
                    .append(" tipo:").append(this.tipo)
                    .append(" x:").append(this.rect_x)
                    .append(" y:").append(this.rect_y)
                    .append(" w:").append(this.rect_width)
                    .append(" h:").append(this.rect_height)
                    .append(" url:").append(this.url)
                    .append(" thumb:").append(this.thumb_url);
        } catch (final Exception ex) {
            str
                    .append("\n")
                    .append(" pg exception: ")
                    .append(ex)
                    .append("\n")
                    .append(" pg exception m: ")
                    .append(ex.getMessage())
                    .append("\n");
            ex.printStackTrace();
        }
        return str.toString();
    }
}
