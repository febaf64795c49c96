/*
 * Maps one row of the cache table, keyed by a caller-supplied string codigo, and resolves the
 * stored file name to a File under the app's cache directory.
 */
package br.com.weldelin.jornal.model.db.entity;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.model.db.GS_BaseEntity;
import br.com.weldelin.jornal.model.db.dao.GS_CacheDao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.Date;

@DatabaseTable(tableName = "cache", daoClass = GS_CacheDao.class)
public class GS_CacheEntity extends GS_BaseEntity {

    /**
     * This is the id column and is not generated, so each codigo identifies exactly one row and
     * must be set before saving.
     */
    @DatabaseField(id = true, columnName = "codigo")
    protected String codigo;
    /**
     * DATE_LONG stores the timestamp as epoch milliseconds in a long column.
     */
    @DatabaseField(columnName = "datahora", dataType = DataType.DATE_LONG)
    protected Date datahora;
    @DatabaseField(columnName = "tamanho")
    protected Long tamanho;
    @DatabaseField(columnName = "arquivo")
    protected String arquivo;

    @Override
    public GS_CacheDao dao() {
        return GS_CacheDao.getInstance();
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getArquivo() {
        return arquivo;
    }

    public void setArquivo(String arquivo) {
        this.arquivo = arquivo;
    }

    public Date getDatahora() {
        return datahora;
    }

    public void setDatahora(Date datahora) {
        this.datahora = datahora;
    }

    public Long getTamanho() {
        return tamanho;
    }

    public void setTamanho(Long tamanho) {
        this.tamanho = tamanho;
    }

    /**
     * Returns null when no file name is stored. Otherwise it returns a File relative to
     * JornalApp.getGS_CacheDir(), whether or not that file exists on disk.
     */
    public File getFile() {
        if (arquivo != null)
            return new File(JornalApp.getGS_CacheDir(), arquivo);
        else
            return null;
    }
}
