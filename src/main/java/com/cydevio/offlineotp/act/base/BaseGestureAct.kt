/*
 * Base class for pattern-lock screens. The subclass chooses a mode (set, verify or modify) through
 * getGestureType. checkPatterView attaches a listener to a PatternLockerView. On each finished
 * pattern, the matching PatternHelper validation runs, the view shows success or error, and
 * updateMsg is called. When the view clears after the helper finishes, control goes to onClear on
 * success or to verifyTimesOver otherwise.
 */
package com.cydevio.offlineotp.act.base

import com.cydevio.offlineotp.ext.protectType
import com.cydevio.offlineotp.patternlocker.OnPatternChangeListener
import com.cydevio.offlineotp.patternlocker.PatternHelper
import com.cydevio.offlineotp.patternlocker.PatternLockerView

abstract class BaseGestureAct : BaseAct() {
    /**
     * getGestureType is expected to return one of these values. Any other value is treated as
     * modify.
     */
    companion object {
        const val GESTURE_INIT = 1    //初始化手势密码
        const val GESTURE_VERIFY = 2  //验证手势密码
        const val GESTURE_MODIFY = 3  //修改手势密码
    }

    val patternHelper by lazy {
        PatternHelper()
    }


    abstract fun getGestureType(): Int

    /**
     * Subclasses must call this with their locker view, or no pattern is ever validated.
     */
    fun checkPatterView(patternLockerView: PatternLockerView) {
        patternLockerView.setOnPatternChangedListener(object : OnPatternChangeListener {
            override fun onChange(view: PatternLockerView, hitIndexList: MutableList<Int>) {

            }

            override fun onClear(view: PatternLockerView) {
                // Clearing acts only once the helper reports it is finished. Clears during earlier
                // attempts are ignored.
                if (patternHelper.isFinish) {
                    if (patternHelper.isOk) {
                        onClear()
                    } else verifyTimesOver()
                }
            }

            override fun onComplete(view: PatternLockerView, hitIndexList: MutableList<Int>) {
                // updateStatus receives true when the pattern failed, so the view shows its error
                // state.
                view.updateStatus(!isPatternOk(hitIndexList))
                updateMsg()
            }

            override fun onStart(view: PatternLockerView) {
            }
        })


    }

    private fun isPatternOk(hitIndexList: MutableList<Int>): Boolean {
        when (getGestureType()) {
            GESTURE_INIT -> {
                patternHelper.validateForSetting(hitIndexList)
            }
            GESTURE_VERIFY -> {
                patternHelper.validateForChecking(hitIndexList)
            }
            else -> {  //Modify
                patternHelper.validateForModify(hitIndexList)
            }
        }
        // The result is read from the helper's state set by the validation call above, not from
        // that call's return value.
        return patternHelper.isOk
    }

    fun isShowActivaDialog(): Boolean {
        // True once the helper's error count reaches MAX_TIMES, for example on the MAX_TIMES-th
        // wrong pattern.
        return patternHelper.getErrorCount() >= PatternHelper.MAX_TIMES
    }

    abstract fun onClear()

    open fun verifyTimesOver() {

    }

    abstract fun updateMsg()

    /**
     * Gesture screens run BaseAct's verification check only when fingerprint is part of the
     * protection.
     */
    override fun isNeedProtect(): Boolean {
        val protectType = protectType
        // 2: 指纹, 3: 手势+指纹
        return protectType == 2 || protectType == 3
    }
}
