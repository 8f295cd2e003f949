/*
 * Drives a 3x3 pattern lock through three flows: setting a new gesture, checking a drawn gesture,
 * and modifying a saved gesture after first verifying it. Each validate method takes the list of
 * hit point indices and updates the public flags isOk, isFinish and checkingOver, plus msg, which
 * the caller reads after the call. Setting and modifying share tempPwd, which holds the first
 * drawing until a matching second drawing is saved under GESTURE. Gestures go through the ApiV1
 * buffer calls before they are saved or checked. The count of failed checks is kept in local
 * storage under GESTURE_ERROR_COUNT and read when an instance is built.
 */
package com.cydevio.offlineotp.patternlocker

import com.cydevio.offlineotp.App
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.ext.GESTURE
import com.cydevio.offlineotp.ext.GESTURE_ERROR_COUNT
import com.cydevio.offlineotp.ext.getUserId
import com.cydevio.offlineotp.ext.getValue
import com.cydevio.offlineotp.ext.removeValue
import com.cydevio.offlineotp.ext.saveValue
import com.cydevio.xindun.sdk.ApiV1

class PatternHelper {

    //用户id
    private val userid = getUserId()

    companion object {
        //连接点最少个数
        const val MIN_SIZE = 4
        //允许输错的最大次数
        const val MAX_TIMES = 5
    }

    //是否检验完成
    var checkingOver = false

    //是否完成设置或修改手势
    var isFinish = false

    //是否成功
    var isOk = false

    //设置手势过程中临时变量
    private var tempPwd: String? = null

    /**
     * 错误次数保存在本地
     */
    private var times: Int = getValue(GESTURE_ERROR_COUNT, 0)

    //提示信息
    lateinit var msg: String

    /**
     * 设置第一次绘制手势提示信息
     */
    private val settingMsg by lazy {
        App.instance.getString(R.string.gesture_init_draw)
    }

    /**
     * 第二次绘制手势提示信息
     */
    private val reDrawMsg by lazy {
        App.instance.getString(R.string.gesture_re_draw)
    }

    /**
     * 设置手势成功
     */
    private val settingSuceessMsg by lazy {
        App.instance.getString(R.string.gesture_setting_success)
    }

    /**
     * 检验成功提示信息
     */
    private val checkingSuccessMsg by lazy {
        App.instance.getString(R.string.gesture_checking_success)
    }

    /**
     * 手势至少连接4个点
     */
    private val sizeErrorMsg by lazy {
        // Fills the MIN_SIZE value of 4 into the format string.
        String.format(App.instance.getString(R.string.gesture_size_error), MIN_SIZE)
    }

    /**
     * 两次绘制手势不一样提示信息
     */
    private val diffPreErrorMsg by lazy {
        App.instance.getString(R.string.gesture_diff_error)
    }

    /**
     * 手势错误提示信息（已错误次数与剩余次数）
     */
    private val pwdErrorMsg: String
        get() {
            // Clamps the shown count to MAX_TIMES, so after 7 failures the message reports 5
            // failed and 0 remaining.
            val tempTimes = if (times >= MAX_TIMES) MAX_TIMES else times
            return String.format(App.instance.getString(R.string.gesture_pwd_error), tempTimes, getRemainTimes())
        }

    /**
     * 原手势错误提示信息
     */
    private val gestureError by lazy {
        return@lazy App.instance.getString(R.string.gesture_old_error)
    }

    /**
     * 设置手势逻辑判断
     */
    fun validateForSetting(hitIndexList: List<Int>?) {
        // Both flags are reset on each call so the caller never reads a result left from the
        // previous drawing.
        isFinish = false
        isOk = false

        if (hitIndexList == null || hitIndexList.size < MIN_SIZE) {
            // Too few points also discards a pending first drawing, so the user starts again from
            // the first step.
            tempPwd = null
            msg = sizeErrorMsg
            return
        }

        if (tempPwd.isNullOrEmpty()) {
            // The list's toString form, e.g. [0, 1, 2, 5], is kept in memory only to compare the
            // two drawings; the saved value is the converted form.
            tempPwd = hitIndexList.toString()
            msg = reDrawMsg
            isOk = true
            return
        } else if (tempPwd == hitIndexList.toString()) {
            msg = settingSuceessMsg
            saveGesture(hitIndexList)
            isOk = true
            isFinish = true
            return
        } else {
            // A mismatch drops the first drawing, so the next call is treated as a new first
            // drawing.
            tempPwd = null
            msg = diffPreErrorMsg
            return
        }
    }

    /**
     * 检验手势逻辑判断
     */
    fun validateForChecking(hitIndexList: List<Int>?) {
        isOk = false

        if (hitIndexList == null || hitIndexList.size < MIN_SIZE) {
            // Unlike in setting, a short drawing here counts as a failed attempt; isFinish turns
            // true from the fifth failure on.
            times++
            isFinish = times > 4
            msg = pwdErrorMsg
            putErrorCount()
            return
        }

        if (checkGesture(hitIndexList)) {
            msg = checkingSuccessMsg
            isOk = true
            isFinish = true
            // A success removes the stored count, so getErrorCount then returns 0.
            clearErrorCount()
        } else {
            times++
            isFinish = times > 4
            msg = pwdErrorMsg
            putErrorCount()
            return
        }
    }

    /**
     * 修改手势逻辑判断
     */
    fun validateForModify(hitIndexList: List<Int>?) {
        isOk = false

        if (hitIndexList == null || hitIndexList.size < MIN_SIZE) {
            tempPwd = null
            msg = sizeErrorMsg
            return
        }

        // checkingOver stays false until the old gesture is verified, and failures in this step do
        // not change times; after that, calls follow the same two-drawing steps as
        // validateForSetting.
        if (!checkingOver) {
            if (checkGesture(hitIndexList)) {
                msg = settingMsg
                isOk = true
                checkingOver = true
                return
            } else {
                msg = gestureError
                return
            }
        } else {
            if (tempPwd.isNullOrEmpty()) {
                tempPwd = hitIndexList.toString()
                msg = reDrawMsg
                isOk = true
                return
            } else if (tempPwd == hitIndexList.toString()) {
                msg = settingSuceessMsg
                saveGesture(hitIndexList)
                isOk = true
                isFinish = true
                return
            } else {
                tempPwd = null
                msg = diffPreErrorMsg
                return
            }
        }
    }

    /**
     * 保存错误次数
     */
    private fun putErrorCount() {
        // Written after every failure so that a new PatternHelper, which reads the count at
        // construction, continues from it.
        saveValue(GESTURE_ERROR_COUNT, times)
    }

    /**
     * 清除错误次数
     */
    private fun clearErrorCount() {
        removeValue(GESTURE_ERROR_COUNT)
    }

    /**
     * 获取错误次数
     */
    fun getErrorCount(): Int {
        // Reads storage rather than times, so it returns the last saved count.
        return getValue(GESTURE_ERROR_COUNT, 0)
    }

    /**
     * 检查手势密码
     */
    private fun checkGesture(hitIndexList: List<Int>): Boolean {
        // An empty default is used when no gesture has been saved; the result then rests on
        // ApiV1.checkGesture.
        val storedGesture: String = getValue(GESTURE, "")
        val inputGesture: String = convertGesture(hitIndexList)
        /**
         *验证手势密码
         */
        return ApiV1.checkGesture(App.instance, userid, storedGesture, inputGesture)
    }

    /**
     * 转换手势密码
     */
    private fun convertGesture(hitIndexList: List<Int>): String {
        // The nine-slot array is passed to initGestureBuf with grid size 3 and then indexed by
        // each hit point, so every index must be 0 to 8 or map[item] throws.
        val map = IntArray(9)
        /**
         * 初始化手势缓存，最后一个参数为宫格的行列数
         */
        ApiV1.initGestureBuf(App.instance, userid, map, 3)
        for (item in hitIndexList) {
            // Points are appended in the order they were drawn.
            ApiV1.appendGestureBuf(App.instance, map[item])
        }
        /**
         * 结束使用手势缓存，返回转换后的手势密码
         */
        return ApiV1.endGestureBuf(App.instance, userid)
    }

    /**
     * 保存手势密码
     */
    private fun saveGesture(hitIndexList: List<Int>) {
        // Stores the converted form, the same form that checkGesture builds from a new drawing.
        saveValue(GESTURE, convertGesture(hitIndexList))
    }

    /**
     * 获取剩余检验次数
     */
    private fun getRemainTimes(): Int {
        // With MAX_TIMES 5, times 3 gives 2 remaining, and 5 or more gives 0.
        return if (times < MAX_TIMES) MAX_TIMES - times else 0
    }

}
