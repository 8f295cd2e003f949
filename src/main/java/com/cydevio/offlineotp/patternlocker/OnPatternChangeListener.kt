/*
 * PatternLockerView calls onStart on touch down, onChange for each added point, onComplete on
 * lift, and onClear after its reset.
 */
package com.cydevio.offlineotp.patternlocker

/**
 * 手势绘制过程回调，hitIndexList 为按顺序连接的点（0..8，按行排列）
 */
interface OnPatternChangeListener {
    fun onStart(view: PatternLockerView)

    fun onChange(view: PatternLockerView, hitIndexList: MutableList<Int>)

    fun onComplete(view: PatternLockerView, hitIndexList: MutableList<Int>)

    fun onClear(view: PatternLockerView)
}
