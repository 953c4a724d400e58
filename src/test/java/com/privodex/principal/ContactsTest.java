package com.privodex.principal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privodex.SQLite.TeleinBD;
import com.privodex.models.Agenda;
import com.privodex.tools.Common;
import com.privodex.tools.ConsultaOperadora;
import com.privodex.tools.SalvarNoAparelho;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactsTest extends TelaTestBase {

    /**
     * Looks the list up from the fragment's current view on every call, so a waitFor lambda sees
     * the list as it is when polled; getView is null until the fragment's view exists.
     */
    private static ListView lista(Fragment f) {
        return f.getView().findViewById(R.id.lsvAgendaExterna);
    }

    /**
     * Section headers are Contact items too, so the result mixes single lowercase letters with
     * names, e.g. ["a", "Ana Souza", "b", ...].
     */
    private static List<String> nomes(ListView lv) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++)
            r.add(((AgendaFragment.Contact) lv.getItemAtPosition(i)).name);
        return r;
    }

    /**
     * Asks the adapter for a new row with no convertView, so the row reflects the data at position
     * i even if the ListView has not laid it out; tests click with this detached view.
     */
    private static View linha(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String texto(View v, int id) {
        return String.valueOf(((TextView) v.findViewById(id)).getText());
    }

    /**
     * The carrier is read from the logo's content description, e.g. "101-Vivo-Movel";
     * String.valueOf turns a missing description into "null" rather than throwing.
     */
    private static String operadora(ListView lv, int i) {
        return String.valueOf(linha(lv, i).findViewById(R.id.imgvOperadoraContatoLista).getContentDescription());
    }

    @Test // 16: phone contacts in letter sections; the search filters them; a tap opens the contact shown
    public void phoneContactsSectionsAndSearch() throws Exception {
        firstRunDone();
        // Contact 1 has two numbers but is listed once, so 3 contacts plus the letters a and b
        // make the 5 items waited for; the last argument is the number's type, and type 1 shows as
        // CASA in phoneContactScreen.
        PhoneProvider.install().contact(1, "Ana Souza", "11998765432", 2).contact(1, "Ana Souza", "1133334444", 1)
                .contact(2, "Bruno Lima", "2122334455", 3).contact(3, "Beatriz Reis", "4133445566", 2);
        AgendaActivity a = Robolectric.buildActivity(AgendaActivity.class).setup().get();
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("agenda_telefone");
        waitFor(() -> lista(f).getCount() == 5);
        assertEquals(List.of("a", "Ana Souza", "b", "Beatriz Reis", "Bruno Lima"), nomes(lista(f)));

        ((EditText) f.getView().findViewById(R.id.edtPesquisarAgenda)).setText("bru");
        Thread.sleep(500); // a tap while the search loads opens the row shown
        // The search for "bru" is still pending here, so row 1 is still Ana Souza and the opened
        // contact must be id 1, the row the user saw.
        lista(f).performItemClick(linha(lista(f), 1), 1, 1);
        assertEquals(1L, shadowOf(a).getNextStartedActivity().getLongExtra(ContatoActivity.EXTRA_ID, 0));
        // After the filter only the b section with Bruno Lima remains; Beatriz Reis starts with b
        // but does not contain "bru".
        waitFor(() -> lista(f).getCount() == 2);
        ListView lv = lista(f);
        assertEquals(List.of("b", "Bruno Lima"), nomes(lv));
        lv.performItemClick(linha(lv, 1), 1, 1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ContatoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Common.ACTION_LOAD_AGENDA_TELEFONE, i.getAction());
        assertEquals(2L, i.getLongExtra(ContatoActivity.EXTRA_ID, 0));
        assertEquals("key2", i.getStringExtra(ContatoActivity.EXTRA_LOOKUP_KEY));
        assertEquals("Bruno Lima", i.getStringExtra(ContatoActivity.EXTRA_NAME));
    }

    @Test // 16: a phone contact's numbers get carriers through agenda.php; a number opens the dialer; the menu edits the contact
    public void phoneContactScreen() throws Exception {
        firstRunDone();
        PhoneProvider.install().contact(1, "Ana Souza", "11998765432", 2).contact(1, "Ana Souza", "(11) 3333-4444", 1);
        Intent intent = new Intent(app, ContatoActivity.class).setAction(Common.ACTION_LOAD_AGENDA_TELEFONE)
                .putExtra(ContatoActivity.EXTRA_ID, 1L).putExtra(ContatoActivity.EXTRA_LOOKUP_KEY, "key1")
                .putExtra(ContatoActivity.EXTRA_NAME, "Ana Souza");
        ContatoActivity c = Robolectric.buildActivity(ContatoActivity.class, intent).setup().get();
        ListView lv = c.findViewById(R.id.lsvNumerosContato);
        waitFor(() -> lv.getAdapter() != null && "101-Vivo-Movel".equals(operadora(lv, 1)));
        // Numbers go out as digits only, "(11) 3333-4444" becoming 1133334444, joined by commas in
        // row order.
        assertEquals("1133334444,11998765432", ultimo("agenda.php").get("numeros"));
        assertEquals("Ana Souza", texto(c.getWindow().getDecorView(), R.id.txvNomeContato));
        // Shown as "(11)3333-4444", without the space the contact was stored with.
        assertEquals("(11)3333-4444", texto(linha(lv, 0), R.id.txvNumeroContatoLista));
        assertEquals("CASA", texto(linha(lv, 0), R.id.txvTipoContatoLista));
        assertEquals("201-Telefônica-Fixo", operadora(lv, 0));

        // Tapping a number opens PrincipalActivity with the number, its carrier and EXTRA_UPDATED
        // set, instead of placing a call.
        lv.performItemClick(linha(lv, 0), 0, 0);
        Intent discar = shadowOf(c).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), discar.getComponent().getClassName());
        assertEquals("1133334444", discar.getStringExtra(PrincipalActivity.EXTRA_NUMBER));
        assertEquals("201-Telefônica-Fixo", discar.getStringExtra(PrincipalActivity.EXTRA_LOGO));
        assertTrue(discar.getBooleanExtra(PrincipalActivity.EXTRA_UPDATED, false));

        // The edit action builds the lookup URI from the id 1 and key "key1" that came in the
        // intent extras.
        shadowOf(c).clickMenuItem(R.id.action_edit_contact);
        Intent editar = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, editar.getAction());
        assertEquals(ContactsContract.Contacts.getLookupUri(1, "key1"), editar.getData());
    }

    @Test // 16: the IPBX tab syncs contatos.php; an IPBX contact shows its numbers and e-mails; an e-mail opens mailto
    public void ipbxContacts() throws Exception {
        firstRunDone();
        ipbxAtivo();
        PhoneProvider.install();
        AgendaActivity a = Robolectric.buildActivity(AgendaActivity.class).setup().get();
        Fragment f = null;
        // Every fragment is cast to AgendaFragment, so a fragment of any other type here would
        // throw ClassCastException; the tab is chosen by its action rather than by tag.
        for (Fragment x : a.getSupportFragmentManager().getFragments())
            if (Common.ACTION_LOAD_AGENDA_IPBX.equals(((AgendaFragment) x).getAction()))
                f = x;
        // Copied into a final local because the waitFor lambda cannot capture f, which the loop
        // reassigns.
        Fragment ipbx = f;
        waitFor(() -> nomes(lista(ipbx)).equals(List.of("a", "Ana Souza", "b", "Bruno Lima", "r", "Recepção")));
        assertEquals("7001", ultimo("contatos.php").get("usuario"));
        ListView lv = lista(ipbx);
        lv.performItemClick(linha(lv, 1), 1, 1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Common.ACTION_LOAD_AGENDA_IPBX, i.getAction());
        assertEquals(501L, i.getLongExtra(ContatoActivity.EXTRA_ID, 0));

        ContatoActivity c = Robolectric.buildActivity(ContatoActivity.class, i).setup().get();
        ListView numeros = c.findViewById(R.id.lsvNumerosContato);
        ListView emails = c.findViewById(R.id.emails_listview);
        // Waits for both rows to carry a carrier, so the carrier lookup has finished before the
        // texts are read.
        waitFor(() -> numeros.getAdapter() != null && numeros.getCount() == 2 && !operadora(numeros, 0).isEmpty()
                && !operadora(numeros, 1).isEmpty());
        assertEquals("Ana Souza", texto(c.getWindow().getDecorView(), R.id.txvNomeContato));
        assertEquals("Financeiro", texto(c.getWindow().getDecorView(), R.id.detalhe_textview));
        assertEquals(1, emails.getCount());
        assertEquals("ana@empresa.example", texto(linha(emails, 0), R.id.txvNumeroContatoLista));

        // Registers one activity for ACTION_SENDTO with mailto: so the package manager has an
        // e-mail app to resolve in the sandbox.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.example";
        mail.activityInfo.name = "Mail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        emails.performItemClick(linha(emails, 0), 0, 0);
        Intent escolha = shadowOf(c).getNextStartedActivity();
        // The started intent is a chooser; the e-mail intent travels inside it as EXTRA_INTENT
        // with the address in EXTRA_EMAIL.
        Intent email = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());
        assertEquals("ana@empresa.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test // 17: phone contacts go to agenda.php in batches of 40 under a notification, carriers stored; without the permission a notification leads to the app's settings and stored contacts stay
    public void contactsImport() throws Exception {
        firstRunDone();
        PhoneProvider p = PhoneProvider.install().contact(1, "Ana Souza", "(11) 99876-5432", 2);
        // Adds 44 contacts numbered 11987650000 to 11987650043, 45 numbers in all with Ana's.
        for (int i = 0; i < 44; i++)
            p.contact(i + 10, String.format("Contato %02d", i), String.format("1198765%04d", i), 2);
        // Ana's number is already stored with a carrier and marked as imported, so a failed import
        // must leave this single entry and a later one must not duplicate it.
        TeleinBD bd = new TeleinBD(app);
        Agenda importado = new Agenda();
        importado.setNome("Ana Souza");
        importado.setTelefone("11998765432");
        importado.setOperadora("101-Vivo-Movel");
        importado.setIsMigado(1);
        importado.setData(diasAtras(1, "10:00:00"));
        bd.inserirNaAgenda(importado);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        new ConsultaOperadora().migrarAgendaExterna(app);
        waitFor(() -> shadowOf(nm).size() == 1);
        assertEquals(1, bd.consultarAgenda(false, 1).size());
        Notification erro = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Erro ao migrar agenda", erro.extras.getString(Notification.EXTRA_TITLE));
        Intent ajustes = shadowOf(erro.contentIntent).getSavedIntent();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.getAction());
        assertEquals("package:com.privodex.principal", ajustes.getDataString());
        // Clears the error so the later notification count starts from zero.
        nm.cancelAll();

        // The server field is static and shared by the class's tests, so only requests after this
        // count belong to this import.
        int antes = server.received("agenda.php").size();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        AgendaActivity a = Robolectric.buildActivity(AgendaActivity.class).setup().get();
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The progress notification exists only while importing; the array lets the lambda
        // remember that it was ever seen, since a lambda cannot assign a local.
        boolean[] aviso = {false};
        waitFor(() -> {
            aviso[0] |= shadowOf(nm).size() == 1;
            return SalvarNoAparelho.agendaAtualizada();
        });
        assertTrue(aviso[0]);
        assertEquals(0, shadowOf(nm).size());
        List<Map<String, String>> lotes = server.received("agenda.php");
        assertEquals(antes + 2, lotes.size());
        // 45 numbers split into a batch of 40 and a batch of 5.
        assertEquals(40, lotes.get(antes).get("numeros").split(",").length);
        assertEquals(5, lotes.get(antes + 1).get("numeros").split(",").length);
        // Ana plus 44 new contacts gives 45 stored, so Ana's existing entry was not stored twice.
        assertEquals(45, bd.consultarAgenda(false, 1).size());
        assertEquals("101-Vivo-Movel", bd.consultarNumeroAgenda("11998765432").getOperadora());
        assertEquals("102-TIM-Movel", bd.consultarNumeroAgenda("11987650043").getOperadora());
    }
}
