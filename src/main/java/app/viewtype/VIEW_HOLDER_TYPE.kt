package app.viewtype

/** 媒体列表的条目类型：分类标题或普通条目 */
enum class VIEW_HOLDER_TYPE {
    VIEW_HOLDER_TYPE_CATEGORY, VIEW_HOLDER_TYPE_COMMON
}
