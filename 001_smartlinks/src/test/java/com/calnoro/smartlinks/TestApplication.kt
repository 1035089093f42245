package com.calnoro.smartlinks

import android.app.Application
import android.os.Looper
import java.lang.reflect.Method
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication

/**
 * The tests' application (robolectric.properties). Compose keeps one UI dispatcher per JVM: a
 * callback that it posted and that is still queued when a test ends is dropped by Robolectric's
 * reset, and the dispatcher then runs nothing in later tests. After each test the main looper runs
 * a few frames, so that what is queued, or arrives from work just finishing, runs.
 */
class TestApplication : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(20)
        }
    }
}
