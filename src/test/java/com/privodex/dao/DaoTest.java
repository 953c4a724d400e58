/*
 * Robolectric tests of the local data layer: each test seeds rows through the base class helpers
 * or the DAOs, then drives the DAOs, a contact sync task, the contact screen or the detailed
 * history screen. Afterwards it reads the database back to check what was stored, changed or
 * removed. Each test closes its DAO before a sync, screen or other DAO takes over, and opens a
 * fresh one to read results. Two helpers build unsaved IPBX contacts and collect their numbers in
 * sorted order, so phone sets can be compared with Set.of whatever order the DAO returns them in.
 */
package com.privodex.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Parcel;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.telein.androidframework.dao.WebServiceTask;

import com.privodex.SQLite.TeleinBD;
import com.privodex.Ws.WebServiceTelein;
import com.privodex.models.Agenda;
import com.privodex.models.ContatoIPBX;
import com.privodex.models.Historico;
import com.privodex.models.TelefoneIPBX;
import com.privodex.principal.ContatoActivity;
import com.privodex.principal.DetailedHistoryActivity;
import com.privodex.principal.R;
import com.privodex.principal.TelaTestBase;
import com.privodex.tools.Common;
import com.privodex.tools.ConsultaOperadora;
import com.privodex.tools.GrupoHistorico;
import com.privodex.tools.SalvarNoAparelho;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DaoTest extends TelaTestBase {

    /**
     * Builds an unsaved IPBX contact with one phone per number passed, each typed as mobile and
     * pointing back at the same id, plus an empty e-mail set. Passing a single (String) null
     * yields one phone whose number is null, which the sync test uses to make an insert fail.
     */
    private static ContatoIPBX contato(long id, String nome, String detalhe, String... numeros) {
        ContatoIPBX c = new ContatoIPBX();
        c.setId(id);
        c.setNome(nome);
        c.setDetalhe(detalhe);
        Set<TelefoneIPBX> telefones = new HashSet<>();
        for (String n : numeros) {
            TelefoneIPBX t = new TelefoneIPBX();
            t.setContatoId(id);
            t.setNumero(n);
            t.setTipo("Celular");
            telefones.add(t);
        }
        c.setNumeros(telefones);
        c.setEmails(new HashSet<>());
        return c;
    }

    /**
     * Copies the phone numbers into a TreeSet so assertions compare plain strings against Set.of,
     * independent of the order the DAO returns phones in.
     */
    private static Set<String> numeros(ContatoIPBX c) {
        Set<String> r = new TreeSet<>();
        for (TelefoneIPBX t : c.getNumeros())
            r.add(t.getNumero());
        return r;
    }

    @Test // HistoricoDao groups: one per number of a type, newest row last-added, limited to today, 7 days or none, a hidden caller's "" first; rows without a carrier; group delete; a lookup entry parcels
    public void historyGroups() {
        // Type 1 rows: 11998765432 two days back and today, 2122334455 yesterday with a null
        // carrier, 4133445566 ten days back with an empty carrier. A type 3 row with an empty
        // number sits yesterday, and a type 2 row for 11998765432 is added today.
        historico("", diasAtras(1, "07:00:00"), 3, 1, "101-Vivo-Movel");
        historico("11998765432", diasAtras(2, "08:00:00"), 1, 1, "101-Vivo-Movel");
        historico("11998765432", diasAtras(0, "00:00:01"), 1, 2, "101-Vivo-Movel");
        historico("2122334455", diasAtras(1, "09:00:00"), 1, 3, null);
        historico("4133445566", diasAtras(10, "09:00:00"), 1, 2, "");
        historico("11998765432", diasAtras(0, "00:00:02"), 2, 0, "101-Vivo-Movel");
        HistoricoDao dao = new HistoricoDao().open();
        // A window of 1 keeps only today: yesterday's and older rows drop out, leaving the one
        // today row of 11998765432 as a group of one.
        List<GrupoHistorico> hoje = dao.getHistoryGroup(1, 1);
        assertEquals(1, hoje.size());
        assertEquals(1, hoje.get(0).getGroupSize());
        // With 7 days the two rows of 11998765432 form one group that comes first and reports
        // today's row as its last entry; 2122334455 is the second group, and the ten-day-old row
        // stays outside.
        List<GrupoHistorico> semana = dao.getHistoryGroup(1, 7);
        assertEquals(2, semana.size());
        assertEquals("11998765432", semana.get(0).getLastHistorico().getNumero());
        assertEquals(2, semana.get(0).getGroupSize());
        assertEquals(diasAtras(0, "00:00:01"), semana.get(0).getLastHistorico().getData());
        // A null window drops the date limit, so the ten-day-old row adds a third type 1 group.
        // Types 2 and 3 hold one group each, and the type 3 group keeps its empty number rather
        // than being skipped.
        assertEquals(3, dao.getHistoryGroup(1, null).size());
        assertEquals(1, dao.getHistoryGroup(2, null).size());
        assertEquals("", dao.getHistoryGroup(3, null).get(0).getLastHistorico().getNumero());

        // Both a null and an empty carrier count as missing; every other row has a carrier code,
        // so exactly these two numbers come back.
        Set<String> semOperadora = new TreeSet<>();
        for (Historico h : dao.getHistoricosSemOperadora())
            semOperadora.add(h.getNumero());
        assertEquals(Set.of("2122334455", "4133445566"), semOperadora);

        // Deleting the type 1 group removes both type 1 rows of the number, while its type 2 row
        // stays, as the next two lines check.
        dao.deleteHistoryGroup("11998765432", 1);
        assertTrue(dao.findHistory("11998765432", 1).isEmpty());
        assertEquals(1, dao.findHistory("11998765432", 2).size());
        dao.close();

        // An entry of the lookup type with only its number set goes through a parcel and back via
        // CREATOR. The position is rewound to 0 first, because reading starts wherever the write
        // left off.
        Historico consulta = new Historico();
        consulta.setNumero("11998765432");
        consulta.setTipoHistorico(Historico.TIPO_HISTORICO_CONSULTA);
        Parcel p = Parcel.obtain();
        consulta.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals("11998765432", ((Historico) Historico.CREATOR.createFromParcel(p)).getNumero());
        p.recycle();
    }

    @Test // IPBX contacts: insert all or nothing; by the sync a contact whose name and detail change is updated with its phones and e-mails, a stale one goes; the number join finds the contact's own id; the screen's refresh dates the carrier
    public void ipbxContactSync() throws Exception {
        firstRunDone();
        ipbxAtivo();
        ContatoIPBXDao dao = new ContatoIPBXDao().open();
        // Insert returns a positive value on success. Reusing id 501 returns -1, and the check
        // after it shows the first contact still has only its own phone, so the failed insert
        // changed nothing.
        assertTrue(dao.insert(contato(501, "Ana S.", "Vendas", "1144445555")) > 0);
        assertEquals(-1, dao.insert(contato(501, "Outra", "", "1155556666")));
        assertEquals(Set.of("1144445555"), numeros(dao.findById(501L)));
        // A contact whose only phone has a null number also returns -1. findById then returns
        // null, so the contact row is not kept when its phones cannot be stored.
        assertEquals(-1, dao.insert(contato(600, "Sem número", "", (String) null)));
        assertNull(dao.findById(600L));
        // Contact 599 exists only locally, so the sync below has a stale contact to remove.
        dao.insert(contato(599, "Antigo", "", "1166667777"));
        dao.close();

        // The one-element array lets the callback lambda set a flag. Success is a message with
        // arg1 equal to 1, and waitFor polls the flag until the task reports.
        boolean[] feito = {false};
        WebServiceTask.start(app, Common.ACTION_SYNC_CONTACT, WebServiceTelein.getInstance(), m -> feito[0] = m.arg1 == 1, null);
        waitFor(() -> feito[0]);
        dao = new ContatoIPBXDao().open();
        ContatoIPBX ana = dao.findById(501L);
        // Name, detail, phones and e-mail of 501 are all replaced by the sync: the phone set
        // equals the two new numbers exactly, so the old 1144445555 is gone rather than kept
        // alongside.
        assertEquals("Ana Souza", ana.getNome());
        assertEquals("Financeiro", ana.getDetalhe());
        assertEquals(Set.of("11998765432", "1133334444"), numeros(ana));
        assertEquals("ana@empresa.example", ana.getEmails().iterator().next().getEmail());
        assertNull(dao.findById(599L));
        // Id 502 was never inserted locally, so the contact found for 2122334455 arrived with the
        // sync.
        assertEquals(502L, dao.findContactByNumber("2122334455").get(0).getId().longValue());
        dao.close();
        TelefoneIPBXDao telefoneDao = new TelefoneIPBXDao().open();
        // The removed contact's phones are gone as well, not only its contact row.
        assertTrue(telefoneDao.getTelefonesPorContatoId(599L).isEmpty());
        telefoneDao.close();
        // Filled by the polling lambda below with the phone set once every phone has a carrier
        // code.
        Set<TelefoneIPBX> telefones = new HashSet<>();

        // Opening the contact screen for IPBX id 501 triggers the carrier refresh that the poll
        // below waits for.
        Intent i = new Intent(app, ContatoActivity.class).setAction(Common.ACTION_LOAD_AGENDA_IPBX).putExtra(ContatoActivity.EXTRA_ID, 501L);
        Robolectric.buildActivity(ContatoActivity.class, i).setup();
        // Each poll reopens a DAO and returns false while any phone still lacks a carrier code;
        // only a complete set is copied out, so the checks below never see a half-updated set.
        waitFor(() -> {
            TelefoneIPBXDao t = new TelefoneIPBXDao().open();
            Set<TelefoneIPBX> r = t.getTelefonesPorContatoId(501L);
            t.close();
            for (TelefoneIPBX tel : r)
                if (tel.getCodOperadora() == null)
                    return false;
            telefones.clear();
            telefones.addAll(r);
            return true;
        });
        for (TelefoneIPBX tel : telefones) {
            // Numbers starting 1199 expect the mobile carrier code and 1133334444 the fixed-line
            // one. The refresh date is checked only as a prefix, so any time of day passes.
            assertEquals(tel.getNumero().startsWith("1199") ? "101-Vivo-Movel" : "201-Telefônica-Fixo", tel.getCodOperadora());
            assertTrue(tel.getDataAtualizacaoOperadora().startsWith(diasAtras(0, "")));
        }
    }

    /**
     * Opens the detailed history screen for one number and history type, and waits until its list
     * has an adapter, so callers only click or read once the list is bound.
     */
    private DetailedHistoryActivity detalhe(String numero, int tipo) throws Exception {
        Intent i = new Intent(app, DetailedHistoryActivity.class).putExtra(DetailedHistoryActivity.EXTRA_NUMBER, numero)
                .putExtra(DetailedHistoryActivity.EXTRA_HIS_TYPE, tipo);
        DetailedHistoryActivity d = Robolectric.buildActivity(DetailedHistoryActivity.class, i).setup().get();
        ListView lv = d.findViewById(R.id.lsv_history);
        waitFor(() -> lv.getAdapter() != null);
        return d;
    }

    /**
     * Reads the caller name label; the tests poll it with waitFor because the name does not appear
     * at once.
     */
    private static String nome(DetailedHistoryActivity d) {
        return ((TextView) d.findViewById(R.id.txv_caller_name)).getText().toString();
    }

    @Test // DetailedHistoryActivity: the photo opens the phone contact by lookup key, or the IPBX contact by id when only the IPBX knows the number
    public void detailedHistoryOpensContact() throws Exception {
        firstRunDone();
        // Contact 7 stores its number formatted; stripped to digits it is 11998765432, the number
        // opened below. key7 is the lookup key expected for it.
        PhoneProvider.install().contact(7, "Carla Dias", "(11) 99876-5432", 2);
        ContatoIPBXDao dao = new ContatoIPBXDao().open();
        dao.insert(contato(502, "Bruno Lima", "Suporte", "2122334455"));
        dao.close();

        DetailedHistoryActivity d = detalhe("11998765432", 1);
        waitFor(() -> "Carla Dias".equals(nome(d)));
        d.findViewById(R.id.imv_contact_photo).performClick();
        // getNextStartedActivity returns the intent recorded by the click, so each half of the
        // test reads the intent its own click produced.
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(Common.ACTION_LOAD_AGENDA_TELEFONE, i.getAction());
        assertEquals("key7", i.getStringExtra(ContatoActivity.EXTRA_LOOKUP_KEY));
        assertEquals("Carla Dias", i.getStringExtra(ContatoActivity.EXTRA_NAME));

        // 2122334455 is known only to the IPBX table, so the screen shows the IPBX contact and
        // opens it by id instead of by lookup key.
        DetailedHistoryActivity ipbx = detalhe("2122334455", 3);
        waitFor(() -> "Bruno Lima".equals(nome(ipbx)));
        ipbx.findViewById(R.id.imv_contact_photo).performClick();
        i = shadowOf(ipbx).getNextStartedActivity();
        assertEquals(Common.ACTION_LOAD_AGENDA_IPBX, i.getAction());
        assertEquals(502L, i.getLongExtra(ContatoActivity.EXTRA_ID, 0));
    }

    @Test // contacts import: replies land on the numbers sent even past a short number; the stored number is the normalised one; a row's date update writes the date
    public void importMatchesRepliesAndNormalises() throws Exception {
        firstRunDone();
        // Two rows are stored before the import, both dated yesterday: the three-digit 190 with no
        // carrier and 11998765432 with a carrier code.
        TeleinBD bd = new TeleinBD(app);
        Agenda curto = new Agenda();
        curto.setTelefone("190");
        curto.setNome("Polícia");
        curto.setData(diasAtras(1, "10:00:00"));
        bd.inserirNaAgenda(curto);
        Agenda salvo = new Agenda();
        salvo.setTelefone("11998765432");
        salvo.setOperadora("101-Vivo-Movel");
        salvo.setData(diasAtras(1, "10:00:00"));
        bd.inserirNaAgenda(salvo);
        // The digits of (11) 8765-4321 are 1187654321; after the import the row is found and
        // stored as 11987654321, the normalised form.
        PhoneProvider.install().contact(1, "Ugo", "11991112222", 2).contact(2, "Vera", "(11) 8765-4321", 2);

        // The migration runs in the background; agendaAtualizada is polled as its completion flag.
        new ConsultaOperadora().migrarAgendaExterna(app);
        waitFor(SalvarNoAparelho::agendaAtualizada);
        // The new number gets its own carrier code, while the short 190 row keeps an empty carrier
        // rather than a reply meant for another number.
        assertEquals("101-Vivo-Movel", bd.consultarNumeroAgenda("11991112222").getOperadora());
        assertEquals("11987654321", bd.consultarNumeroAgenda("11987654321").getTelefone());
        assertEquals("", bd.consultarNumeroAgenda("190").getOperadora());

        // The date update is tried on the 190 row, which has no carrier, and the date must still
        // be written.
        Agenda invalido = bd.consultarNumeroAgenda("190");
        invalido.setData(diasAtras(0, "09:00:00"));
        bd.atualizaDataAtualizacaoContato(List.of(invalido));
        assertEquals(diasAtras(0, "09:00:00"), bd.consultarNumeroAgenda("190").getData());
    }

    @Test // an install at version 7 whose phone points at a stored contact opens, rebuilt empty; finding a contact by number leaves no DAO open
    public void upgradeFromVersion7() {
        // Builds the database file the DAO opens before any DAO touches it, with one contact and
        // one phone in an older layout.
        SQLiteDatabase velho = app.openOrCreateDatabase("discador_inteligente.db.db", Context.MODE_PRIVATE, null);
        velho.execSQL("CREATE TABLE CONTATO_IPBX (_id INTEGER PRIMARY KEY, NOME TEXT NOT NULL, DETALHE TEXT)");
        velho.execSQL("CREATE TABLE TELEFONE_IPBX (_id INTEGER PRIMARY KEY AUTOINCREMENT, CONTATO_ID INTEGER NOT NULL, "
                + "NUMERO TEXT NOT NULL, FOREIGN KEY(CONTATO_ID) REFERENCES CONTATO_IPBX(_id))");
        velho.execSQL("INSERT INTO CONTATO_IPBX VALUES (501, 'Ana S.', 'Vendas')");
        velho.execSQL("INSERT INTO TELEFONE_IPBX (CONTATO_ID, NUMERO) VALUES (501, '1144445555')");
        // Stamps the file as version 7 and closes it, so the DAO below opens it afresh from that
        // version.
        velho.setVersion(7);
        velho.close();
        // The anonymous subclass's instance initializer opens the DAO and captures its protected
        // mDatabase, so the test can check after close that this handle itself is closed.
        SQLiteDatabase[] base = {null};
        ContatoIPBXDao dao = new ContatoIPBXDao() {{ open(); base[0] = mDatabase; }};
        // Contact 501 from the old file does not survive: the table the DAO reads starts empty.
        assertTrue(dao.findAll().isEmpty());
        dao.insert(contato(502, "Bruno Lima", "Suporte", "2122334455"));
        assertEquals(502L, dao.findContactByNumber("2122334455").get(0).getId().longValue());
        dao.close();
        // The lookup by number ran between open and close, and the handle is still closed after
        // close, so the lookup left nothing open.
        assertFalse(base[0].isOpen());
    }

    @Test // MicroServices without the recording folder: "only the recording" fails and keeps the row, "delete" removes an IPBX row with the partial message
    public void deleteWithoutRecordingFolder() throws Exception {
        firstRunDone();
        // Write permission is denied while storage reports mounted, so storage exists but the
        // recording folder cannot be used.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        historico("11998765432", diasAtras(1, "10:00:00"), 3, 2, "101-Vivo-Movel");
        DetailedHistoryActivity d = detalhe("11998765432", 3);
        ListView lv = d.findViewById(R.id.lsv_history);
        // The list carries a header, so row views come from the wrapped adapter; position 0 is the
        // only history row.
        HeaderViewListAdapter a = (HeaderViewListAdapter) lv.getAdapter();

        // The neutral button deletes only the recording. The error toast is awaited before
        // counting rows, so the count runs after the attempt.
        a.getWrappedAdapter().getView(0, null, lv).findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> app.getString(R.string.error_deleteing_recording).equals(ShadowToast.getTextOfLatestToast()));
        HistoricoDao dao = new HistoricoDao().open();
        assertEquals(1, dao.findHistory("11998765432", 3).size());

        // A new row view is built for the second attempt. The positive button deletes the whole
        // entry; the toast is the partial message because the recording could not be removed, yet
        // the row is gone.
        a.getWrappedAdapter().getView(0, null, lv).findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.success_partial_deleteing_recording).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dao.findHistory("11998765432", 3).isEmpty());
        dao.close();
    }
}
