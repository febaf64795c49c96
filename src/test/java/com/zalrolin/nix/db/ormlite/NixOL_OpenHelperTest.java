/*
 * Robolectric tests of the ORMLite open helpers and the base DAO on an on-disk SQLite file. Helper
 * registers the Leitura entity through initializeClasses, and getDao returns the LeituraDao named
 * in the entity's annotation. A second DAO maps the same entity to another table through a renamed
 * table config. One helper registers two classes for the same table, which shows that a failed
 * creation leaves the database uncreated. Modular builds its schema from a module whose callbacks
 * are logged in call order across two versions of one file.
 */
package com.zalrolin.nix.db.ormlite;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** ORMLite open helpers, the DAO base and entities on the device's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class NixOL_OpenHelperTest {

    /**
     * daoClass makes ORMLite build a LeituraDao for this entity, which is what getDao hands back
     * in the first test.
     */
    @DatabaseTable(tableName = "leitura", daoClass = LeituraDao.class)
    public static class Leitura extends NixOL_BaseEntity {
        @DatabaseField(generatedId = true)
        int id;
        @DatabaseField
        String titulo;

        /**
         * ORMLite builds each row read from the table through this no-argument constructor.
         */
        Leitura() {
        }

        Leitura(String titulo) {
            this.titulo = titulo;
        }
    }

    public static class LeituraDao extends NixOL_BaseDao<Leitura, Integer> {
        /**
         * ORMLite looks for a constructor with exactly these parameters when it instantiates the
         * daoClass.
         */
        public LeituraDao(ConnectionSource connectionSource, Class<Leitura> dataClass) throws SQLException {
            super(connectionSource, dataClass);
        }
    }

    /**
     * onUpgrade is empty because every Helper here stays at version 1.
     */
    static class Helper extends NixOL_SimpleOpenHelper {
        Helper(Context context) {
            super(context, "leituras.db", 1);
        }

        @Override
        public void initializeClasses(ArrayList<Class<?>> classes) {
            classes.add(Leitura.class);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        }
    }

    @Test
    public void criaTabelaGravaConsultaEApaga() throws Exception {
        Helper helper = new Helper(RuntimeEnvironment.getApplication());
        LeituraDao dao = helper.getDao(Leitura.class);
        dao.create(new Leitura("Chuva"));
        dao.create(new Leitura("Sol"));
        List<Leitura> achadas = dao.queryForEq("titulo", "Sol");
        assertEquals(1, achadas.size());
        // Generated ids count from 1 in the fresh table, so Sol, inserted second, has id 2.
        assertEquals(2, achadas.get(0).id);
        dao.deleteAll();
        assertEquals(0, dao.countOf());

        ConnectionSource cs = helper.getConnectionSource();
        // Reads the table config from Leitura's annotations and renames it, so the same entity
        // also maps to leitura_arquivo.
        DatabaseTableConfig<Leitura> arquivo = DatabaseTableConfig.fromClass(cs.getDatabaseType(), Leitura.class);
        arquivo.setTableName("leitura_arquivo");
        NixOL_BaseDao<Leitura, Integer> daoArquivo = new NixOL_BaseDao<Leitura, Integer>(cs, arquivo) {};
        // The helper only created leitura, so the renamed table is created here from this DAO's
        // config.
        TableUtils.createTable(daoArquivo);
        daoArquivo.create(new Leitura("Vento"));
        dao.create(new Leitura("Chuva"));
        // deleteAll on the second DAO must empty only its own table: that table ends at 0, while
        // leitura keeps the Chuva row added after the first deleteAll.
        daoArquivo.deleteAll();
        assertEquals(0, daoArquivo.countOf());
        assertEquals(1, dao.countOf());
        helper.close();
    }

    @DatabaseTable(tableName = "leitura")
    public static class MesmaTabela {
        @DatabaseField(generatedId = true)
        int id;
    }

    /**
     * Adds a class mapped to the same table name as Leitura, so creating the second table fails.
     */
    static class MesmaTabelaDuasVezes extends Helper {
        MesmaTabelaDuasVezes(Context context) {
            super(context);
        }

        @Override
        public void initializeClasses(ArrayList<Class<?>> classes) {
            super.initializeClasses(classes);
            classes.add(MesmaTabela.class);
        }
    }

    @Test
    public void tabelaQueFalhaNaoDaOBancoPorCriado() {
        Context app = RuntimeEnvironment.getApplication();
        MesmaTabelaDuasVezes helper = new MesmaTabelaDuasVezes(app);
        assertThrows(RuntimeException.class, helper::getWritableDatabase);
        helper.close();
        // Version 0 on the file means the failed creation was not recorded, so the next open tries
        // to create the tables again.
        assertEquals(0, SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("leituras.db"), null).getVersion());
    }

    static class Modular extends NixOL_AbstractOpenHelper {
        /**
         * Static, so the steps of both helper instances end up in one list.
         */
        static final List<String> passos = new ArrayList<>();

        Modular(Context context, int versao) {
            super(context, "modular.db", versao);
        }

        @Override
        protected void initializeModules() {
            addModule(new NixOL_AbstractOpenHelperModule() {
                public void onUpgradeModule(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) { passos.add("upgrade " + oldVersion + ">" + newVersion); }
                public void createTablesModule(SQLiteDatabase db, ConnectionSource cs) {
                    passos.add("create");
                    try {
                        TableUtils.createTable(cs, Leitura.class);
                    } catch (SQLException e) {
                        // Wrapped because this method does not declare SQLException.
                        throw new RuntimeException(e);
                    }
                }
                public void dropTablesModule(SQLiteDatabase db, ConnectionSource cs) { passos.add("drop"); }
                public void clearTablesModule(SQLiteDatabase db, ConnectionSource cs) { passos.add("clear"); }
            });
        }
    }

    @Test
    public void modulosCriamEAtualizamOBanco() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Modular v1 = new Modular(app, 1);
        v1.getDao(Leitura.class).create(new Leitura("Chuva"));
        v1.close();
        Modular v2 = new Modular(app, 2);
        // Opening at version 2 runs the upgrade instead of a new create, and the row written at
        // version 1 survives; no drop or clear step is logged.
        assertEquals(1, v2.getDao(Leitura.class).countOf());
        v2.close();
        assertEquals("[create, upgrade 1>2]", Modular.passos.toString());
    }
}
