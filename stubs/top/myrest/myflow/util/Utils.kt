// Stand-in for the outside top.myrest.myflow API (no registry serves it): small utilities.
package top.myrest.myflow.util

import androidx.compose.ui.graphics.Color
import cn.hutool.core.util.ReflectUtil
import cn.hutool.core.util.RuntimeUtil
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import top.myrest.myflow.enumeration.PlatformType

object AsyncTasks {
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    fun execute(task: () -> Unit) {
        pool.execute(task)
    }

    fun <T> submit(task: Callable<T>): Future<T> = pool.submit(task)
}

/** The value, or null when it is not done within the time. */
fun <T> Future<T>.getResult(timeoutMillis: Long): T? = try {
    get(timeoutMillis, TimeUnit.MILLISECONDS)
} catch (e: TimeoutException) {
    null
}

object FileUtils {
    fun existsFile(value: Any?) = value is File && value.exists()
}

object Runtimes {
    /** Runs one command line, or a list of arguments, and gives its output. */
    fun execute(cmd: Any): String = if (cmd is Collection<*>) RuntimeUtil.execForStr(*cmd.map { it.toString() }.toTypedArray()) else RuntimeUtil.execForStr(cmd.toString())
}

object Platforms {
    class PlatformInfo {
        val userDir = lazy { System.getProperty("user.dir") }
        val userHome = lazy { System.getProperty("user.home") }
    }

    val platformInfo = PlatformInfo()

    val currPlatform: PlatformType = System.getProperty("os.name").lowercase().let {
        when {
            it.startsWith("windows") -> PlatformType.WINDOWS
            it.startsWith("mac") -> PlatformType.MACOS
            else -> PlatformType.LINUX
        }
    }
}

object Jackson {
    val yamlMapper: YAMLMapper = YAMLMapper().apply {
        registerKotlinModule()
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}

/** A new instance of the class, loaded through [classLoader]; throws when it cannot be made. */
@Suppress("UNCHECKED_CAST")
fun <T> initClass(className: String, classLoader: ClassLoader): T = ReflectUtil.newInstance(Class.forName(className, true, classLoader)) as T

fun Any.getJavaClassName(): String = javaClass.name

fun ClassLoader.unionName(): String = "${javaClass.name}@${Integer.toHexString(System.identityHashCode(this))}"

fun Color.toAwtColor() = java.awt.Color(red, green, blue, alpha)
