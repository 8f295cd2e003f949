/*
 * Shows Bugly Beta upgrade details and drives a single button through the download. The button
 * label always follows the current DownloadTask status through updateBtn. Each tap calls
 * Beta.startDownload and relabels the button from the task that call returns. A listener
 * registered in onCreate updates the button as bytes arrive and on completion, and onDestroy
 * unregisters it.
 */
package com.cydevio.offlineotp.act

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.tencent.bugly.beta.Beta
import com.tencent.bugly.beta.download.DownloadListener
import com.tencent.bugly.beta.download.DownloadTask
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.ext.click
import com.cydevio.offlineotp.ext.getCurrentTime
import com.cydevio.offlineotp.ext.sizeFormatString

import kotlinx.android.synthetic.main.dialog_update.*

class UpgradeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_update)

        updateBtn(Beta.getStrategyTask())
        titleTv.text = Beta.getUpgradeInfo().title
        // update type 2 hides the cancel button
        updateCancelTv.visibility = if(Beta.getUpgradeInfo().updateType == 2) View.GONE else View.VISIBLE
        udpateInfoTv.text = "版本：" + Beta.getUpgradeInfo().versionName + "\n" +
                "包大小：" + sizeFormatString(Beta.getUpgradeInfo().fileSize) + "\n" +
                "更新时间：" + getCurrentTime(Beta.getUpgradeInfo().publishTime)

        updateFeatureTv.text = "更新说明：\n${Beta.getUpgradeInfo().newFeature}"


        // The same button serves every step, with its action and label taken from the task status
        // after each startDownload call.
        updateTv.click {
         updateBtn(Beta.startDownload())
        }

        updateCancelTv.click {
            Beta.cancelDownload()
            finish()
        }

        Beta.registerDownloadListener(object :DownloadListener{
            override fun onFailed(task: DownloadTask?, code: Int, extMsg: String?) {
                // The failure message replaces the button label until the next status update.
                updateTv.text = extMsg
            }
            override fun onReceive(task: DownloadTask) {
                updateBtn(task)
                // The saved byte count overwrites the status label on each progress update.
                updateTv.text = sizeFormatString(task.savedLength)
            }
            override fun onCompleted(task: DownloadTask) {
                updateBtn(task)
                // On completion a click is simulated, so startDownload runs again on the finished
                // task without user input.
                updateTv.performClick()
            }
        })

    }

    private fun updateBtn(task: DownloadTask) {
        // Any status not listed here leaves the current label unchanged.
        when (task.status) {
            DownloadTask.INIT -> {
                updateTv.text = "开始下载"
            }
            DownloadTask.DOWNLOADING -> {
                updateTv.text = "暂停"
            }
            DownloadTask.FAILED -> {
                updateTv.text = "开始下载"
            }
            DownloadTask.PAUSED -> {
                updateTv.text = "继续下载"
            }
            DownloadTask.COMPLETE -> {
                updateTv.text = "安装"
            }
            DownloadTask.DELETED -> {
                updateTv.text = "开始下载"
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops callbacks from touching views after this screen is destroyed.
        Beta.unregisterDownloadListener()
    }


}
