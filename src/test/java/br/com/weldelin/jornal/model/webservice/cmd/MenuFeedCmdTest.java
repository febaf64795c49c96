/*
 * Feeds hand-written JSON menus to MenuFeedCmd.parseMenu and checks the rows GS_MenuFeedDao holds
 * afterwards. The top object's campos.atualizado is the menu version, kept in last_menu_timestamp.
 * A version equal to the stored one leaves the menu alone, a newer one rebuilds it, and a failed
 * parse keeps both the old rows and the old version. Built with an entity, the command parses one
 * feed's reply into the children of that existing item.
 */
package br.com.weldelin.jornal.model.webservice.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.weldelin.jornal.JornalTeste;
import br.com.weldelin.jornal.model.db.dao.GS_MenuFeedDao;
import br.com.weldelin.jornal.model.db.entity.GS_MenuFeedEntity;
import br.com.weldelin.jornal.model.geral.GS_Configs;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The menu parser's rules: titles, paywall default, pending lists, the version skip, highlight lists, errors. */
public class MenuFeedCmdTest extends JornalTeste {

    private final GS_MenuFeedDao dao = GS_MenuFeedDao.getInstance();

    /**
     * Wraps items into {campos:{atualizado, lista, ...}}; extra is spliced in after the list, so
     * it must start with a comma.
     */
    private static JSONObject menu(int atualizado, String lista, String extra) throws Exception {
        return new JSONObject("{campos:{atualizado:" + atualizado + ",lista:[" + lista + "]" + extra + "}}");
    }

    /**
     * Calls a getter by name on each entity, so one column across all rows can be compared in a
     * single assertion.
     */
    private List<Object> campo(List<GS_MenuFeedEntity> itens, String nome) throws Exception {
        List<Object> valores = new ArrayList<>();
        for (GS_MenuFeedEntity item : itens) valores.add(GS_MenuFeedEntity.class.getMethod(nome).invoke(item));
        return valores;
    }

    @Test
    public void tituloPagaPendentesEVersao() throws Exception {
        // ativo_pay_wall gives the default pw_controlar for items that have no paga field.
        GS_Configs.setBooleanForKey("ativo_pay_wall", true);
        assertTrue(new MenuFeedCmd().parseMenu(menu(5,
                "{tipo_id:6,nome:'A',campos:{id:1,nome:'B',url:'http://x/1',info:{titulo:'C'},lista:["
                        + "{tipo_id:6,campos:{id:2,url:'http://x/2'}},{tipo_id:6,campos:{id:3,url:'http://x/3',lista:[]}},"
                        + "{tipo_id:6,campos:{id:4,lista:[]}},{tipo_id:6,campos:{id:5,url:'http://x/5',lista:[{tipo_id:101,campos:{id:6}}]}}]}},"
                        + "{tipo_id:1,nome:'Só nome',campos:{id:7,nome:'',paga:false}},{tipo_id:1,nome:'Nome',campos:{id:8,nome:'Campos'}},"
                        + "{campos:{id:9,nome:'Sem tipo'}}", "")));
        // The title comes from campos.info.titulo, else from a non-empty campos.nome, else from
        // the item's own nome, giving "C", "Só nome" (its campos.nome is empty) and "Campos". The
        // item without tipo_id is not stored. paga false turns control off, while the other two
        // follow ativo_pay_wall.
        List<GS_MenuFeedEntity> menus = dao.queryMenus();
        assertEquals(Arrays.asList("C", "Só nome", "Campos"), campo(menus, "getTitulo"));
        assertEquals(Arrays.asList(true, false, true), campo(menus, "getPw_controlar"));
        // no list, or an empty one with a URL to fetch: pending
        assertEquals(Arrays.asList(true, true, false, false), campo(dao.queryFilhos(menus.get(0)), "getLista_pendente"));

        // the same version: only the attempt is recorded
        GS_Configs.setLongForKey("last_menu_tentativa_update", 0L);
        // The same version 5 again: the new item is ignored, the three menus stay, and only
        // last_menu_tentativa_update moves up from 0.
        new MenuFeedCmd().parseMenu(menu(5, "{tipo_id:1,campos:{id:10,nome:'Novo'}}", ""));
        assertEquals(3, dao.queryMenus().size());
        assertTrue(GS_Configs.getLongForKey("last_menu_tentativa_update", 0L) > 0);

        // a new version rebuilds it; without "paga" the paywall default follows ativo_pay_wall
        GS_Configs.setBooleanForKey("ativo_pay_wall", false);
        // Version 6 replaces all three menus with the single new one and stores 6.
        new MenuFeedCmd().parseMenu(menu(6, "{tipo_id:1,campos:{id:10,nome:'Novo'}}", ""));
        assertEquals(Arrays.asList("Novo"), campo(dao.queryMenus(), "getTitulo"));
        assertEquals(Arrays.asList(false), campo(dao.queryMenus(), "getPw_controlar"));
        assertEquals(6, GS_Configs.getIntForKey("last_menu_timestamp"));
    }

    @Test
    public void listasDeDestaque() throws Exception {
        // List id 60 appears twice with different children, to see which set is kept.
        String d60 = "{tipo_id:6,campos:{id:60,lista:[{tipo_id:101,campos:{id:61}}]}}";
        String d60novo = "{tipo_id:6,campos:{id:60,lista:[{tipo_id:101,campos:{id:62}}]}}";
        // Item 2 names list 50 only through lista_destaque_id; the list itself arrives in the
        // top-level lista_destaque.
        new MenuFeedCmd().parseMenu(menu(1,
                "{tipo_id:6,campos:{id:1,nome:'Antes',lista:[]}},{tipo_id:6,campos:{id:2,lista_destaque_id:50,lista:[]}},"
                        + "{tipo_id:6,campos:{id:3,lista:[],lista_destaque:" + d60 + "}},"
                        + "{tipo_id:6,campos:{id:4,lista:[],lista_destaque:" + d60novo + "}},"
                        + "{tipo_id:6,campos:{id:5,lista:[],lista_destaque:{campos:{id:70}}}}",
                ",lista_destaque:{tipo_id:6,campos:{id:50,lista:[{tipo_id:101,campos:{id:51}}]}}"));

        // The highlight lists are not top-level menus, so queryMenus returns only the five items,
        // in order.
        List<GS_MenuFeedEntity> menus = dao.queryMenus();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), campo(menus, "getId_externo"));
        // an id whose list comes later is linked when the list is parsed
        assertEquals(50, (int) dao.queryForId(menus.get(1).getLista_destaque().getId()).getId_externo());
        // one list named by two items stays one row, with the children it came with last
        GS_MenuFeedEntity lista60 = dao.queryByIdExterno(60);
        // Both items point to the same row, and its only child is 62, from the last occurrence.
        assertEquals(lista60.getId(), menus.get(2).getLista_destaque().getId());
        assertEquals(lista60.getId(), menus.get(3).getLista_destaque().getId());
        assertEquals(Arrays.asList(62), campo(dao.queryFilhos(lista60), "getId_externo"));
        assertEquals(3, (int) lista60.getDestino());
        // a list without tipo_id is no list
        assertEquals(null, menus.get(4).getLista_destaque());
    }

    @Test
    public void umaRespostaQueFalhaDeixaOQueEstavaGuardado() throws Exception {
        // a list without campos stays pending
        assertTrue(new MenuFeedCmd().parseMenu(menu(1,
                "{tipo_id:6,campos:{id:1,nome:'Antes',url:'http://x/1',lista:[{tipo_id:101,campos:{id:2}}]}},{tipo_id:6,nome:'Sem campos'}", "")));
        // An item without campos still becomes a menu titled by its own nome, with its list marked
        // pending.
        List<GS_MenuFeedEntity> menus = dao.queryMenus();
        assertEquals(Arrays.asList("Antes", "Sem campos"), campo(menus, "getTitulo"));
        assertTrue(menus.get(1).getLista_pendente());

        // a new version whose highlight list has no id: the stored menu and its version stay
        assertFalse(new MenuFeedCmd().parseMenu(menu(2, "{tipo_id:1,campos:{id:3,nome:'Novo'}}", ",lista_destaque:{tipo_id:6,campos:{}}")));
        assertEquals(Arrays.asList("Antes", "Sem campos"), campo(dao.queryMenus(), "getTitulo"));
        assertEquals(1, GS_Configs.getIntForKey("last_menu_timestamp"));

        // a feed whose reply breaks keeps its rows
        assertFalse(new MenuFeedCmd(menus.get(0)).parseMenu(new JSONObject(
                "{tipo_id:6,campos:{id:1,lista:[{tipo_id:101,campos:{id:4}},{tipo_id:6,campos:{id:5,lista_destaque:{tipo_id:6,campos:{}}}}]}}")));
        // Child 4 comes before the sibling whose highlight list fails, yet the stored children
        // stay [2]. The feed's rows are replaced only when the whole reply parses.
        assertEquals(Arrays.asList(2), campo(dao.queryFilhos(menus.get(0)), "getId_externo"));
    }
}
