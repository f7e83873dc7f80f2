package com.brarerex.parents

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * The device's part that Robolectric 4.18.1 leaves out: the manifest's content providers (so
 * firebase-common's FirebaseInitProvider, which starts FirebaseApp) are created before
 * Application.onCreate, through AndroidTestEnvironment.setInstallContentProviders(true). The value
 * is captured when the application is built, so it is reset right away (sandboxes are shared).
 * Statics that a real process would lose between runs (FirebaseApp's instances, the Room cache
 * LocalCacheStore opened, the view-model factory that holds the first Application) are cleared
 * before and after each test.
 */
class InstallProvidersRunner(klass: Class<*>) : RobolectricTestRunner(klass) {
    private var sandbox: Sandbox? = null

    private fun clearProcessStatics(sandbox: Sandbox) {
        val loader = sandbox.robolectricClassLoader
        loader.loadClass("com.google.firebase.FirebaseApp").getMethod("clearInstancesForTest").invoke(null)
        listOf(
            "com.brarerex.parents.data.local.LocalCacheStore" to "database",
            "androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory" to "_instance",
        ).forEach { (owner, field) ->
            loader.loadClass(owner).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        this.sandbox = sandbox
        clearProcessStatics(sandbox)
        val env = (sandbox as AndroidSandbox).testEnvironment
        val set = env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
        set.invoke(env, true)
        try { super.beforeTest(sandbox, method, bootstrappedMethod) } finally { set.invoke(env, false) }
    }

    override fun finallyAfterTest(method: FrameworkMethod) {
        try { super.finallyAfterTest(method) } finally { sandbox?.let { clearProcessStatics(it) } }
    }
}
