package navigation

import androidx.fragment.app.Fragment

/** 请求界面显示一个 Fragment */
class FragmentRequest(val fragment: Fragment, val addToBackStack: Boolean, val tag: String?)
