package app.state

/** 目录数据的加载状态 */
enum class LoadState {
    LOADING, LOADED, FAILED
}
