// Stand-in for the outside top.myrest.myflow API (no registry serves it): the event bus and the events.
package top.myrest.myflow.event

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.component.ActionKeywordPin

interface AppEvent

class EventExtraDetail

/** Receives the events of [eventClass] once handed to [EventBus.register]. */
abstract class BaseEventListener<T : AppEvent>(val eventClass: Class<T>) {
    abstract fun onEvent(detail: EventExtraDetail, event: T)
}

object EventBus {

    class Listener(val eventClass: Class<*>, val priority: Int, val listener: (AppEvent) -> Unit) {
        fun unlisten() {
            listeners.remove(this)
        }
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    /** Listeners of an event run in the emitting thread, the highest priority first. */
    @Suppress("UNCHECKED_CAST")
    fun <T : AppEvent> addSimpleListener(eventClass: Class<T>, priority: Int, listener: (T) -> Unit): Listener {
        return Listener(eventClass, priority, listener as (AppEvent) -> Unit).also { listeners.add(it) }
    }

    fun <T : AppEvent> register(listener: BaseEventListener<T>) =
        addSimpleListener(listener.eventClass, 0) { listener.onEvent(EventExtraDetail(), it) }

    fun <T : AppEvent> emit(event: T) {
        listeners.filter { it.eventClass.isInstance(event) }.sortedByDescending { it.priority }.forEach { it.listener(event) }
    }

    fun removeEvent(eventClass: Class<out AppEvent>) {
        listeners.removeIf { it.eventClass == eventClass }
    }
}

class AppStartedEvent : AppEvent

class ShouldGloballyReRenderEvent : AppEvent

class ActionTextChangedEvent(val pin: ActionKeywordPin, val action: String) : AppEvent

class ActionResultShouldExecuteEvent(
    val result: ActionResult,
    val callbackIdx: Int,
    val pin: ActionKeywordPin?,
    val ignoreNotify: Boolean = false,
    val ignoreWindowBehavior: Boolean = false,
) : AppEvent

/** A call for the native host; only a Windows host acts on it. */
class CallNativeEvent(val method: String, val args: List<String>) : AppEvent {
    companion object {
        fun createWindowsLink(source: File, link: File) = EventBus.emit(CallNativeEvent("createWindowsLink", listOf(source.path, link.path)))
    }
}
