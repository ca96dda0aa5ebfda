/*
 * Runs the vertical-layout registration dialog: validate a phone, request a code, then send phone,
 * password and code to a RegisterPresenter, with results coming back through the RegisterView
 * callbacks. A Handler counts down the send-code button one second at a time through the time
 * field, hiding an underline view while it runs. When the constructor's from value is non-empty,
 * each success or failure also sends an analytics event tagged with it. Both result callbacks
 * close the progress dialog created in initViews.
 */
package com.jalnoren.plugin.parentcenter.dialog

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jalnoren.app.App
import com.jalnoren.analytics.AnalyticsManager
import com.jalnoren.util.ToastUtils
import com.jalnoren.utils.DeviceUtil
import com.jalnoren.plugin.parentcenter.R
import com.jalnoren.plugin.parentcenter.base.BaseVerticalDialog
import com.jalnoren.plugin.parentcenter.util.ParentCenterUtils
import com.jalnoren.plugin.parentcenter.ui.presenter.RegisterPresenter
import com.jalnoren.plugin.parentcenter.ui.view.RegisterView

/**
 * from labels the analytics events. A null or empty value means no event is sent.
 */
class RegisterVerticalDialog(context: Context,private val from:String?) : BaseVerticalDialog<RegisterView, RegisterPresenter>(context), RegisterView{

    private var progressDialog: CustomDialog? = null
    var time = 60

    // Message 0 drives the one-second countdown of the resend button
    private val handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                0 -> countDown()
            }
            return true
        }
    })

    override fun setContentViewResID() = R.layout.dialog_register_vertical

    override fun initViews() {
        progressDialog = CustomDialog(context)
        progressDialog?.setCanceledOnTouchOutside(false)
        // Only a phone that passes checkPhone leads to the code request and the countdown. The
        // countdown does not wait for the presenter's reply.
        findViewById<TextView?>(R.id.tv_sendVerify)?.setOnClickListener {
            val phone = findViewById<EditText?>(R.id.et_phone)!!.editableText.toString()
            if (checkPhone(phone)) {
                presenter?.sendCode(phone)
                handler.sendEmptyMessage(0)
            }
        }
        // The confirm handler sends the fields as typed, with no local validation, along with the
        // device id, the literal "2" and Build.MODEL.
        findViewById<TextView?>(R.id.tv_confirm)?.setOnClickListener {
            val phone = findViewById<EditText?>(R.id.et_phone)!!.editableText.toString()
            val pwd = findViewById<EditText?>(R.id.et_password)!!.editableText.toString()
            val vCode = findViewById<EditText?>(R.id.et_verify)!!.editableText.toString()
            presenter?.register(phone,DeviceUtil.getDeviceId(App.get()),"2",Build.MODEL,pwd,vCode)
        }
        findViewById<TextView?>(R.id.tv_cancel)?.setOnClickListener {
            dismiss()
        }
    }
    private fun checkPhone(phone: String): Boolean {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.warn("手机号不能为空")
            return false
        }
        if (!ParentCenterUtils.isValidPhone(phone)) {
            ToastUtils.warn("请输入正确的手机号")
            return false
        }
        return true
    }

    /**
     * Works like a one-second tick loop: each tick shows the current value, decrements it and
     * schedules the next tick, until time is 0. Then the button is re-enabled, its label and
     * underline return, and time resets to 60. The underline view must exist in the layout,
     * because it is dereferenced with !!.
     */
    private fun countDown() {
        handler.removeMessages(0)
        if (time == 0) {
            findViewById<TextView?>(R.id.tv_sendVerify)?.isEnabled = true
            findViewById<TextView?>(R.id.tv_sendVerify)?.text = "发送验证码"
            findViewById<View?>(R.id.underline)!!.visibility = View.VISIBLE
            time = 60
        } else {
            findViewById<TextView?>(R.id.tv_sendVerify)?.isEnabled = false
            findViewById<TextView?>(R.id.tv_sendVerify)?.text = "$time s"
            time--
            handler.sendEmptyMessageDelayed(0, 1000)
            // Hidden on every counting tick, so the underline stays gone until the reset branch
            // makes it visible again.
            findViewById<View?>(R.id.underline)!!.visibility = View.GONE
        }
    }

    override fun initPresenter(): RegisterPresenter {
        return RegisterPresenter(this)
    }

    override fun registerSuccess() {
        // The event is sent before the dialog closes, with from and the success label as its
        // values.
        if (!TextUtils.isEmpty(from)) {
            AnalyticsManager.getInstance().onEvent("BD63452CA240CDBADFBFEE577A892CF1", from, "注册成功")
        }
        progressDialog?.dismiss()
        ToastUtils.show("注册成功")
        dismiss()
    }

    override fun registerFail(msg: String?) {
        // Failure is tracked the same way as success, with a different label, and before any toast
        // is shown.
        if (!TextUtils.isEmpty(from)) {
            AnalyticsManager.getInstance().onEvent("BD63452CA240CDBADFBFEE577A892CF1", from, "注册失败")
        }
        progressDialog?.dismiss()
        // An empty or null message gives the generic toast. A message containing "密码" is swapped
        // for a fixed notice, and anything else is shown as-is.
        if (!TextUtils.isEmpty(msg)) {
            if (msg!!.contains("密码"))
                ToastUtils.show(" 该手机号码已注册过！")
            else
                ToastUtils.show(msg)
        } else {
            ToastUtils.show("注册失败")
        }
    }

    /**
     * Ignores msg and always uses the same title.
     */
    override fun showLoading(msg: String?) {
        progressDialog?.setTitle("注册中")
        progressDialog?.show()
    }

}
