/*
 * Initializes LocalCacheStore once at process start, before any activity or service runs.
 */
package com.brarerex.parents

import android.app.Application
import com.brarerex.parents.data.local.LocalCacheStore

class ParentsApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LocalCacheStore.init(this)
    }
}
