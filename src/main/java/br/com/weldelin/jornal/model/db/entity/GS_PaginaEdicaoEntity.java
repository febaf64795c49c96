/*
 * Maps one page of an edition to the pagina_edicao table through ORMLite annotations. Each row
 * holds the page number, a download address, a thumbnail address, the page height and width, and a
 * foreign reference to the owning GS_EdicaoEntity. dao() returns GS_PaginaEdicaoDao.getInstance().
 * toString builds a debug dump that also queries GS_PaginaElementoDao for this page's elements, so
 * printing a page reads the database.
 */
package br.com.weldelin.jornal.model.db.entity;

import br.com.weldelin.jornal.model.db.GS_BaseEntity;
import br.com.weldelin.jornal.model.db.dao.GS_PaginaEdicaoDao;
import br.com.weldelin.jornal.model.db.dao.GS_PaginaElementoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "pagina_edicao", daoClass = GS_PaginaEdicaoDao.class)
public class GS_PaginaEdicaoEntity extends GS_BaseEntity {
    /**
     * ORMLite fills this in when the row is created, so it stays null until then. The element
     * query in toString relies on it, so run that query only on a saved page.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    protected Integer id;
    @DatabaseField(columnName = "pagina")
    protected Integer pagina;
    @DatabaseField(columnName = "url_download")
    protected String url_download;
    @DatabaseField(columnName = "url_thumb")
    protected String url_thumb;
    /**
     * The size fields are boxed Floats, so a missing size stays null and toString prints it as
     * "null".
     */
    @DatabaseField(columnName = "page_height")
    protected Float page_height;
    @DatabaseField(columnName = "page_width")
    protected Float page_width;
    /**
     * Only the edition's id is stored in edicao_id. A page loaded from the database carries a
     * GS_EdicaoEntity with just its id filled in unless it is refreshed.
     */
    @DatabaseField(columnName = "edicao_id", foreign = true)
    protected GS_EdicaoEntity edicao;

    @Override public GS_PaginaEdicaoDao dao() { return  GS_PaginaEdicaoDao.getInstance(); }

    public Integer getId() {return id;    }
    public void setId(final Integer id) {this.id = id;    }
    public Integer getPagina() { return pagina; }
    public void setPagina(final Integer pagina) { this.pagina = pagina; }
    public String getUrl_download() {return url_download;    }
    public void setUrl_download(final String url_download) {this.url_download = url_download;    }
    public String getUrl_thumb() { return url_thumb; }
    public void setUrl_thumb(final String url_thumb) {this.url_thumb = url_thumb; }
    public GS_EdicaoEntity getEdicao() {return edicao; }
    public void setEdicao(final GS_EdicaoEntity edicao) {
        this.edicao = edicao;
    }
    public Float getPage_height() {
        return page_height;
    }
    public void setPage_height(final Float page_height) {
        this.page_height = page_height;
    }
    public Float getPage_width() {
        return page_width;
    }
    public void setPage_width(final Float page_width) {
        this.page_width = page_width;
    }

    /**
     * Writes a header line with the page's own fields, then one line for each element returned for
     * this page. Any exception is appended as text and its stack trace printed instead of being
     * thrown. After a failed query the output is the header plus an error block.
     */
    @Override public String toString() {
        final StringBuilder str = new StringBuilder();
        List<GS_PaginaElementoEntity> elements;
        try {
            str
                    .append("== Pg: ")
                    .append(this.pagina)
                    .append(" thumb: ")
                    .append(this.url_thumb)
                    .append(" url: ")
                    .append(this.url_download)
                    .append(" height: ")
                    .append(this.page_height)
                    .append(" width: ")
                    .append(this.page_width)
                    .append(" #").append(this.id)
                    .append("\n");

            // This runs a database query every time toString is called, not just a string build.
            elements = GS_PaginaElementoDao.getInstance().queryForPagina(this);
            for(GS_PaginaElementoEntity e: elements) {
                str
                        .append(e.toString())
                        .append("\n");
            }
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
