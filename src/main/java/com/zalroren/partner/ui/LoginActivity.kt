/*
 * Runs the partner app's two-step SMS sign-in: a phone field and a hidden code field share one
 * action, next(), which sends a code until codeSent turns true and verifies after that. A
 * successful send locks the phone field, shows the code field and starts a 30-second countdown
 * that controls the resend button. A successful verify stores tokens and identity in session, then
 * replaces the task with MainActivity. Both network calls run inside safely with the spinner off,
 * and the buttons are turned back on in finally blocks.
 */
package com.zalroren.partner.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.CountDownTimer
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zalroren.partner.R
import org.json.JSONObject

class LoginActivity : Screen() {

    override val showBack = false

    private lateinit var phoneLayout: TextInputLayout
    private lateinit var phone: TextInputEditText
    private lateinit var codeLayout: TextInputLayout
    private lateinit var code: TextInputEditText
    private lateinit var go: MaterialButton
    private lateinit var resend: MaterialButton
    private lateinit var hint: TextView

    /**
     * Turns true only after a successful send and is never reset here, so later presses of Done or
     * the main button go to verify.
     */
    private var codeSent = false
    /**
     * Kept so a new countdown can replace an old one and onDestroy can stop it.
     */
    private var timer: CountDownTimer? = null

    override fun build() {
        // The bar and pull-to-refresh are turned off because load has nothing to refresh on this
        // screen.
        bar.visibility = View.GONE
        swipe.isEnabled = false
        body.gravity = Gravity.CENTER_HORIZONTAL
        body.setPadding(dp(24), dp(56), dp(24), dp(24))

        body.addView(ImageView(this).apply {
            setImageResource(R.drawable.jmf_logo_round)
            layoutParams = LinearLayout.LayoutParams(dp(96), dp(96))
        })
        body.addView(text(this, "Larkspur Partner", TextStyle.DISPLAY).apply { gravity = Gravity.CENTER }.margins(top = 20))
        body.addView(text(this, "Sign in with your registered mobile number. We'll send you a code by SMS.", TextStyle.MUTED).apply {
            gravity = Gravity.CENTER
            textSize = 15f
        }.margins(top = 8, bottom = 28))

        // A length of 10 matches the 10 digits that sendCode requires; the "+91 " prefix is only
        // shown and is never part of the field's text.
        val phoneField = buildField("Mobile number", InputType.TYPE_CLASS_PHONE, EditorInfo.IME_ACTION_DONE, 10)
        phoneLayout = phoneField.first; phone = phoneField.second
        phoneLayout.prefixText = "+91 "
        // Pressing Done on the keyboard behaves like tapping the main button.
        phone.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) { next(); true } else false
        }

        val codeField = buildField("Code from the SMS", InputType.TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_DONE, 8)
        codeLayout = codeField.first; code = codeField.second
        // Stays hidden until a send succeeds.
        codeLayout.visibility = View.GONE
        code.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) { next(); true } else false
        }

        body.addView(phoneLayout.margins(bottom = 12))
        body.addView(codeLayout)

        go = button(this, "Send code") { next() }
        body.addView(go.margins(top = 22))

        resend = button(this, "Resend code", ButtonStyle.QUIET) { sendCode() }
        resend.visibility = View.GONE
        body.addView(resend.margins(top = 6))

        hint = text(this, "Not registered? Ask Larkspur to add your shop with this mobile number.", TextStyle.MUTED).apply { gravity = Gravity.CENTER }
        body.addView(hint.margins(top = 18))
    }

    private fun buildField(
        hint: String, inputType: Int, imeOptions: Int, maxLength: Int
    ): Pair<TextInputLayout, TextInputEditText> {
        val layout = TextInputLayout(this, null,
            com.google.android.material.R.attr.textInputOutlinedStyle)
        // The edit text uses the layout's context so it is built from the same styled context as
        // its outlined container.
        val edit = TextInputEditText(layout.context).apply {
            this.inputType = inputType
            this.imeOptions = imeOptions
            textSize = 18f
            filters = arrayOf(InputFilter.LengthFilter(maxLength))
        }
        layout.hint = hint
        layout.boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
        layout.boxBackgroundColor = col(R.color.surface)
        layout.setBoxStrokeColorStateList(ColorStateList.valueOf(col(R.color.ink)))
        layout.setBoxCornerRadii(dp(14).toFloat(), dp(14).toFloat(), dp(14).toFloat(), dp(14).toFloat())
        layout.addView(edit)
        return layout to edit
    }

    /**
     * Cancelling stops onTick and onFinish from touching the resend button after the screen is
     * gone.
     */
    override fun onDestroy() { timer?.cancel(); super.onDestroy() }

    // ---------------------------------------------------------------------

    private fun number(): String = phone.text?.toString()
        ?.filter { it.isDigit() }?.takeLast(10) ?: ""

    private fun next() = if (!codeSent) sendCode() else verify()

    private fun sendCode() {
        // number() strips non-digits and keeps the last 10, so a pasted "+91 98765 43210" becomes
        // "9876543210" and passes; "5876543210" fails because its first digit is not 6–9.
        if (!Regex("^[6-9]\\d{9}$").matches(number())) {
            say("Enter your 10-digit mobile number"); return
        }
        // Both buttons are off during the request to prevent a double send; go comes back in
        // finally, while resend comes back only through the catch or the timer.
        go.isEnabled = false
        resend.isEnabled = false
        safely(spinner = false) {
            try {
                val res = api.post("/api/auth/otp/send", JSONObject()
                    .put("phone", number()).put("app", "partner"))
                // "Code sent" is used when the response has no message.
                say(res.optString("message", "Code sent"))
                codeSent = true
                // Locking the field keeps verify sending the same number the code went to.
                phone.isEnabled = false
                codeLayout.visibility = View.VISIBLE
                code.setText("")
                code.requestFocus()
                go.text = "Sign in"
                hint.text = "Wrong number? Close and reopen the app to change it."
                startResendTimer()
            } catch (e: Exception) {
                // No countdown runs after a failed send, so the resend button is given back here.
                resend.isEnabled = true
                throw e
            } finally {
                go.isEnabled = true
            }
        }
    }

    private fun startResendTimer() {
        resend.visibility = View.VISIBLE
        timer?.cancel()
        // This ticks every second for 30 s; integer division plus one keeps the label from reading
        // 0, e.g. 29,400 ms shows "30s" and 400 ms shows "1s".
        timer = object : CountDownTimer(30_000, 1000) {
            override fun onTick(ms: Long) {
                resend.isEnabled = false
                resend.text = "Resend code in ${ms / 1000 + 1}s"
            }
            override fun onFinish() {
                resend.isEnabled = true
                resend.text = "Resend code"
            }
        }.also { it.start() }
    }

    private fun verify() {
        val otp = code.text?.toString()?.trim() ?: ""
        // Codes shorter than 4 characters are rejected here, and the input filter caps them at 8.
        if (otp.length < 4) { say("Enter the code from the SMS"); return }
        go.isEnabled = false
        go.text = "Signing in…"
        safely(spinner = false) {
            try {
                val res = api.post("/api/auth/otp/verify", JSONObject()
                    .put("phone", number()).put("app", "partner").put("code", otp))
                // getJSONObject and getString throw if data or any token or role field is missing,
                // so control goes straight to finally.
                val d = res.getJSONObject("data")
                session.accessToken = d.getString("access_token")
                session.refreshToken = d.getString("refresh_token")
                session.role = d.getString("role")
                session.name = d.str("name")
                session.shopName = d.str("shopName")
                // NEW_TASK with CLEAR_TASK empties the back stack, so pressing Back in
                // MainActivity cannot return to this screen.
                startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            } finally {
                // This also runs after a successful sign-in, once finish() has been called.
                go.isEnabled = true
                go.text = "Sign in"
            }
        }
    }

    /**
     * Nothing is fetched before sign-in.
     */
    override fun load() { /* nothing to load before sign-in */ }
}
