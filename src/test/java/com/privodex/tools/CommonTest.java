package com.privodex.tools;

import static org.junit.Assert.assertEquals;

import com.privodex.principal.AppTestBase;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.Set;

public class CommonTest extends AppTestBase {

    private final Set<String> semSME = Collections.emptySet();

    @Before
    public void clearStatics() {
        Common.DDDLigacao = "";
        Common.DDDUsuario = "";
        Common.ultimoNumeroFormatado = "";
    }

    @Test // rule: the mask by digit count, with its 400, 0800, 0, 55, 9090 and #31# forms
    public void adicionarMascara() {
        String[][] casos = {{"12345678", "1234-5678"}, {"40041234", "4004-1234"}, {"912345678", "91234-5678"},
                {"(11) 3333-4444", "(11)3333-4444"}, {"08001234567", "0800 123 4567"}, {"01133334444", "0(11)3333-4444"},
                {"11912345678", "(11)91234-5678"}, {"909012345678", "9090 1234-5678"}, {"551133334444", "55(11)3333-4444"},
                {"011912345678", "0(11)91234-5678"}, {"0411133334444", "041(11)3333-4444"},
                {"04111912345678", "041(11)91234-5678"}, {"#31#1133334444", "#31#(11)3333-4444"}, {"*144#", "*144#"}};
        for (String[] c : casos)
            assertEquals(c[0], c[1], Common.adicionarMascara(c[0]));
    }

    @Test // rule: getOnlyNumber gives DDD + digits; ninth digit unless typed or SME (DDD + 4 digits, own DDD or the one added); DDD from the settings; service numbers none
    public void getOnlyNumber() {
        SalvarNoAparelho s = new SalvarNoAparelho(app);
        s.inserirDDDAparelho("11");
        assertEquals("1133334444", Common.getOnlyNumber("0(11)3333-4444", true, false, semSME, null));
        assertEquals("987654321", Common.getOnlyNumber("8765-4321", false, false, semSME, null));
        Set<String> sme = Collections.singleton("117801");
        assertEquals("1178012345", Common.getOnlyNumber("(11)7801-2345", false, false, sme, null));
        assertEquals("1178012345", Common.getOnlyNumber("7801-2345", true, true, sme, null));
        assertEquals("21978012345", Common.getOnlyNumber("(21)7801-2345", false, false, sme, null));
        assertEquals("937654321", Common.getOnlyNumber("3765-4321", false, false, semSME, "Celular"));
        assertEquals("33334444", Common.getOnlyNumber("3333-4444", false, false, semSME, null));
        assertEquals("1133334444", Common.getOnlyNumber("3333-4444", true, true, semSME, null));
        s.inserirDDDLigacaoAparelho("21");
        assertEquals("2133334444", Common.getOnlyNumber("3333-4444", true, false, semSME, null));
        assertEquals("", Common.getOnlyNumber("0800 123 4567", true, false, semSME, null));
        assertEquals("", Common.getOnlyNumber("4004-1234", true, false, semSME, null));
        assertEquals("", Common.getOnlyNumber("1234567", true, false, semSME, null));
    }

    @Test // rule: the dial string takes the CSP (single or per carrier) or 0 and the DDD, or drops both for a local call
    public void formatarNumeroParaLigacaoCspDdd() {
        SalvarNoAparelho s = new SalvarNoAparelho(app);
        s.inserirDDDLigacaoAparelho("11");
        assertEquals("0(11)3333-4444", Common.formatarNumeroParaLigacao("1133334444", 0, null));
        SalvarNoAparelho.storeLocalCallFormat(false);
        assertEquals("3333-4445", Common.formatarNumeroParaLigacao("1133334445", 0, null));
        assertEquals("0(21)2233-4455", Common.formatarNumeroParaLigacao("2122334455", 0, null));
        s.inserirCSPAparelho("41 - Tim");
        assertEquals("041(21)2233-4456", Common.formatarNumeroParaLigacao("2122334456", 0, null));
        s.inserirCSPAparelho("15 - Vivo,41 - Tim");
        assertEquals("015(21)99876-5432", Common.formatarNumeroParaLigacao("21998765432", 0, "101-Vivo-Movel"));
        assertEquals("40041234", Common.formatarNumeroParaLigacao("4004-1234", 0, null));
    }

    @Test // rule: the ninth digit for 8-digit mobiles, except SME (radio) prefixes, also for IPBX calls
    public void nonoDigitoEPrefixosSME() {
        new SalvarNoAparelho(app).inserirDDDLigacaoAparelho("11");
        assertEquals("0(21)98765-4321", Common.formatarNumeroParaLigacao("2187654321", 0, null));
        assertEquals("0(21)7800-1234", Common.formatarNumeroParaLigacao("2178001234", 0, null));
        assertEquals("0(21)97800-1235", Common.formatarNumeroParaLigacao("2178001235", 2, null));
        assertEquals("21987654321", Common.formatarNumeroParaLigacaoIPBX("(21)8765-4321", 2, null));
        assertEquals("2178001234", Common.formatarNumeroParaLigacaoIPBX("2178001234", 0, null));
        assertEquals("1133334444", Common.formatarNumeroParaLigacaoIPBX("3333-4444", 0, null));
    }

    @Test // rule: the lookup signature is the SHA-1 hex of the ISO-8859-1 bytes; a character outside that set counts as '?'
    public void sha1() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1Crypto.SHA1("abc"));
        assertEquals(SHA1Crypto.SHA1("a?"), SHA1Crypto.SHA1("a\uD83D\uDE00"));
    }

    @Test // rule: the age of the call DDD in whole minutes (65 minutes is not 5)
    public void getDiferencaMinutos() {
        assertEquals(65, Common.getDiferencaMinutos(Common.diferencaDatas("2024-05-01 10:00:00", "2024-05-01 11:05:00")));
    }
}
