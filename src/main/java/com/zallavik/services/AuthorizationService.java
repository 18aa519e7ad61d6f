/*
 * Signs outgoing requests with HMAC-SHA256 and checks license signatures with an RSA public key
 * bundled as a PEM resource. For requests, createSignatureString stamps the DateProvider's date
 * into the header map, hmac keys that text with the configured shared key, and the Base64 result
 * goes into the Authorization header along with the API key. For licenses, verify rebuilds a
 * '#'-joined, lowercased string and checks it against the stored Base64 signature, using the key
 * that readPemFile picks from the service URL.
 */
package com.zallavik.services;

import com.zallavik.BaseConfiguration;
import com.zallavik.LicenseData;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.exceptions.ZallaVikServerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationService {

    private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

    private static final Logger log = LoggerFactory.getLogger(AuthorizationService.class);

    /**
     * appendInstant(3) always prints exactly three fraction digits, so an instant on a whole
     * second still ends in .000Z; the verified string must match the signer's text character for
     * character.
     */
    public static final DateTimeFormatter DONT_TRUNCATE_ZERO_MILIS = new DateTimeFormatterBuilder().appendInstant(3).toFormatter();

    private Mac mac;

    private final BaseConfiguration configuration;
    private DateProvider dateProvider;

    /**
     * Affects every signature created after this call, because createSignatureString reads the
     * provider each time.
     */
    public void setDateProvider(DateProvider dateProvider) {
        this.dateProvider = dateProvider;
    }

    public AuthorizationService(BaseConfiguration configuration, DateProvider dateProvider) {
        this.configuration = configuration;
        this.dateProvider = dateProvider;
    }

    /**
     * The map starts empty, so the signature covers only the date header that
     * createSignatureString adds.
     */
    public Map<String, String> generateHeaders() {
        return addSignatureToHeaders(new TreeMap<>());
    }

    public Map<String, String> addSignatureToHeaders(Map<String, String> headers) {
        // The signature is computed before Authorization and Content-Type are added, so neither is
        // signed; only entries present at this point, plus date, go into the signed string.
        String signature = createSignature(headers);
        log.debug("Signature: " + signature);
        headers.put("Authorization",
                        "algorithm=\"hmac-sha256\",headers=\"date\",signature=\"" + signature + "\",apikey=\"" + configuration
                                        .getApiKey() + "\"");
        headers.put("Content-Type", "application/json");
        return headers;
    }

    public String createSignature(Map<String, String> headers) {
        String signatureString = createSignatureString(headers);
        String signature = hmac(signatureString);
        return signature;
    }

    /**
     * Signs the fixed-layout text from createOfflineSignature instead of a header map, with the
     * same shared-key HMAC.
     */
    public String createSignature(String date, String name, String brand, String channel) {
        String offlineSignature = createOfflineSignature(date, name, brand, channel);
        String signature = hmac(offlineSignature);
        return signature;
    }

    /**
     * Produces newline-joined lines in this order: zallaVik, "date: <date>", then the three
     * fields. There is no trailing newline.
     */
    public String createOfflineSignature(String date, String field1, String field2, String field3) {
        return Stream.of("zallaVik", "date: " + date, field1, field2, field3).collect(Collectors.joining("\n"));
    }

    /**
     * Mutates the given map. Date is inserted first, so it ends up in both the signed string and
     * the sent headers. With only date present, the result is two lines: zallaVik and "date:
     * <date>".
     */
    public String createSignatureString(Map<String, String> headers) {
        String date = dateProvider.getFormattedDate();
        log.debug("Date: " + date);
        headers.put("date", date);
        // Lines follow the map's iteration order, so a TreeMap yields key-sorted lines while a
        // HashMap gives no specified order.
        String headersAsString = headers.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue())
                        .collect(Collectors.joining("\n"));
        return "zallaVik\n" + headersAsString;
    }

    public boolean verify(LicenseData licenseData, String productCode, LicenseIdentity licenseIdentity)
                    throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException {
        // A missing validity period becomes an empty last segment rather than an error; for
        // example, product ABC and identity User1 give abc#user1#.
        String signatureString = buildSignatureString(licenseData.getValidityPeriod() == null
                                        ? null
                                        : licenseData.getValidityPeriod().toInstant(), productCode, licenseIdentity);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(buildPublicKey());
        signature.update(signatureString.getBytes());
        // The stored signature is Base64 text and is decoded to raw bytes before the RSA check; a
        // signature that does not match returns false.
        return signature.verify(Base64.getDecoder().decode((licenseData.getLicenseSignature().getBytes())));
    }

    private String buildSignatureString(Instant validUntil, String productCode, LicenseIdentity licenseIdentity) {
        String validUntilFormatted = validUntil == null ? "" : DONT_TRUNCATE_ZERO_MILIS.format(validUntil);

        String signatureString = String.join("#", new String[] {
                        productCode,
                        licenseIdentity.getIdentity(),
                        validUntilFormatted
        });

        // Lowercasing covers the whole string, including the T and Z of the formatted instant, so
        // the signer must have lowercased in the same way.
        return signatureString.toLowerCase();
    }

    public PublicKey buildPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpecX509 = new X509EncodedKeySpec(readPemFile());
        PublicKey pubkey = kf.generatePublic(keySpecX509);
        return pubkey;
    }

    public byte[] readPemFile() {
        String filename = "";

        // A service URL containing "staging" anywhere selects staging.pem; every other URL uses
        // production.pem.
        if (configuration.getServiceURL().contains("staging")) {
            filename = "staging.pem";
        } else {
            filename = "production.pem";
        }

        InputStream is = AuthorizationService.class.getClassLoader().getResourceAsStream(filename);
        PemReader reader = new PemReader(new InputStreamReader(is));
        PemObject pemObject = null;
        try {
            pemObject = reader.readPemObject();
            return pemObject.getContent();
        } catch (IOException e) {
            return null;
        }
    }


    public String hmac(String data) {
        byte[] hmacData;

        try
        {
            SecretKeySpec secretKey = null;
            byte[] keyByte = configuration.getSharedKey().getBytes(StandardCharsets.UTF_8);
            secretKey = new SecretKeySpec(keyByte, HMAC_SHA256_ALGORITHM);
            // A new Mac is built on each call from the shared key read from the configuration at
            // that moment, so no state carries over between signatures.
            this.mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            this.mac.init(secretKey);
        }
        catch (NoSuchAlgorithmException e) {
            // Checked crypto exceptions are wrapped in the unchecked ZallaVikServerException, so
            // callers need not declare them.
            throw new ZallaVikServerException("Exception during creation hmac", e);
        }
        catch (InvalidKeyException e) {
            throw new ZallaVikServerException("Exception during creation hmac", e);
        }

        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        hmacData = this.mac.doFinal(dataBytes);

        // HMAC-SHA256 yields 32 bytes, which Base64 encodes as 44 characters ending in one '='.
        return Base64.getEncoder().encodeToString(hmacData);
    }
}
