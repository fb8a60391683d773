/*
 * Reports whether external storage is mounted with read and write access.
 */
package com.galrara.pd;

import android.os.Environment;

final class Storage {
    private Storage() {
    }

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
