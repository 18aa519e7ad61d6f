/*
 * Stores one License as Gson JSON, encrypted with AESEncrypt under the configured shared key, in a
 * file named license.key. That file sits inside the app-private directory that Context.getDir
 * names after the product code. save, load and delete each resolve the path through
 * createDirsForLicense, so all three act on the same file.
 */
package com.zallavik.services;

import android.content.Context;

import com.google.gson.Gson;
import com.zallavik.JsonSerialization;
import com.zallavik.License;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.utils.AESEncrypt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class EncryptedFileLicenseRepository implements LicenseRepository {

    private static final String DEFAULT_DIR = "ZallaVik";
    public static final String LICENSE_KEY = "license.key";

    private final String licensePath;

    private final Context context;

    private final Gson customGson;
    private final ZallaVikConfiguration configuration;

    public EncryptedFileLicenseRepository(ZallaVikConfiguration configuration, Context context) {
        this.licensePath = getLicenseFilePath(configuration.getLicenseFilePath(), configuration.getProductCode());
        this.context = context;
        this.customGson = JsonSerialization.createGson();
        this.configuration = configuration;
    }

    @Override
    public void save(License license) {
        try {
            // FileOutputStream truncates any existing file, so each save replaces the previous
            // license entirely.
            try (FileOutputStream outputStream = new FileOutputStream(new File(createDirsForLicense().toString()))) {
                outputStream.write(AESEncrypt.encrypt(customGson.toJson(license), configuration.getSharedKey()));
            }
        } catch (IOException e) {
            // Write failures surface as an unchecked ZallaVikException.
            throw new ZallaVikException("Error writing to license file.");
        }
    }

    @Override
    public void delete() {
        // The boolean from File.delete is ignored, so deleting when no file exists does nothing
        // and reports nothing.
        new File(createDirsForLicense().toString()).delete();
    }

    private Path createDirsForLicense() {
        // getDir creates the product-code directory if needed, which lets save open the file
        // without making directories first.
        return new File(context.getDir(configuration.getProductCode(), Context.MODE_PRIVATE), LICENSE_KEY).toPath();
    }

    @Override
    public License load() {
        File licenseFile = new File(createDirsForLicense().toString());
        // A missing file means no license has been saved, and this is reported as null rather than
        // as an error.
        if(!licenseFile.exists()) {
            return null;
        }

        try (FileInputStream fis = new FileInputStream(new File(createDirsForLicense().toString()))) {
            byte[] bytes = new byte[(int) licenseFile.length()];
            BufferedInputStream bis = new BufferedInputStream(fis);
            bis.read(bytes, 0, bytes.length);
            bis.close();

            // Decryption needs the same shared key that save used; the file bytes are passed to
            // decrypt as a String.
            byte[] decryptedBytes = AESEncrypt.decrypt(new String(bytes), configuration.getSharedKey());
            String fileContent = new String(decryptedBytes);

            return customGson.fromJson(fileContent, License.class);
        } catch (IOException e) {
            // Read failures also return null, so callers cannot tell them apart from having no
            // license.
            return null;
        }
    }

    /**
     * A null or empty path falls back to ZallaVik/<productCode>/license.key, resolved against
     * the working directory.
     */
    private String getLicenseFilePath(String licenseFilePath, String productCode) {
        if (licenseFilePath == null || "".equals(licenseFilePath)) {
            Path licensePath = Paths.get(DEFAULT_DIR, productCode, LICENSE_KEY);
            return licensePath.toAbsolutePath().toString();
        }
        return licenseFilePath;
    }
}
