/*
 * Wraps one value so that get returns it once, then null.
 */
package event

/** 只交付一次的事件内容（例如一次界面跳转） */
class Event<out T>(private val content: T) {
    private var handled = false

    /** 第一次调用返回内容，之后返回 null */
    fun get(): T? = if (handled) null else content.also { handled = true }
}
