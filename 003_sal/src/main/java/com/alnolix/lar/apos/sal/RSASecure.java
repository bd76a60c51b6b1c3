/*
 * Gives SecureMode an encrypt method backed by a local JCE cipher: DESede in ECB mode without
 * padding, keyed once from the raw bytes passed to build. If the cipher cannot be obtained or
 * initialised, the error is logged and construction still returns an object. Encryption then
 * yields null whenever the cipher is absent or doFinal rejects the input. Because there is no
 * padding, inputs must be a whole number of 8-byte blocks, for example 16 bytes; 10 bytes fail and
 * return null.
 */
package com.alnolix.lar.apos.sal;

import com.alnolix.lar.larlib.secure.SecureMode;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings( "WeakerAccess" )
public class RSASecure extends SecureMode {

    private static final Logger LOG = LoggerFactory.getLogger( "RSASecure");

    private Cipher cipher;

    public static SecureMode build( byte[] key ) {
        return new RSASecure( key );
    }

    private RSASecure( byte[] key ) {
        try {
            // The whole key array is used as the DESede key. The cipher is assigned before init,
            // so it is non-null if only init fails.
            SecretKey sk = new SecretKeySpec(key,0,key.length,"DESede");
            this.cipher = Cipher.getInstance( "DESede/ECB/NoPadding" );
            this.cipher.init( Cipher.ENCRYPT_MODE, sk);
		} catch ( NoSuchAlgorithmException e ) {
            LOG.error("Erro ao gerar chave para Secure Mode", e );
		} catch ( NoSuchPaddingException e ) {
            LOG.error("Erro ao gerar chave para Secure Mode", e );
		} catch ( InvalidKeyException e ) {
            LOG.error("Erro ao gerar chave para Secure Mode", e );
		}
    }

    @Override
    public byte[] encrypt( byte[] data ) {
        // Set only when Cipher.getInstance failed in the constructor.
        if ( this.cipher == null ) {
            return null;
        }
        try {
            // Each call is a complete, independent ECB operation, so the same block always
            // encrypts to the same output.
            return this.cipher.doFinal( data );
        } catch ( IllegalBlockSizeException e ) {
            LOG.error("Erro ao criptografar Secure Mode", e);
        } catch ( BadPaddingException e ) {
            LOG.error("Erro ao criptografar Secure Mode", e);
        }
        return null;
    }

}
