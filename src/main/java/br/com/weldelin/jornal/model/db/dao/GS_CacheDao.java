/*
 * Keeps cached downloads as files on disk, with one row per entry in the "cache" table keyed by a
 * string code, usually a URL. storeCacheByCodigo writes the row and then the file under a name
 * built from the content's MD5 and the save time. drawableByCodigo and dataByCodigo find the row
 * by key and read its file back. The clear methods delete the file first and then the row, and
 * report false when a file cannot be deleted. Other DAOs, such as GS_EdicaoDao, get an instance
 * through getInstance.
 */
package br.com.weldelin.jornal.model.db.dao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import br.com.weldelin.jornal.JornalApp;
import br.com.weldelin.jornal.model.db.GS_BaseDao;
import br.com.weldelin.jornal.model.db.GS_DbOpenHelper;
import br.com.weldelin.jornal.model.db.entity.GS_CacheEntity;

import com.zalrolin.nix.Nix_FileUtils;
import com.zalrolin.nix.Nix_Graphics;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.security.Nix_Crypto;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GS_CacheDao extends GS_BaseDao<GS_CacheEntity, String>
{
    /**
     * Table and column names, used in query conditions such as the age filter in clearOldCache.
     */
    public static final String TABLENAME = "cache";
    public static final String FD_CODIGO = "codigo";
    public static final String FD_DATAHORA = "datahora";
    public static final String FD_TAMANHO = "tamanho";
    public static final String FD_ARQUIVO = "arquivo";

    public GS_CacheDao (Class<GS_CacheEntity> cacheEntityClass) throws SQLException
    {
        super(cacheEntityClass);
    }

    public GS_CacheDao (ConnectionSource connectionSource, Class<GS_CacheEntity> dataClass) throws SQLException
    {
        super(connectionSource, dataClass);
    }

    public GS_CacheDao (ConnectionSource connectionSource, DatabaseTableConfig<GS_CacheEntity> tableConfig) throws SQLException
    {
        super(connectionSource, tableConfig);
    }

    /**
     * Builds the DAO on the connection from GS_DbOpenHelper. On SQLException it logs the error and
     * returns null, so callers get null in that case.
     */
    public static GS_CacheDao getInstance ()
    {
        GS_CacheDao cacheDao = null;

        try {
            cacheDao = DaoManager.createDao(GS_DbOpenHelper.getCon(), GS_CacheEntity.class);
        }
        catch (SQLException ex) {
            Nlog.ex("== Exception get instance", ex);
        }

        return cacheDao;
    }


/**
 * Métodos
 * */

    public boolean clearCacheByCodigo (String chave)
    {
        // A key with no row counts as already clear and returns true. A lookup failure is logged
        // and returns false.
        boolean limpo = false;

        try {
            GS_CacheEntity cache = this.queryForId(chave);
            if (cache == null) {
                limpo = true; //Não esta em cache, esta limpo
            }
            else {
                limpo = this.clearCacheByObject(cache);
            }

        }
        catch (SQLException ex) {
            Nlog.ex("== clearCacheByCodigo exception", ex);
        }

        return limpo;
    }

    public boolean clearCacheByObject (GS_CacheEntity cache)
    {
        // A null entity counts as already clear, which lets callers pass a lookup result straight
        // in.
        if (cache == null) {
            return true; //Não esta em cache, esta limpo
        }

        boolean limpo = false;

        try {
            File file = cache.getFile();
            if (file != null) {
                if (file.exists()) {
                    // If the file exists but cannot be deleted, the method returns before the row
                    // is deleted. The entry stays in place, so a later call can retry.
                    if (!Nix_FileUtils.deleteFile(file)) {
                        return false;
                    }
                }
                // The row is removed only after its file is gone, so a row never points at a file
                // that was already deleted by this method.
                this.delete(cache);

            }
            limpo = true;
        }
        catch (SQLException ex) {
            Nlog.ex("== clearCacheByObject exception", ex);
        }

        return limpo;
    }

    public boolean cacheExists (String codigo)
    {
        // Returns true only when the row exists and its file is still on disk. A row whose file
        // was removed outside this class reports false. A query failure also reports false.
        boolean existe = false;

        try {
            GS_CacheEntity cacheEntity = queryForId(codigo);
            if (cacheEntity == null) {
                existe = false;
            } else {
                existe = cacheEntity.getFile().exists();
            }
        }
        catch (SQLException e) {
            Nlog.ex("== cacheExists exception", e);
        }

        return existe;
    }

    public boolean clearAllCache ()
    {
        // Stays false when the query fails. Otherwise the result comes from clearCacheList.
        boolean limpo = false;

        try {
            List<GS_CacheEntity> cacheEntities = this.queryForAll();
            limpo = this.clearCacheList(cacheEntities);
        }
        catch (SQLException ex) {
            Nlog.ex("== clearCacheAll exception", ex);
        }
        return limpo;

    }

    /**
     * Clears the entries in list order and stops at the first one that fails. Entries before it
     * are already gone and entries after it are left. An empty list returns true.
     */
    public boolean clearCacheList (List<GS_CacheEntity> cacheEntities)
    {
        boolean limpo = false;

        for (GS_CacheEntity cacheEntity : cacheEntities) {
            limpo = clearCacheByObject(cacheEntity);

            if (!limpo) {
                return false;
            }
        }
        return true;
    }

    public boolean clearOldCache ()
    {
        boolean limpo = false;

        // The cutoff is 30 calendar days before now. For example, a row saved 31 days ago is older
        // than the cutoff and is cleared, while one saved 29 days ago is kept.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -30); //menos 1 mes
        Date dtHr = cal.getTime();

        try {
            QueryBuilder<GS_CacheEntity, String> queryBuilder = this.queryBuilder();
            Where<GS_CacheEntity, String> where = queryBuilder.where();
            where.lt(FD_DATAHORA, dtHr);

            List<GS_CacheEntity> cacheEntities = queryBuilder.query();
            limpo = clearCacheList(cacheEntities);

        }
        catch (SQLException ex) {
            Nlog.ex("== clearCacheOld exception", ex);
        }

        return limpo;
    }

    /**
     * A null key is rejected at once. The synchronized block makes two stores on this same DAO
     * object run one at a time for the lookup, delete, update and write sequence.
     */
    public boolean storeCacheByCodigo (String chave, byte[] data)
    {
        if (chave == null) {
            return false;
        }

        synchronized (this) {
            boolean armazenado = false;

            try {
                GS_CacheEntity cacheEntity = queryForId(chave);

                if (cacheEntity == null) {
                    cacheEntity = new GS_CacheEntity();
                }
                else {
                    // When the key already exists, its old file must be deleted first. If that
                    // fails, nothing is changed and the method returns false.
                    if (!Nix_FileUtils.deleteFile(cacheEntity.getFile())) {
                        return false;
                    }
                }

                cacheEntity.setCodigo(chave);
                cacheEntity.setDatahora(new Date());

                String md5 = Nix_Crypto.md5(data);
                // A new name is used on every store. For example, if the content hash is h and the
                // time is 1000 ms, the name is h + "_1000.cache", so the old and new files never
                // share a name.
                String cahcheName = md5 + "_" + cacheEntity.getDatahora().getTime() + ".cache";
                cacheEntity.setArquivo(cahcheName);
                cacheEntity.setTamanho((long)data.length);
                createOrUpdate(cacheEntity);

                // The result reflects only the file write. The row was already saved by
                // createOrUpdate just before.
                armazenado = Nix_FileUtils.writeDataToFile(data, cacheEntity.getFile());

            }
            catch (SQLException ex) {
                Nlog.ex("== storeCache sql exception", ex);
                armazenado = false;
            }

            return armazenado;
        }
    }

	/**
	 * Returns null for a null key, a missing row, a file the platform cannot decode, or a query
	 * failure.
	 */
	public Drawable drawableByCodigo(String chave) {

		if (chave == null) {
			return null;
		}

		BitmapDrawable drawable = null;

		try {
			GS_CacheEntity cacheDB = queryForId(chave);

			if (cacheDB == null) {
				return null;
			}

			Bitmap btmp = BitmapFactory.decodeFile(cacheDB.getFile().getAbsolutePath());
			if (btmp == null) {
				return null;
			}

			// The bitmap is scaled down to the device's maximum texture size so it can be drawn.
			// It is then wrapped with the application's resources so density is applied.
			btmp = Nix_Graphics.resizeBitmapToMaxTextureSize(btmp);
			drawable = new BitmapDrawable(JornalApp.getInstance().getResources(), btmp);

		} catch (SQLException e) {
			drawable = null;
		}

		return drawable;
	}

    /**
     * Returns the file's bytes exactly as stored. It returns null for a null key, a missing row or
     * a query failure.
     */
    public byte[] dataByCodigo (String chave)
    {
        if (chave == null) {
            return null;
        }

        byte[] data = null;

        try {
            GS_CacheEntity cacheDB = queryForId(chave);

            if (cacheDB == null) {
                return null;
            }

            data = Nix_FileUtils.readDataFromFile(cacheDB.getFile());
        }
        catch (SQLException ex) {
            data = null;
        }

        return data;
    }

}
