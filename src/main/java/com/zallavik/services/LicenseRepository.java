/*
 * Storage contract for a single License, covering save, load and delete.
 */
package com.zallavik.services;

import com.zallavik.License;

public interface LicenseRepository {

    void save(License license);

    void delete();

    License load();

}
