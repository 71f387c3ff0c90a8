/*
 * Encrypts and decrypts the device token with an AES-GCM key kept in the Android Keystore,
 * producing a text envelope made of a Base64 IV, a colon and the Base64 ciphertext. The last
 * envelope and its plaintext are cached, so repeated reads of the same stored value skip the
 * keystore. All three public methods are synchronized on the class, which guards that cache.
 */
package com.sellelio.companion.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class TokenVault {
    private static final String ALIAS = "profess0rpay_device_token_v1";
    private static String cachedCipher, cachedToken;

    /**
     * encrypt creates the key on first use; decrypt passes false, so a missing key throws instead
     * of making a new key that could not open old envelopes.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore ks=KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        if(ks.containsAlias(ALIAS)) return (SecretKey) ks.getKey(ALIAS,null);
        if(!create) throw new GeneralSecurityException("Device key unavailable");
        KeyGenerator g=KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
        g.init(new KeyGenParameterSpec.Builder(ALIAS,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build());
        return g.generateKey();
    }

    public static synchronized String encrypt(String token) throws Exception {
        // With randomized encryption the keystore picks a fresh IV at init, so getIV is read after
        // init and each call yields a different envelope for the same token.
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding"); cipher.init(Cipher.ENCRYPT_MODE,key(true));
        // The alias bytes are bound as associated data; decrypt adds the same bytes, or the tag
        // check fails.
        cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
        String out=Base64.encodeToString(cipher.getIV(),Base64.NO_WRAP)+":"+Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)),Base64.NO_WRAP);
        cachedCipher = out; cachedToken = token; return out;
    }

    public static synchronized String decrypt(String value) throws Exception {
        if (value.equals(cachedCipher)) return cachedToken;
        // The -1 limit keeps empty trailing parts, so "abc:" still splits into two, and anything
        // other than exactly one colon is rejected.
        String[] p=value.split(":",-1); if(p.length!=2) throw new GeneralSecurityException("Invalid token envelope");
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the GCM tag length in bits.
        cipher.init(Cipher.DECRYPT_MODE,key(false),new GCMParameterSpec(128,Base64.decode(p[0],Base64.NO_WRAP)));
        cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
        String token = new String(cipher.doFinal(Base64.decode(p[1],Base64.NO_WRAP)),StandardCharsets.UTF_8);
        cachedCipher = value; cachedToken = token; return token;
    }

    public static synchronized void clear() { cachedCipher = null; cachedToken = null; }
}
