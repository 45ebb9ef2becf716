/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which does not exist under Robolectric or
 * on a plain JVM. Offers what app/crypto/BaseCrypto and HmacSHA1Crypto use: KeyStore
 * "AndroidKeyStore" (entries in memory, shared by all instances, so load(null) on a new instance
 * sees earlier entries; KeyProtection parameters are accepted and ignored) and KeyPairGenerator
 * "RSA" (KeyGenParameterSpec or KeyPairGeneratorSpec) that makes a real JDK RSA key pair plus a
 * self-signed SHA256withRSA certificate and stores both under the spec's alias. The keys are plain
 * JDK keys, so Cipher and Mac from the JDK providers work with them.
 */
package stubs.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import com.android.internal.org.bouncycastle.asn1.x500.X500Name;
import com.android.internal.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.android.internal.org.bouncycastle.cert.X509v3CertificateBuilder;
import com.android.internal.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public final class FakeAndroidKeyStore extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "AndroidKeyStore";

    /** alias -> entry; shared by every KeyStore instance of this class loader. Guarded by itself. */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private static final class Entry {
        final Key key;              // null for a certificate-only entry
        final Certificate[] chain;  // null for a secret key
        final Date created = new Date();

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    public FakeAndroidKeyStore() {
        super(NAME, "1.0", "In-memory stand-in for AndroidKeyStore");
        // Only KeyStore and the RSA KeyPairGenerator are registered. Android's AndroidKeyStore
        // provider also offers EC key pairs and AES and HMAC key generators, which this stub has
        // no service for.
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /**
     * Registers the provider once. A provider of that name from another class loader (e.g. left by
     * another Robolectric sandbox) is replaced, so specs and entries always match this class.
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing != null && existing.getClass() == FakeAndroidKeyStore.class) {
            return;
        }
        if (existing != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new FakeAndroidKeyStore());
    }

    /** Drops every stored key and certificate. */
    public static void reset() {
        synchronized (ENTRIES) {
            ENTRIES.clear();
        }
    }

    private static Entry entry(String alias) {
        synchronized (ENTRIES) {
            return ENTRIES.get(alias);
        }
    }

    private static void store(String alias, Entry entry) {
        synchronized (ENTRIES) {
            ENTRIES.put(alias, entry);
        }
    }

    public static final class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entry(alias);
            // Keys come back as the plain objects that were stored, so getEncoded on a key gives
            // its bytes here. Keys held by Android's keystore do not export their material and
            // give null instead.
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entry(alias);
            return entry == null || entry.chain == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = entry(alias);
            return entry == null || entry.chain == null ? null : entry.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entry(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            store(alias, new Entry(key, chain == null || chain.length == 0 ? null : chain.clone()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded key import is not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            store(alias, new Entry(null, new Certificate[] {cert}));
        }

        /** The protection (a KeyProtection on Android) is accepted and ignored. */
        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
                throws KeyStoreException {
            if (entry instanceof KeyStore.SecretKeyEntry) {
                store(alias, new Entry(((KeyStore.SecretKeyEntry) entry).getSecretKey(), null));
            } else if (entry instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
                store(alias, new Entry(keyEntry.getPrivateKey(), keyEntry.getCertificateChain()));
            } else if (entry instanceof KeyStore.TrustedCertificateEntry) {
                engineSetCertificateEntry(alias, ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate());
            } else {
                throw new KeyStoreException("Unsupported entry: " + entry);
            }
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (ENTRIES) {
                ENTRIES.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entry(alias) != null;
        }

        @Override
        public int engineSize() {
            synchronized (ENTRIES) {
                return ENTRIES.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry entry = entry(alias);
            return entry != null && entry.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry entry = entry(alias);
            return entry != null && entry.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
                    if (entry.getValue().chain != null && entry.getValue().chain[0].equals(cert)) {
                        return entry.getKey();
                    }
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        /**
         * Any stream and password are ignored here. Android's AndroidKeyStore rejects a non-null
         * stream with IllegalArgumentException and expects load(null).
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Entries live in memory; nothing to load.
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            // Entries live in memory; nothing to load.
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize;
        private X500Principal subject;
        private BigInteger serial;
        private Date notBefore;
        private Date notAfter;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        @SuppressWarnings("deprecation")  // KeyPairGeneratorSpec: BaseCrypto uses it below API 23
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                alias = spec.getKeystoreAlias();
                keySize = spec.getKeySize();
                subject = spec.getCertificateSubject();
                serial = spec.getCertificateSerialNumber();
                notBefore = spec.getCertificateNotBefore();
                notAfter = spec.getCertificateNotAfter();
            } else if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                alias = spec.getKeystoreAlias();
                keySize = spec.getKeySize();
                subject = spec.getSubjectDN();
                serial = spec.getSerialNumber();
                notBefore = spec.getStartDate();
                notAfter = spec.getEndDate();
            } else {
                throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got " + params);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized with a KeyGenParameterSpec");
            }
            try {
                // The JDK's own RSA generator, not this provider's.
                Provider jdk = null;
                for (Provider provider : Security.getProviders("KeyPairGenerator.RSA")) {
                    if (jdk == null && !NAME.equals(provider.getName())) {
                        jdk = provider;
                    }
                }
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", jdk);
                generator.initialize(keySize > 0 ? keySize : 2048);
                KeyPair pair = generator.generateKeyPair();

                X500Name name = X500Name.getInstance((subject != null ? subject : new X500Principal("CN=fake")).getEncoded());
                byte[] der = new X509v3CertificateBuilder(name, serial != null ? serial : BigInteger.ONE,
                        notBefore != null ? notBefore : new Date(0L),
                        notAfter != null ? notAfter : new Date(2461449600000L),  // 2048-01-01, as Android
                        name, SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()))
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))
                        .getEncoded();
                Certificate certificate = CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(der));
                PrivateKey privateKey = pair.getPrivate();
                store(alias, new Entry(privateKey, new Certificate[] {certificate}));
                return new KeyPair(certificate.getPublicKey(), privateKey);
            } catch (Exception e) {
                throw new ProviderException("Key pair generation failed: " + e.getMessage(), e);
            }
        }
    }
}
