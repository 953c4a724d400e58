package com.privodex.tools;

import android.text.TextUtils;
import android.util.Base64;

import br.com.telein.androidframework.util.AndroidUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding for values kept on the device. The key is the SHA-256 of the device id
 * and a fixed text; the output is Base64 of a random 16-byte IV followed by the cipher text.
 */
public class AESCrypto {

    private static final String ALGORITMO = "AES/CBC/PKCS5Padding";
    private static final int TAMANHO_IV = 16;

    private static SecretKeySpec getChave() throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] chave = md.digest(("privodex:" + AndroidUtil.getDeviceId()).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(chave, "AES");
    }

    /**
     * Null and "" are returned as they are.
     */
    public static String criptografar(String texto) {
        if (TextUtils.isEmpty(texto))
            return texto;

        try {
            byte[] iv = new byte[TAMANHO_IV];
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance(ALGORITMO);
            cipher.init(Cipher.ENCRYPT_MODE, getChave(), new IvParameterSpec(iv));
            byte[] cifrado = cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8));

            byte[] saida = Arrays.copyOf(iv, TAMANHO_IV + cifrado.length);
            System.arraycopy(cifrado, 0, saida, TAMANHO_IV, cifrado.length);
            return Base64.encodeToString(saida, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Erro ao criptografar", e);
        }
    }

    /**
     * Null, "" and any value that does not decrypt with this device's key are returned as they are.
     */
    public static String descriptografar(String texto) {
        if (TextUtils.isEmpty(texto))
            return texto;

        try {
            byte[] entrada = Base64.decode(texto, Base64.NO_WRAP);
            if (entrada.length <= TAMANHO_IV)
                return texto;

            Cipher cipher = Cipher.getInstance(ALGORITMO);
            cipher.init(Cipher.DECRYPT_MODE, getChave(), new IvParameterSpec(entrada, 0, TAMANHO_IV));
            byte[] aberto = cipher.doFinal(entrada, TAMANHO_IV, entrada.length - TAMANHO_IV);
            return new String(aberto, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return texto;
        }
    }
}
