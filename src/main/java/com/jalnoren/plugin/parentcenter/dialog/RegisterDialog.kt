/*
 * Runs a phone-number registration dialog: the user asks for a verification code, enters phone,
 * password and code, and confirms. Input goes to a RegisterPresenter made in initPresenter, and
 * results come back through the RegisterView callbacks, which close the progress dialog and show a
 * toast. A Handler drives a one-second countdown that disables the send-code button, using the
 * shared time field. A progress dialog created in initViews is shared by showLoading,
 * registerSuccess and registerFail, so initViews has to run before those callbacks.
 */
package com.jalnoren.plugin.parentcenter.dialog

import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.jalnoren.app.App
import com.jalnoren.util.ToastUtils
import com.jalnoren.utils.UIUtil
import com.jalnoren.utils.DeviceUtil
import com.jalnoren.plugin.parentcenter.R
import com.jalnoren.plugin.parentcenter.base.BaseDialog
import com.jalnoren.plugin.parentcenter.util.ParentCenterUtils
import com.jalnoren.plugin.parentcenter.ui.presenter.RegisterPresenter
import com.jalnoren.plugin.parentcenter.ui.view.RegisterView

class RegisterDialog(context: Context) : BaseDialog<RegisterView, RegisterPresenter>(context), RegisterView {

    /**
     * Null until initViews runs. Each later use goes through ?. so a callback that arrives earlier
     * does nothing here.
     */
    private var progressDialog: CustomDialog? = null
    /**
     * Seconds left on the resend countdown. countDown shows the value, then decrements it, and
     * puts it back to 60 when it reaches 0.
     */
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

    override fun setContentViewResID() = R.layout.dialog_register

    override fun initViews() {
        progressDialog = CustomDialog(context)
        progressDialog?.setCanceledOnTouchOutside(false)
        // Focus turns the eye toggle blue and losing focus turns it gray. The listener then reads
        // the field's selection range and sets the same range back.
        findViewById<EditText?>(R.id.et_password)?.onFocusChangeListener =
            object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        findViewById<CheckBox?>(R.id.iv_eye)?.setBackgroundResource(R.drawable.selector_eye_blue)
                    } else {
                        findViewById<CheckBox?>(R.id.iv_eye)?.setBackgroundResource(R.drawable.selector_eye_gray)
                    }
                    val start = findViewById<EditText?>(R.id.et_password)!!.selectionStart
                    val end = findViewById<EditText?>(R.id.et_password)!!.selectionEnd
                    findViewById<EditText?>(R.id.et_password)!!.setSelection(start, end)
                }
            }
        // Checked shows the password as plain text. Unchecked sets the text class with the
        // password variation, which masks it again.
        findViewById<CheckBox?>(R.id.iv_eye)?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<EditText?>(R.id.et_password)?.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                findViewById<EditText?>(R.id.et_password)?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
        }
        // The countdown starts as soon as the code request is passed to the presenter; it does not
        // wait for the result. A number that fails checkPhone starts neither.
        findViewById<TextView?>(R.id.tv_sendVerify)?.setOnClickListener {
            val phone = findViewById<EditText?>(R.id.et_phone)!!.editableText.toString()
            if (checkPhone(phone)) {
                presenter?.sendCode(phone)
                handler.sendEmptyMessage(0)
            }
        }
        findViewById<TextView?>(R.id.tv_confirm)?.setOnClickListener {
            register()
        }
        findViewById<TextView?>(R.id.tv_cancel)?.setOnClickListener {
            dismiss()
        }
        // Returning false leaves the action unconsumed, so the keyboard's default handling of Done
        // still runs after register().
        findViewById<EditText?>(R.id.et_verify)?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                register()
            }
            false
        }
    }

    /**
     * The empty test comes before the format test so an empty field gets its own warning. Either
     * failure shows a toast and returns false.
     */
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
     * Sends the raw field text with no local checks, together with the device id, the literal "2"
     * and the device model. The outcome arrives later through registerSuccess or registerFail.
     */
    private fun register() {
        val phone = findViewById<EditText?>(R.id.et_phone)!!.editableText.toString()
        val pwd = findViewById<EditText?>(R.id.et_password)!!.editableText.toString()
        val vCode = findViewById<EditText?>(R.id.et_verify)!!.editableText.toString()
        presenter?.register(
            phone,
            DeviceUtil.getDeviceId(App.get()),
            "2",
            UIUtil.getDeviceModel(),
            pwd,
            vCode
        )
    }

    /**
     * Example: from 60, the first tick shows "60 s" and leaves 59. Ticks follow every 1000 ms down
     * to "1 s". The tick that finds 0 re-enables the button, restores its label and resets time to
     * 60, about 60 s after the click.
     */
    private fun countDown() {
        // Clears any pending tick first, so at most one countdown chain is queued at a time.
        handler.removeMessages(0)
        if (time == 0) {
            findViewById<TextView?>(R.id.tv_sendVerify)?.isEnabled = true
            findViewById<TextView?>(R.id.tv_sendVerify)?.text = "发送验证码"
            time = 60
        } else {
            findViewById<TextView?>(R.id.tv_sendVerify)?.isEnabled = false
            findViewById<TextView?>(R.id.tv_sendVerify)?.text = "$time s"
            time--
            handler.sendEmptyMessageDelayed(0, 1000)
        }
    }

    override fun initPresenter(): RegisterPresenter {
        return RegisterPresenter(this)
    }

    override fun registerSuccess() {
        progressDialog?.dismiss()
        ToastUtils.show("注册成功")
        dismiss()
    }

    override fun registerFail(msg: String?) {
        progressDialog?.dismiss()
        // A null or empty message gets the generic failure toast. A message containing "密码" is
        // replaced by a fixed notice, and any other message is shown unchanged.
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
     * msg is ignored, and the title is always the same fixed text.
     */
    override fun showLoading(msg: String?) {
        progressDialog?.setTitle("注册中")
        progressDialog?.show()
    }

}
